/*
 * Resolves chat identities (Jid, or a number and username pair) into Contact objects. Each lookup
 * checks the saved contact table, the guest table or caller-supplied maps, and falls back to a
 * freshly built placeholder. Results are tagged with a userType that getAvatarId turns into an
 * icon. The room helpers compare the signed-in user, read from the "user" preference, with a
 * room's owner or members. Only findOrAddGuest writes anything to storage.
 */
package com.privotra.thetachat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RoomLine;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.GuestDAO;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.util.JidUtils.Jid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactUtils {

    public static Jid toJid(Contact c) {
        return new Jid(c.getUsername(), c.getPhoneNo());
    }

    /**
     * Converts each contact through toJid, keeping the input order; an empty input gives an empty
     * list.
     */
    public static List<Jid> toJidList(List<Contact> list) {
        List<Jid> jlist = new ArrayList<Jid>();
        Iterator<Contact> it = list.iterator();
        while (it.hasNext()) {
            jlist.add(toJid(it.next()));
        }
        return jlist;
    }

    public static Contact findOrSetGuest(Context context, Jid j) {
        return findOrSetGuest(context, j.lresource, j.luser);
    }

    public static Contact findOrSetTemp(Context context, Jid j) {
        return findOrSetTemp(context, j.lresource, j.luser);
    }

    /**
     * The contact map is keyed by number (lresource) and the guest map by username (luser). A
     * saved contact wins over a guest, and if neither is found a placeholder is built. Neither map
     * is modified.
     */
    public static Contact findOrSetGuest(Context context, Map<String, Contact> contactMap, Map<String, Contact> guestMap, Jid j) {
        Contact c = contactMap.get(j.lresource);
        Contact g = guestMap.get(j.luser);
        return setGuestIfNull(context, c, g, j.lresource, j.luser);
    }

    public static Contact findOrSetTemp(Map<String, Contact> contactMap, Jid j) {
        Contact c = contactMap.get(j.lresource);
        return setTempIfNull(c, j.lresource, j.luser);
    }

    /**
     * Same as the Jid overload, but the caller passes the number and username directly.
     */
    public static Contact findOrSetTemp(Map<String, Contact> contactMap, String number, String username) {
        Contact c = contactMap.get(number);
        return setTempIfNull(c, number, username);
    }

    /**
     * Examples traced with number "15551234": an empty name gives "+15551234"; "+15551234" is
     * returned unchanged; "+1999" gives "+1999 (15551234)"; "Ann" gives "Ann (15551234)"; a name
     * that equals the number after trimming gives "+15551234".
     */
    public static String getLongName(String name, String number) {
        if (StrUtils.isEmpty(name)) {
            name = "+" + number;
        } else if (name.startsWith("+")) {
            if (!number.equals(name.substring(1))) {
                name = name + " (" + number + ")";
            }
        } else if (!number.equals(name.trim())) {
            name = name + " (" + number + ")";
        } else {
            name = "+" + number;
        }
        return name;
    }

    public static String getLongName(Contact c) {
        return getLongName(c.getShortName(), c.getPhoneNo());
    }

    // user types: 0 = friend, 1 = guest, 2 = group
    public static Contact setGuestIfNull(Context context, Contact c, String lresource, String luser) {
        Contact g;
        // A found contact is returned with userType set to 0. Otherwise the guest table is
        // searched by username, and a guest found there keeps whatever userType it already holds.
        // Only a new placeholder gets the loading text as its name.
        if (c == null) {
            g = GuestDAO.getContactByUsername(context, luser);
            if (g == null) {
                g = new Contact();
                g.setCCPing(true);
                g.setName(context.getString(R.string.getting_user_info));
                g.setPhoneNo(lresource);
                g.setUsername(luser);
                g.userType = 1;
            }
        } else {
            g = c;
            g.userType = 0;
        }
        return g;
    }

    public static Contact setTempIfNull(Contact c, String lresource, String luser) {
        Contact g;
        // Unlike setGuestIfNull, the guest table is never consulted here, and the placeholder is
        // named after its own number.
        if (c == null) {
            g = new Contact();
            g.setCCPing(true);
            g.setName("+" + lresource);
            g.setPhoneNo(lresource);
            g.setUsername(luser);
            g.userType = 1;
        } else {
            g = c;
            g.userType = 0;
        }
        return g;
    }

    public static Contact setGuestIfNull(Context context, Contact c, final Contact g, String lresource, String luser) {
        // Unlike the four-argument form, this leaves the userType of a found c or g unchanged.
        if (c == null) {
            if (g == null) {
                c = new Contact();
                c.setCCPing(true);
                c.setName(context.getString(R.string.getting_user_info));
                c.setPhoneNo(lresource);
                c.setUsername(luser);
                c.userType = 1;
            } else {
                c = g;
            }
        }
        return c;
    }

    public static Contact findOrSetGuest(Context context, String phoneNo, String username) {
        Contact c = ContactDAO.getContactByUsername(context, username);
        return setGuestIfNull(context, c, phoneNo, username);
    }

    public static Contact findOrSetTemp(Context context, String phoneNo, String username) {
        // The contact table is searched by phone number, scoped to the signed-in account's number
        // from Prefs, whereas findOrSetGuest searches by username.
        Contact c = ContactDAO.getContactByPhoneNo(context, Prefs.getNumber(context), phoneNo);
        return setTempIfNull(c, phoneNo, username);
    }

    public static int getAvatarId(int userType) {
        int targetIconId = 0;
        // A userType outside 0 to 2 leaves the result at 0, so no drawable id is returned.
        switch (userType) {
            case 0:
                targetIconId = R.drawable.ic_user;
                break;
            case 1:
                targetIconId = R.drawable.ic_anonymous;
                break;
            case 2:
                targetIconId = R.drawable.ic_group;
                break;
            default:
                break;
        }
        return targetIconId;
    }

    public static boolean checkOwner(Context context, RoomLine roomLine) {
        String user = Prefs.get(context).getString("user", null);
        Jid owner = JidUtils.parse(roomLine.owner);
        // If the owner string cannot be parsed, the room counts as not owned.
        if (owner == null) {
            Log.e("ContactUtils", "owner is NULL");
            return false;
        }
        return user.equals(owner.luser);
    }

    public static boolean checkMember(Context context, RoomLine roomLine) {
        boolean flag = false;
        SharedPreferences sp = Prefs.get(context);
        if (sp == null || context == null) return flag;
        String user = sp.getString("user", null);
        List<Jid> members = roomLine.getMembers();
        // Stops at the first member whose luser matches. An empty member list gives false.
        for (Jid member : members) {
            if (member.luser.equals(user)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public static Contact findOrAddGuest(Context context, String number, String username, String userid) {

        // The contact table is searched by username. A new guest is stored through
        // GuestDAO.addGuest before it is returned, and userid is set only when it is non-empty.
        Contact c = ContactDAO.getContactByUsername(context, username);
        if (c == null) {
            c = new Contact();
            c.setCCPing(true);
            c.setName("+" + number);
            c.setPhoneNo(number);
            c.setUsername(username);
            if (StrUtils.isNotEmpty(userid)) {
                c.setUserId(userid);
            }
            c.userType = 1;
            GuestDAO.addGuest(context, c);
        } else {
            // A contact already in the table is returned with userType 0 and is not added as a
            // guest.
            c.userType = 0;
        }
        return c;
    }
}
