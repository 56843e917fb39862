/*
 * Holds a room's stored row with its members kept in two forms: the serialized string membersData
 * and a parsed jidList. The member methods parse membersData on first use and then edit only the
 * list, so build must be called to write those changes back into membersData.
 */
package com.privotra.thetachat.beans;

import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.JsonUtils;

import java.util.List;

public class RoomLine {
    public int id;
	public String jid;
	public String owner;
	public String name;
    public long time;
	public boolean readOnly;
    public String membersData;

    /**
     * Null until ensureParse runs; calling parse again replaces it from membersData and discards
     * any edits made since the last build.
     */
    private List<JidUtils.Jid> jidList;

    public boolean addMember(JidUtils.Jid jid) {
        ensureParse();

        return JidUtils.addUser(jidList, jid);
    }

    public void addMembers(List<JidUtils.Jid> jids) {
        ensureParse();
        for (JidUtils.Jid jid: jids) {
            JidUtils.addUser(jidList, jid);
        }
    }

    public List<JidUtils.Jid> getMembers() {
        ensureParse();
        return jidList;
    }

    public boolean removeMember(JidUtils.Jid jid) {
        ensureParse();
        return JidUtils.removeUser(jidList, jid);
    }

    public void ensureParse() {
        if (jidList == null) {
            parse();
        }
    }

    public void parse() {
        jidList = JsonUtils.parseRoomMembers(membersData);
    }

    public void build() {
        membersData = JsonUtils.buildRoomMembers(jidList);
    }
}
