/*
 * Converts attachments, locations, contact cards and room member lists to and from JSON strings;
 * each parser reads the keys its matching builder writes. Builders return null when the JSON
 * library refuses a value. Parsers log bad input and return null, or an empty list for members.
 * Optional text fields are read through string(), so a key a builder left out because its value
 * was null reads back as null.
 */
package com.privotra.thetachat.util;

import android.util.Log;

import com.privotra.thetachat.beans.AttachInfo;

import org.jivesoftware.smackx.packet.ContactInfo;
import org.jivesoftware.smackx.packet.LocationInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON forms of attachments, locations, contact cards and room members as they are kept in the
 * database and passed between screens. Each parse reads what its build writes, and gives null
 * (an empty list for room members) for null or bad input.
 */
public class JsonUtils {
    public final static String TAG = JsonUtils.class.getSimpleName();

    public static String buildAttach(AttachInfo attach) {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value stores no key, and string() in parseAttach reads
            // the missing key back as null.
            json.put("name", attach.name);
            json.put("path", attach.path);
            json.put("desc", attach.desc);
            json.put("type", attach.type);
            json.put("size", attach.size);
            json.put("url", attach.url);
            json.put("key", attach.key);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "buildAttach", e);
        }
        return null;
    }

    public static AttachInfo parseAttach(String str) {
        if (str == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(str);
            // type is required, so JSON without it throws and the result is null; size falls back
            // to 0.
            return AttachInfo.create(string(json, "name"), string(json, "path"),
                    string(json, "desc"), json.getInt("type"), json.optLong("size", 0),
                    string(json, "url"), string(json, "key"));
        } catch (JSONException e) {
            // Logs only the input, not the exception.
            Log.e(TAG, "parseAttach " + str);
        }
        return null;
    }

    public static String buildLocation(LocationInfo location) {
        try {
            JSONObject json = new JSONObject();
            json.put("x", location.x);
            // put refuses NaN and infinite doubles with a JSONException, so such a location builds
            // to null.
            json.put("y", location.y);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "buildLocation", e);
        }
        return null;
    }

    public static LocationInfo parseLocation(String str) {
        if (str == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(str);
            // Both coordinates are required; a missing one gives null.
            return new LocationInfo(json.getDouble("x"), json.getDouble("y"));
        } catch (JSONException e) {
            Log.e(TAG, "parseLocation " + str);
        }
        return null;
    }

    public static String buildContact(ContactInfo contact) {
        try {
            JSONObject json = new JSONObject();
            json.put("first", contact.first);
            json.put("last", contact.last);
            json.put("fullName", contact.fullName);
            JSONArray items = new JSONArray();
            // A contact with no items still gets an empty "items" array.
            if (contact.items != null) {
                for (ContactInfo.Item item : contact.items) {
                    JSONObject i = new JSONObject();
                    i.put("jid", item.jid);
                    i.put("number", item.number);
                    i.put("userid", item.userid);
                    items.put(i);
                }
            }
            json.put("items", items);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "buildContact", e);
        }
        return null;
    }

    /**
     * fullName is the stored one or, when none was stored, first and last joined.
     */
    public static ContactInfo parseContact(String str) {
        if (str == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(str);
            ContactInfo contact = new ContactInfo();
            contact.first = string(json, "first");
            contact.last = string(json, "last");
            contact.fullName = string(json, "fullName");
            if (StrUtils.isEmpty(contact.fullName)) {
                // Example: first "Ann" and last null give "Ann ", then "Ann" after trim; both null
                // give an empty string.
                contact.fullName = ((contact.first != null ? contact.first : "") + " "
                        + (contact.last != null ? contact.last : "")).trim();
            }
            JSONArray items = json.optJSONArray("items");
            // A missing "items" key just skips the loop. An element that is not an object throws,
            // and the whole contact becomes null.
            for (int n = 0; items != null && n < items.length(); n++) {
                JSONObject i = items.getJSONObject(n);
                ContactInfo.Item item = new ContactInfo.Item();
                item.jid = string(i, "jid");
                item.number = string(i, "number");
                item.userid = string(i, "userid");
                contact.items.add(item);
            }
            return contact;
        } catch (JSONException e) {
            Log.e(TAG, "parseContact " + str);
        }
        return null;
    }

    /**
     * A JSON array of the members' JIDs (bareJid/phone).
     */
    public static String buildRoomMembers(List<JidUtils.Jid> members) {
        JSONArray array = new JSONArray();
        if (members != null) {
            for (JidUtils.Jid jid : members) {
                // Each member is saved only by its jid field, so parts such as lresExtend, roomJid
                // and usePidgin are not kept.
                array.put(jid.jid);
            }
        }
        return array.toString();
    }

    public static List<JidUtils.Jid> parseRoomMembers(String str) {
        List<JidUtils.Jid> list = new ArrayList<JidUtils.Jid>();
        if (str == null) {
            return list;
        }
        try {
            // Text that is not a JSON array throws here, before any member is added, so the list
            // comes back empty.
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                // Entries that JidUtils.parse rejects are skipped rather than failing the whole
                // list.
                JidUtils.Jid jid = JidUtils.parse(array.optString(i, null));
                if (jid != null) {
                    list.add(jid);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseRoomMembers " + str);
        }
        return list;
    }

    /** The string value, or null when the name is missing or null. */
    private static String string(JSONObject json, String name) throws JSONException {
        // isNull is true both for a missing key and for JSON null; getString renders numbers and
        // booleans as text.
        return json.isNull(name) ? null : json.getString(name);
    }
}
