package com.privotra.thetachat.util;

import java.util.Iterator;
import java.util.List;

/**
 * Splits XMPP addresses into the parts the app works with. A device resource has the form
 * phone + "_" + extension (e.g. "6591234567_1.0adr..."), so lresource is the phone number and
 * lresExtend the rest.
 */
public class JidUtils {

    /**
     * Plain mutable holder. Any field may be null, depending on how it was built.
     */
    public static class Jid {
        /** local part (username) */
        public String luser;
        /** luser@domain */
        public String bareJid;
        /** resource up to "_": the phone number */
        public String lresource;
        /** resource after "_", or null */
        public String lresExtend;
        /** bareJid/lresource */
        public String jid;
        /** the string that was parsed */
        public String origin;
        /** room part, set by mucParse */
        public String roomJid;
        /** set by mucParse when the nick is not a JID */
        public boolean usePidgin;

        public Jid() {
        }

        /**
         * lresExtend stays null here.
         */
        public Jid(String username, String phoneNo) {
            luser = username;
            bareJid = username + Mode.JID_TAG;
            lresource = phoneNo;
            jid = bareJid + "/" + phoneNo;
            origin = jid;
        }

        /** Same user, whatever the resource. */
        public boolean isAlias(Jid other) {
            // Only bareJid is compared, case-sensitively. The resource is ignored.
            return other != null && bareJid != null && bareJid.equals(other.bareJid);
        }

        /** Same user with the same phone resource. */
        public boolean sameResource(Jid other) {
            return isAlias(other) && lresource != null && lresource.equals(other.lresource);
        }
    }

    /**
     * Parses "user@domain[/phone[_extension]]"; null for null or for a string that is not a JID.
     */
    public static Jid parse(String s) {
        if (s == null) {
            return null;
        }
        // Whitespace is trimmed for parsing, but origin keeps s untouched.
        String str = s.trim();
        String bare = str;
        String resource = null;
        int slash = str.indexOf('/');
        if (slash >= 0) {
            bare = str.substring(0, slash);
            resource = str.substring(slash + 1);
        }
        int at = bare.indexOf('@');
        // Rejects "@domain", "user@" and strings with no '@'.
        if (at <= 0 || at == bare.length() - 1) {
            return null;
        }
        Jid j = new Jid();
        j.origin = s;
        j.luser = bare.substring(0, at);
        j.bareJid = bare;
        // "user@domain/" counts as having no resource.
        if (resource != null && resource.length() > 0) {
            int sep = resource.indexOf('_');
            // Splits at the first '_': "123_a_b" gives lresource "123" and lresExtend "a_b".
            if (sep >= 0) {
                j.lresource = resource.substring(0, sep);
                j.lresExtend = resource.substring(sep + 1);
            } else {
                j.lresource = resource;
            }
        }
        // jid leaves out the extension.
        j.jid = j.lresource == null ? j.bareJid : j.bareJid + "/" + j.lresource;
        return j;
    }

    /**
     * Parses an occupant address "room@service/nick", where the nick is the member's own full JID
     * ("user@domain/resource"). The member's parts come from the nick and roomJid is the room.
     */
    public static Jid mucParse(String s) {
        if (s == null) {
            return null;
        }
        int slash = s.indexOf('/');
        String room = slash >= 0 ? s.substring(0, slash) : s;
        // The room needs a local part before its '@'.
        if (room.indexOf('@') <= 0) {
            return null;
        }
        // With no '/', the nick is empty. parse rejects it, so the fallback below applies.
        String nick = slash >= 0 ? s.substring(slash + 1) : "";
        Jid j = parse(nick);
        if (j == null) {
            // a nick that is not a JID, as some desktop clients send
            j = new Jid();
            j.usePidgin = true;
            j.luser = nick;
            j.bareJid = nick + Mode.JID_TAG;
            j.jid = j.bareJid;
        }
        // Overwrites parse's origin with the full occupant address.
        j.origin = s;
        j.roomJid = room;
        return j;
    }

    /**
     * Adds jid unless a member with the same bare JID is there; true if it was added.
     */
    public static boolean addUser(List<Jid> list, Jid jid) {
        if (list == null || jid == null) {
            return false;
        }
        // Linear scan. A second device of the same user counts as present.
        for (Jid j : list) {
            if (j.isAlias(jid)) {
                return false;
            }
        }
        list.add(jid);
        return true;
    }

    /**
     * Removes the members with the same bare JID; true if one was removed.
     */
    public static boolean removeUser(List<Jid> list, Jid jid) {
        if (list == null || jid == null) {
            return false;
        }
        boolean removed = false;
        // Removing through the iterator lets every alias go in one pass without
        // ConcurrentModificationException.
        Iterator<Jid> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().isAlias(jid)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }
}
