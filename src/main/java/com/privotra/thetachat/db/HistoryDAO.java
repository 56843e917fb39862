/*
 * Reads and writes rows of the chat-history table through the ContentResolver at
 * History.CONTENT_URI, so every call goes through the content provider and not straight to a
 * database. Writers fill a ContentValues set and pick rows by the local _id, the packet id p_id,
 * talk_id, acc_name or phone_no; most return true when at least one row changed. Readers query,
 * move to the first row, copy columns through DbUtils helpers into MsgInfo or HistoryLine objects,
 * and close the cursor in a finally block. The clear and delete-marking methods rewrite type,
 * message and attachment columns and keep the row, and the chat readers skip rows whose type is
 * 13.
 */
package com.privotra.thetachat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.db.DbProvider.History;
import com.privotra.thetachat.util.StrUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for History table.
 *
 */
public class HistoryDAO {
    /**
     * Log tag shared by the state-change and paging methods below.
     */
    public static final String TAG = HistoryDAO.class.getSimpleName();

    /**
     * Update message deleted.
     *
     * @param ctx the ctx
     * @param msgPId the msg p id
     * @param message the message
     */
    public static boolean updateMessageDeleted(Context ctx, String msgPId, String message) {
        // Overwrites the body of the message with packet id msgPId with the given text, empties
        // extra and path_local, resets option to 0 and sets type 11; time is untouched, so the row
        // keeps its place in the time-ordered reads.
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("extra", "");
        values.put("path_local", "");
        values.put("option", 0);
        values.put("type", 11);

        int result = ctx.getContentResolver().update(History.CONTENT_URI, values, "p_id =?", new String[]{msgPId});
        // Matches on p_id, so every row sharing that packet id is rewritten; the result is true
        // when one or more rows changed and false when none matched.
        return (result > 0) ? true : false;
    }

    /**
     * Update message expired.
     *
     * @param ctx the ctx
     * @param msgPId the msg p id
     */
    public static boolean updateMessageExpired(Context ctx, String msgPId) {
        // Same blanking as updateMessageDeleted, except that the body is emptied too and type
        // becomes 14.
        ContentValues values = new ContentValues();
        values.put("message", "");
        values.put("extra", "");
        values.put("path_local", "");
        values.put("option", 0);
        values.put("type", 14);

        // Clearing is_expiring takes the row out of getExpiring, which selects is_expiring=1, so a
        // message already expired is not returned there again.
        values.put("is_expiring", 0); //not expiring
        int result = ctx.getContentResolver().update(History.CONTENT_URI, values, "p_id =?", new String[]{msgPId});
        return (result > 0) ? true : false;
    }

    /**
     * Update message state by given id.
     *
     * @param ctx the ctx
     * @param msgId is _id
     * @param state the state
     * @return true, if successful
     */
    public static boolean updateMsgState(Context ctx, long msgId, int state, long timeDeliver, long timeRead, boolean expired) {
        // p_state is always written, and the other columns only when they carry a value. Example:
        // msgId 42, state 3, timeDeliver 0, timeRead 5000, expired false writes p_state=3 and
        // time_read=5000 and leaves time_deliver and is_expiring as stored.
        ContentValues values = new ContentValues();
        values.put("p_state", state);
        if(timeDeliver>0)
            values.put("time_deliver", timeDeliver);
        if(timeRead>0)
            values.put("time_read", timeRead);
        // A false flag leaves the column out, so this method can set is_expiring but never clear
        // it.
        if(expired)
            values.put("is_expiring", DbUtils.asInt(expired));

        // Targets the local key, so a msgId that no longer exists gives result 0 and a false
        // return, while the log line is written either way.
        int result = ctx.getContentResolver().update(History.CONTENT_URI, values, "_id =?", new String[]{String.valueOf(msgId)});
        Log.i(TAG, "Update msg-state with id " + msgId + " -> " + state);
        return (result > 0) ? true : false;
    }

    /**
     * Sets the sent message by given id.
     *
     * @param ctx the ctx
     * @param msgId is _id
     * @param time the time
     * @return true, if successful
     */
    public static boolean setSent(Context ctx, long msgId, long time) {
        // Writes p_state 1 and replaces time with the send time, which also moves the row within
        // the time-ordered reads of getChatByTalkId and getLastItem.
        ContentValues values = new ContentValues();
        values.put("p_state", 1);
        values.put("time", time);

        int result = ctx.getContentResolver().update(History.CONTENT_URI, values, "_id =?", new String[]{String.valueOf(msgId)});
        Log.i(TAG, "Update SENT with id " + msgId + " -> 1 / " + time);
        return (result > 0) ? true : false;
    }

    /**
     * Sets the sent message by given id.
     *
     * @param ctx the ctx
     * @param msgId is _id
     * @param time the time
     * @return true, if successful
     */
    public static boolean setSent(Context ctx, long msgId, long time, long timeExpiry, boolean expiring) {
        // Overload that also records expiry: time_expiry is written only when positive, so 0 keeps
        // any stored value, while is_expiring is always replaced by the flag.
        ContentValues values = new ContentValues();
        values.put("p_state", 1);
        values.put("time", time);
        if(timeExpiry>0)
            values.put("time_expiry", timeExpiry);
        // Unlike updateMsgState, a false flag here is written too, so it can turn expiry off for
        // the row.
        values.put("is_expiring", expiring);

        int result = ctx.getContentResolver().update(History.CONTENT_URI, values, "_id =?", new String[]{String.valueOf(msgId)});
        Log.i(TAG, "Update SENT with id " + msgId + " -> 1 / timeExpiry" + timeExpiry);
        return (result > 0) ? true : false;
    }

    /**
     * Sets the message sent by PacketId
     *
     * @param ctx the ctx
     * @param errorsMsgPackId the packet id
     * @param time the time
     * @param timeExpiry the time expiry
     * @param expiring the expiring
     * @return true, if successful
     */
    public static boolean setSentByPacketId(Context ctx, String errorsMsgPackId, long time, long timeExpiry, boolean expiring) {
        // Same update as the _id-based setSent with expiry, but keyed by packet id for callers
        // that only know the p_id; every row with that p_id is updated.
        ContentValues values = new ContentValues();
        values.put("p_state", 1);
        values.put("time", time);
        if(timeExpiry>0)
            values.put("time_expiry", timeExpiry);
        values.put("is_expiring", expiring);

        // The selection binds the packet id as an argument, so characters in it are never read as
        // SQL.
        int result = ctx.getContentResolver().update(History.CONTENT_URI, values, "p_id =?", new String[]{errorsMsgPackId});
        Log.i(TAG, "Update SENT with packetId " + errorsMsgPackId + " -> 1 / timeExpiry" + timeExpiry);
        return (result > 0) ? true : false;
    }

    /**
     * Sets the offline.
     *
     * @param ctx the ctx
     * @param msgId is _id
     * @return true, if successful
     */
    public static boolean setOffline(Context ctx, long msgId) {
        // p_state 6 is the value selected by getOfflines, getOfflinesSingle and getOfflinesGroup,
        // so the row is returned by them until another method changes p_state.
        ContentValues values = new ContentValues();
        values.put("p_state", 6);

        int result = ctx.getContentResolver().update(History.CONTENT_URI, values, "_id =?", new String[]{String.valueOf(msgId)});
        return (result > 0) ? true : false;
    }

    /**
     * Sets the failed.
     *
     * @param ctx the ctx
     * @param msgId is _id
     * @return true, if successful
     */
    public static boolean setFailed(Context ctx, long msgId) {
        // Sets p_state 5; none of the offline readers select that value, so a row moved here drops
        // out of their lists.
        ContentValues values = new ContentValues();
        values.put("p_state", 5);

        int result = ctx.getContentResolver().update(History.CONTENT_URI, values, "_id =?", new String[]{String.valueOf(msgId)});
        return (result > 0) ? true : false;
    }

    /**
     * Update attach state.
     *
     * @param ctx the ctx
     * @param msgId the msg id
     * @param state the state
     */
    public static void updateState(Context ctx, long msgId, int state) {
        // Writes only the state column, which is separate from p_state; the update count is not
        // checked, so an unknown msgId passes silently.
        ContentValues values = new ContentValues();
        values.put("state", state);

        ctx.getContentResolver().update(History.CONTENT_URI, values, "_id =?", new String[]{String.valueOf(msgId)});
        Log.i(TAG, "Update attach-state with id " + msgId + " -> " + state);
    }

    /**
     * Update time, and mark delivered if requested.
     *
     * @param ctx the ctx
     * @param msgId the msg id
     * @param time the time
     * @param sent the sent
     */
    public static void updateTimeAndDeliver(Context ctx, long msgId, long time, boolean sent) {
        // time is always replaced, and p_state moves to 2 only when sent is true; with sent false
        // the packet state stays as it was.
        ContentValues values = new ContentValues();
        values.put("time", time);

        if(sent) {
            values.put("p_state", 2);
        }

        ctx.getContentResolver().update(History.CONTENT_URI, values, "_id =?", new String[]{String.valueOf(msgId)});
    }

    /**
     * Update attach's progress.
     *
     * @param ctx the ctx
     * @param msgId the msg id
     * @param state MsgInfo state upload or download
     * @param progress value
     */
    public static void updateProgress(Context ctx, long msgId, int state, double progress) {
        // progress and state go in one update call; the result count is ignored, so a missing row
        // is not reported.
        ContentValues values = new ContentValues();
        values.put("progress", progress);
        values.put("state", state);

        ctx.getContentResolver().update(History.CONTENT_URI, values, "_id =?", new String[]{String.valueOf(msgId)});
    }

    /**
     * Gets the extra.
     *
     * @param ctx the ctx
     * @param id the id
     * @return the extra
     */
    public static String getExtra(Context ctx, long id) {
        // Returns the extra column of row id, or null when the cursor is null or no row matches; a
        // stored null also comes back as null, so callers cannot tell a missing row from an empty
        // column.
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, new String[]{"extra"}, "_id=?", new String[]{String.valueOf(id)}, null);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                return DbUtils.getString(cursor, "extra");
            }
        } finally {
            // The finally block closes the cursor on the early return inside try as well as on the
            // fall-through path.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Gets the path local.
     *
     * @param ctx the ctx
     * @param id the id
     * @return the path local
     */
    public static String getPathLocal(Context ctx, long id) {
        // Same lookup pattern as getExtra for path_local, with the same null meaning.
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, new String[]{"path_local"}, "_id=?", new String[]{String.valueOf(id)}, null);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                return DbUtils.getString(cursor, "path_local");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * get last item by talkId
     * @param ctx the ctx
     * @param talkId for select message
     * @return MsgInfo
     */
    public static MsgInfo getLastItem(Context ctx, int talkId) {
        // Stays null when no row qualifies, which is what callers receive when the talk has no
        // visible message.
        MsgInfo lastMsg = null;

        // talkId is an int, so this string is never null and the query below always runs.
        String id = String.valueOf(talkId);
        String selSQL = null, sortOrder;
        if (id != null) {
            // Rows of type 13, the value written by the clear methods, are skipped, so a cleared
            // chat shows no last message.
            selSQL = "talk_id=? AND type<>?";
            // LIMIT and OFFSET travel inside the sort-order string and apply where the provider
            // puts this string after ORDER BY, giving the single newest row by time.
            sortOrder = "time DESC LIMIT 1 OFFSET 0";

            // A null projection asks for all columns, which the mapping below needs.
            Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, null, selSQL, new String[]{id, String.valueOf(13)}, sortOrder);
            try {
                if (cursor != null && cursor.moveToFirst() == true) {
                    // Copies the row into a new MsgInfo; room_jid, talk_id, acc_name, phone_no and
                    // delayed_time are not read here.
                    lastMsg = new MsgInfo();
                    lastMsg.id = DbUtils.getLong(cursor, "_id");
                    lastMsg.pid = DbUtils.getString(cursor, "p_id");
                    lastMsg.msgBody = DbUtils.getString(cursor, "message");
                    lastMsg.sendOut = DbUtils.isTrue(cursor, "send_out");
                    lastMsg.msgState = DbUtils.getInt(cursor, "p_state");
                    lastMsg.state = DbUtils.getInt(cursor, "state");
                    lastMsg.time = DbUtils.getLong(cursor, "time");
                    lastMsg.extra = DbUtils.getString(cursor, "extra");
                    lastMsg.pathLocal = DbUtils.getString(cursor, "path_local");
                    lastMsg.progress = DbUtils.getDouble(cursor, "progress");
                    lastMsg.type = DbUtils.getInt(cursor, "type");
                    lastMsg.option = DbUtils.getInt(cursor, "option");
                    // next fields for group-chat
                    lastMsg.carbon = DbUtils.isTrue(cursor, "is_carbon");
                    lastMsg.inGroup = DbUtils.isTrue(cursor, "is_group");
                    lastMsg.contactNo = DbUtils.getString(cursor, "contact_no");
                    lastMsg.bareJid = DbUtils.getString(cursor, "bare_jid");

                    // Delivery, read and expiry columns are read as stored, so a row that never
                    // got a timestamp keeps whatever insertMessage wrote.
                    lastMsg.timeDeliver = DbUtils.getLong(cursor, "time_deliver");
                    lastMsg.timeRead = DbUtils.getLong(cursor, "time_read");
                    lastMsg.typeExpiry = DbUtils.getString(cursor, "type_expiry");
                    lastMsg.timeWaitExpiry = DbUtils.getString(cursor, "time_wait_expiry");
                    lastMsg.timeExpiry = DbUtils.getLong(cursor, "time_expiry");
                    lastMsg.isExpiring = DbUtils.isTrue(cursor, "is_expiring");

                    // Thread, version, IV and HMAC go through setters rather than fields, so any
                    // logic in those MsgInfo setters runs for each loaded message.
                    lastMsg.setThread(DbUtils.getString(cursor, "t_id"));
                    lastMsg.setVer(DbUtils.getInt(cursor, "version_thread"));
                    lastMsg.setIV(DbUtils.getString(cursor, "iv"));
                    lastMsg.setHMAC(DbUtils.getString(cursor, "hmac"));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return lastMsg;
    }

    /**
     * retrieve value _id from history by packetId
     * return 0 if not found
     *
     * @param ctx the ctx
     * @param packetId for select
     * @return long
     */
    public static long getIdByPacketId(Context ctx, String packetId) {
        // Returns 0 when the packet id is not found; if several rows share a p_id, only the first
        // the cursor yields is used.
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, new String[]{"_id"}, "p_id=?", new String[]{packetId}, null);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                return DbUtils.getLong(cursor, "_id");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * retrieve value talk_id from history by packetId
     * return null if not found
     *
     * @param ctx the ctx
     * @param packetId for select
     * @return String
     */
    public static String getTalkIdByPacketId(Context ctx, String packetId) {
        // talk_id is read as a String here, while getIdPlusByPacketId reads the same column as
        // int; null means no row matched.
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, new String[]{"talk_id"}, "p_id=?", new String[]{packetId}, null);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                return DbUtils.getString(cursor, "talk_id");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * retrieve array of long [_id, talk_id, p_state] from history by packetId
     * return null if not found
     *
     * @param ctx the ctx
     * @param packetId for select
     * @return long[]
     */
    public static long[] getIdPlusByPacketId(Context ctx, String packetId) {
        // Index 0 is _id, 1 is talk_id and 2 is p_state, the last two read as int and widened to
        // long. Example: a row with _id 57, talk_id 3 and p_state 6 yields {57, 3, 6}; null means
        // no row.
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, new String[]{"_id", "talk_id", "p_state"}, "p_id=?", new String[]{packetId}, null);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                return new long[] {DbUtils.getLong(cursor, "_id")
                            , DbUtils.getInt(cursor, "talk_id")
                            , DbUtils.getInt(cursor, "p_state")};
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * retrieve array of long _id from history by packetId
     * return null if not found
     *
     * @param ctx the ctx
     * @param packetId for select
     * @return long[]
     */
    public static long[] getIdBypacketId(Context ctx, String packetId) {
        // One-element array around the _id lookup, so a null return marks "not found" apart from
        // any stored id value.
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, new String[]{"_id"}, "p_id=?", new String[]{packetId}, null);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                return new long[] {DbUtils.getLong(cursor, "_id")};
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * retrieve id from history by packetId
     * return -1 if not found
     *
     * @param ctx the ctx
     * @param packetId for select
     * @return long
     */
    public static long getIdByPId(Context ctx, String packetId) {
        // Same query as getIdByPacketId, but "not found" is -1 instead of 0, so callers must test
        // against the sentinel of the method they call.
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, new String[]{"_id"}, "p_id=?", new String[]{packetId}, null);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                return DbUtils.getLong(cursor, "_id");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return -1;
    }

    /**
     * retrieve phone-no from history by bareJid
     * returns the first non-empty one, otherwise the last value read (null if no rows)
     *
     * @param ctx the ctx
     * @param bareJid for select
     * @return String
     */
    public static String getPhoneNumberByBareJid(Context ctx, String accountName, String bareJid) {
        // Scans every row of this account for the contact, because contact_no can be empty on some
        // rows; the loop stops at the first value StrUtils.isEmpty does not flag.
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, new String[]{"contact_no"}, "acc_name=? AND bare_jid=?", new String[]{accountName, bareJid}, null);
        String phoneNo = null;
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                // Example: rows with contact_no null then "" end the loop with "" and return it,
                // not null.
                do {
                    phoneNo = DbUtils.getString(cursor, "contact_no");
                    if (!StrUtils.isEmpty(phoneNo)) {
                        return phoneNo;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return phoneNo;
    }

    /**
     * Gets the chat from history, sort by time DESC.
     *
     * @param ctx the ctx
     * @param talkId of two person/roomJid.
     * @param skip the skip
     * @param limit the limit
     * @return the chat
     */
    public static List<MsgInfo> getChatByTalkId(Context ctx, int talkId, int skip, int limit) {
        // Returns an empty list, never null, when nothing matches.
        List<MsgInfo> list = new ArrayList<MsgInfo>();
        String selSQL = null, sortOrder;
        selSQL = "talk_id=? AND type<>?";
        // Newest first, paged by row count. Example: skip 20 and limit 20 build "time DESC LIMIT
        // 20 OFFSET 20", which yields the 21st to 40th newest rows; the next page uses skip 40.
        sortOrder = "time DESC LIMIT " + limit + " OFFSET " + skip;
        // Type 13 rows are filtered as in getLastItem, so page sizes and offsets count only
        // visible messages.
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, null, selSQL, new String[]{String.valueOf(talkId), String.valueOf(13)}, sortOrder);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                MsgInfo item = null;
                do {
                    // A fresh MsgInfo per row; the mapping matches getLastItem field for field, so
                    // a column added to one reader should be added to the other.
                    item = new MsgInfo();
                    item.id = DbUtils.getLong(cursor, "_id");
                    item.pid = DbUtils.getString(cursor, "p_id");
                    item.msgBody = DbUtils.getString(cursor, "message");
                    item.sendOut = DbUtils.isTrue(cursor, "send_out");
                    item.msgState = DbUtils.getInt(cursor, "p_state");
                    item.state = DbUtils.getInt(cursor, "state");
                    item.time = DbUtils.getLong(cursor, "time");
                    item.extra = DbUtils.getString(cursor, "extra");
                    item.pathLocal = DbUtils.getString(cursor, "path_local");
                    item.progress = DbUtils.getDouble(cursor, "progress");
                    item.type = DbUtils.getInt(cursor, "type");
                    item.option = DbUtils.getInt(cursor, "option");
                    // fields for group-chat
                    item.carbon = DbUtils.isTrue(cursor, "is_carbon");
                    item.inGroup = DbUtils.isTrue(cursor, "is_group");
                    item.contactNo = DbUtils.getString(cursor, "contact_no");
                    item.bareJid = DbUtils.getString(cursor, "bare_jid");

                    item.timeDeliver = DbUtils.getLong(cursor, "time_deliver");
                    item.timeRead = DbUtils.getLong(cursor, "time_read");
                    item.typeExpiry = DbUtils.getString(cursor, "type_expiry");
                    item.timeWaitExpiry = DbUtils.getString(cursor, "time_wait_expiry");
                    item.timeExpiry = DbUtils.getLong(cursor, "time_expiry");
                    item.isExpiring = DbUtils.isTrue(cursor, "is_expiring");

                    item.setThread(DbUtils.getString(cursor, "t_id"));
                    item.setVer(DbUtils.getInt(cursor, "version_thread"));
                    item.setIV(DbUtils.getString(cursor, "iv"));
                    item.setHMAC(DbUtils.getString(cursor, "hmac"));

                    // Rows are appended in cursor order, so index 0 of the list is the newest
                    // message of the page.
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // Logs the requested window and the row count, which is below limit on the last page.
        Log.i(TAG, "getChatByTalkId (" + talkId + ", " + skip + ", " + limit + ") >> " + list.size());
        return list;
    }
    

    /**
     * Loads the row with packet id pid into a HistoryLine, or returns null; unlike the MsgInfo
     * readers it also reads room_jid and talk_id, and it is the only HistoryLine reader here that
     * reads send_out.
     */
    public static HistoryLine getLineByPid(Context ctx, String pid) {
        // No type filter applies, so a cleared type 13 row is still found by its packet id.
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, null, "p_id=?", new String[]{pid}, null);

        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                HistoryLine line = new HistoryLine();
                line.id = DbUtils.getLong(cursor, "_id");
                line.message = DbUtils.getString(cursor, "message");
                line.sendOut = DbUtils.isTrue(cursor, "send_out");
                line.packetState = DbUtils.getInt(cursor, "p_state");

                line.packetId = DbUtils.getString(cursor, "p_id");

                line.state = DbUtils.getInt(cursor, "state");
                line.time = DbUtils.getLong(cursor, "time");
                line.extra = DbUtils.getString(cursor, "extra");
                line.pathLocal = DbUtils.getString(cursor, "path_local");
                line.progress = DbUtils.getDouble(cursor, "progress");
                line.type = DbUtils.getInt(cursor, "type");
                line.option = DbUtils.getInt(cursor, "option");
                line.carbon = DbUtils.isTrue(cursor, "is_carbon");
                line.inGroup = DbUtils.isTrue(cursor, "is_group");
                line.roomJid = DbUtils.getString(cursor, "room_jid");

                line.talkId = DbUtils.getInt(cursor, "talk_id");
                line.thread = DbUtils.getString(cursor, "t_id");
                line.ver = DbUtils.getInt(cursor, "version_thread");
                line.IV = DbUtils.getString(cursor, "iv");
                line.HMAC = DbUtils.getString(cursor, "hmac");

                line.contactNo = DbUtils.getString(cursor, "contact_no");
                line.bareJid = DbUtils.getString(cursor, "bare_jid");

                line.timeDeliver = DbUtils.getLong(cursor, "time_deliver");
                line.timeRead = DbUtils.getLong(cursor, "time_read");
                line.typeExpiry = DbUtils.getString(cursor, "type_expiry");
                line.timeWaitExpiry = DbUtils.getString(cursor, "time_wait_expiry");
                line.timeExpiry = DbUtils.getLong(cursor, "time_expiry");
                line.isExpiring = DbUtils.isTrue(cursor, "is_expiring");

                // Only the first matching row is mapped, the cursor is closed by the finally block
                // before the caller gets the line.
                return line;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Returns every row with p_state 6 across all accounts and both chat kinds, ordered by
     * ascending time so the oldest queued row comes first.
     */
    public static List<HistoryLine> getOfflines(Context ctx) {
        String sortOrder;
        List<HistoryLine> list = new ArrayList<HistoryLine>();
        // where p_state = 6 (offline)
        String selSQL = "p_state=6";
        sortOrder = "time ASC";
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, null, selSQL, null, sortOrder);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                HistoryLine line = null;
                do {
                    // send_out is not read, so line.sendOut keeps HistoryLine's default for every
                    // entry of this list.
                    line = new HistoryLine();
                    line.id = DbUtils.getLong(cursor, "_id");
                    line.message = DbUtils.getString(cursor, "message");
                    line.packetState = DbUtils.getInt(cursor, "p_state");

                    line.packetId = DbUtils.getString(cursor, "p_id");

                    line.state = DbUtils.getInt(cursor, "state");
                    line.time = DbUtils.getLong(cursor, "time");
                    line.extra = DbUtils.getString(cursor, "extra");
                    line.pathLocal = DbUtils.getString(cursor, "path_local");
                    line.progress = DbUtils.getDouble(cursor, "progress");
                    line.type = DbUtils.getInt(cursor, "type");
                    line.option = DbUtils.getInt(cursor, "option");
                    line.carbon = DbUtils.isTrue(cursor, "is_carbon");
                    line.inGroup = DbUtils.isTrue(cursor, "is_group");
                    line.roomJid = DbUtils.getString(cursor, "room_jid");

                    line.talkId = DbUtils.getInt(cursor, "talk_id");
                    line.thread = DbUtils.getString(cursor, "t_id");
                    line.ver = DbUtils.getInt(cursor, "version_thread");
                    line.IV = DbUtils.getString(cursor, "iv");
                    line.HMAC = DbUtils.getString(cursor, "hmac");

                    line.contactNo = DbUtils.getString(cursor, "contact_no");
                    line.bareJid = DbUtils.getString(cursor, "bare_jid");

                    line.timeDeliver = DbUtils.getLong(cursor, "time_deliver");
                    line.timeRead = DbUtils.getLong(cursor, "time_read");
                    line.typeExpiry = DbUtils.getString(cursor, "type_expiry");
                    line.timeWaitExpiry = DbUtils.getString(cursor, "time_wait_expiry");
                    line.timeExpiry = DbUtils.getLong(cursor, "time_expiry");
                    line.isExpiring = DbUtils.isTrue(cursor, "is_expiring");

                    // Each row becomes its own HistoryLine; an empty result gives an empty list,
                    // never null.
                    list.add(line);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Same as getOfflines restricted to is_group=0; rows with is_group 1 go to getOfflinesGroup,
     * and a row whose is_group is neither 0 nor 1 appears only in getOfflines.
     */
    public static List<HistoryLine> getOfflinesSingle(Context ctx) {
        String sortOrder;
        List<HistoryLine> list = new ArrayList<HistoryLine>();
        // where not in group and p_state = 6 (offline)
        String selSQL = "is_group=0 AND p_state=6";
        sortOrder = "time ASC";
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, null, selSQL, null, sortOrder);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                HistoryLine line = null;
                do {
                    line = new HistoryLine();
                    line.id = DbUtils.getLong(cursor, "_id");
                    line.message = DbUtils.getString(cursor, "message");
                    line.packetState = DbUtils.getInt(cursor, "p_state");

                    line.packetId = DbUtils.getString(cursor, "p_id");

                    line.state = DbUtils.getInt(cursor, "state");
                    line.time = DbUtils.getLong(cursor, "time");
                    line.extra = DbUtils.getString(cursor, "extra");
                    line.pathLocal = DbUtils.getString(cursor, "path_local");
                    line.progress = DbUtils.getDouble(cursor, "progress");
                    line.type = DbUtils.getInt(cursor, "type");
                    line.option = DbUtils.getInt(cursor, "option");
                    line.carbon = DbUtils.isTrue(cursor, "is_carbon");
                    line.inGroup = DbUtils.isTrue(cursor, "is_group");
                    line.roomJid = DbUtils.getString(cursor, "room_jid");

                    line.talkId = DbUtils.getInt(cursor, "talk_id");
                    line.thread = DbUtils.getString(cursor, "t_id");
                    line.ver = DbUtils.getInt(cursor, "version_thread");
                    line.IV = DbUtils.getString(cursor, "iv");
                    line.HMAC = DbUtils.getString(cursor, "hmac");

                    line.contactNo = DbUtils.getString(cursor, "contact_no");
                    line.bareJid = DbUtils.getString(cursor, "bare_jid");

                    line.timeDeliver = DbUtils.getLong(cursor, "time_deliver");
                    line.timeRead = DbUtils.getLong(cursor, "time_read");
                    line.typeExpiry = DbUtils.getString(cursor, "type_expiry");
                    line.timeWaitExpiry = DbUtils.getString(cursor, "time_wait_expiry");
                    line.timeExpiry = DbUtils.getLong(cursor, "time_expiry");
                    line.isExpiring = DbUtils.isTrue(cursor, "is_expiring");

                    list.add(line);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Group counterpart of getOfflinesSingle, selecting is_group=1 with the same ascending time
     * order and the same field mapping.
     */
    public static List<HistoryLine> getOfflinesGroup(Context ctx) {
        String sortOrder;
        List<HistoryLine> list = new ArrayList<HistoryLine>();
        // where in group and p_state = 6 (offline)
        String selSQL = "is_group=1 AND p_state=6";
        sortOrder = "time ASC";
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, null, selSQL, null, sortOrder);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                HistoryLine line = null;
                do {
                    line = new HistoryLine();
                    line.id = DbUtils.getLong(cursor, "_id");
                    line.message = DbUtils.getString(cursor, "message");
                    line.packetState = DbUtils.getInt(cursor, "p_state");

                    line.packetId = DbUtils.getString(cursor, "p_id");

                    line.state = DbUtils.getInt(cursor, "state");
                    line.time = DbUtils.getLong(cursor, "time");
                    line.extra = DbUtils.getString(cursor, "extra");
                    line.pathLocal = DbUtils.getString(cursor, "path_local");
                    line.progress = DbUtils.getDouble(cursor, "progress");
                    line.type = DbUtils.getInt(cursor, "type");
                    line.option = DbUtils.getInt(cursor, "option");
                    line.carbon = DbUtils.isTrue(cursor, "is_carbon");
                    line.inGroup = DbUtils.isTrue(cursor, "is_group");
                    line.roomJid = DbUtils.getString(cursor, "room_jid");

                    line.talkId = DbUtils.getInt(cursor, "talk_id");
                    line.thread = DbUtils.getString(cursor, "t_id");
                    line.ver = DbUtils.getInt(cursor, "version_thread");
                    line.IV = DbUtils.getString(cursor, "iv");
                    line.HMAC = DbUtils.getString(cursor, "hmac");

                    line.contactNo = DbUtils.getString(cursor, "contact_no");
                    line.bareJid = DbUtils.getString(cursor, "bare_jid");

                    line.timeDeliver = DbUtils.getLong(cursor, "time_deliver");
                    line.timeRead = DbUtils.getLong(cursor, "time_read");
                    line.typeExpiry = DbUtils.getString(cursor, "type_expiry");
                    line.timeWaitExpiry = DbUtils.getString(cursor, "time_wait_expiry");
                    line.timeExpiry = DbUtils.getLong(cursor, "time_expiry");
                    line.isExpiring = DbUtils.isTrue(cursor, "is_expiring");

                    list.add(line);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Returns every row with is_expiring=1 regardless of account or state; updateMessageExpired
     * clears the flag, so rows handled there drop out of later calls.
     */
    public static List<HistoryLine> getExpiring(Context ctx) {
        List<HistoryLine> list = new ArrayList<HistoryLine>();

        String selSQL = "is_expiring=1";
        // No sort order is passed, so the list order is whatever the provider returns and callers
        // must not rely on it.
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, null, selSQL, null, null);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                HistoryLine line = null;
                do {
                    line = new HistoryLine();
                    line.id = DbUtils.getLong(cursor, "_id");
                    line.message = DbUtils.getString(cursor, "message");
                    line.packetState = DbUtils.getInt(cursor, "p_state");

                    line.packetId = DbUtils.getString(cursor, "p_id");

                    line.state = DbUtils.getInt(cursor, "state");
                    line.time = DbUtils.getLong(cursor, "time");
                    line.extra = DbUtils.getString(cursor, "extra");
                    line.pathLocal = DbUtils.getString(cursor, "path_local");
                    line.progress = DbUtils.getDouble(cursor, "progress");
                    line.type = DbUtils.getInt(cursor, "type");
                    line.option = DbUtils.getInt(cursor, "option");
                    line.carbon = DbUtils.isTrue(cursor, "is_carbon");
                    line.inGroup = DbUtils.isTrue(cursor, "is_group");
                    line.roomJid = DbUtils.getString(cursor, "room_jid");

                    line.talkId = DbUtils.getInt(cursor, "talk_id");
                    line.thread = DbUtils.getString(cursor, "t_id");
                    line.ver = DbUtils.getInt(cursor, "version_thread");
                    line.IV = DbUtils.getString(cursor, "iv");
                    line.HMAC = DbUtils.getString(cursor, "hmac");

                    line.contactNo = DbUtils.getString(cursor, "contact_no");
                    line.bareJid = DbUtils.getString(cursor, "bare_jid");

                    line.timeDeliver = DbUtils.getLong(cursor, "time_deliver");
                    line.timeRead = DbUtils.getLong(cursor, "time_read");
                    line.typeExpiry = DbUtils.getString(cursor, "type_expiry");
                    line.timeWaitExpiry = DbUtils.getString(cursor, "time_wait_expiry");
                    line.timeExpiry = DbUtils.getLong(cursor, "time_expiry");
                    line.isExpiring = DbUtils.isTrue(cursor, "is_expiring");

                    list.add(line);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Gets the comma-separated list of packet ids by talkId.
     *
     * @param ctx the ctx
     * @param talkId the talk id
     * @return the list of packet ids, or null if none
     */
    public static String getListMsgIdsByTalkId(Context ctx, int talkId) {
        // Builds a comma-joined string of every p_id in the talk, cleared type 13 rows included,
        // since no type filter is applied.
        String listMsgIds = "";
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, new String[]{"p_id"}, "talk_id=?", new String[]{String.valueOf(talkId)}, null);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                do {
                    // Each id gets a trailing comma, and the last one is cut off below. Example:
                    // ids "a" and "b" build "a,b," and return "a,b".
                    listMsgIds += DbUtils.getString(cursor, "p_id") + ",";
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // An empty string means no rows, which is returned as null rather than "".
        if (listMsgIds.length() > 0) {
            listMsgIds = listMsgIds.substring(0, listMsgIds.length() - 1);
            return listMsgIds;
        }
        return null;
    }

    /**
     *
     * Insert message.
     *
     * @param ctx the ctx
     * @param line the line
     * @return long when insert success, and -1 when insert failed
     */
    public static long insertMessage(Context ctx, String accName, HistoryLine line) {
        // Copies the HistoryLine fields into columns; send_out is turned into 1 or 0 inline, and
        // the carbon, group and expiring flags through DbUtils.asInt.
        ContentValues values = new ContentValues();
        values.put("talk_id", line.talkId);
        values.put("bare_jid", line.bareJid);
        values.put("contact_no", line.contactNo);
        values.put("send_out", (line.sendOut == true) ? 1 : 0);
        values.put("message", line.message);
        values.put("delayed_time", line.delayedTime);
        
        values.put("extra", line.extra);
        values.put("path_local", line.pathLocal);
        values.put("option", line.option);
        values.put("is_carbon", DbUtils.asInt(line.carbon));

        // p_id is the key used by the packet-id readers and updaters, so it must be set on the
        // line before insert for them to find the row later.
        values.put("p_id", line.packetId);
        values.put("p_state", line.packetState);
        values.put("t_id", line.thread);
        values.put("version_thread", line.ver);
        values.put("iv", line.IV);
        values.put("hmac", line.HMAC);

        values.put("time", line.time);
        values.put("type", line.type);
        values.put("state", line.state);
        // phone_no is the filter of deleteMessages, and delayed_time is written here but read by
        // no method of this class.
        values.put("phone_no", line.phoneNo);

        values.put("is_group", DbUtils.asInt(line.inGroup));
        values.put("room_jid", line.roomJid);

        values.put("time_deliver", line.timeDeliver);
        values.put("time_read", line.timeRead);
        values.put("type_expiry", line.typeExpiry);
        values.put("time_wait_expiry", line.timeWaitExpiry);
        values.put("time_expiry", line.timeExpiry);
        values.put("is_expiring", DbUtils.asInt(line.isExpiring));
        // acc_name comes from the caller rather than the line; it is the filter of
        // getPhoneNumberByBareJid and deleteAll.
        values.put("acc_name", accName);
        Uri nUri = null;
        try {
            // DbProvider reports a refused row (e.g. a packet id already stored) as SQLException.
            nUri = ctx.getContentResolver().insert(History.CONTENT_URI, values);
        } catch (android.database.SQLException ex) {
            // A refused insert returns -1 and leaves line.id unchanged.
            return -1;
        }
        // On success the new row id taken from the returned Uri is stored back into line.id, so
        // the same object can go straight to the _id-based updaters.
        line.id= DbUtils.getId(nUri);
        return line.id;
    }

    /**
     * Delete messages.
     *
     * @param ctx the ctx
     * @param myPhone the my phone
     * @param bareJidOfContact the contact's bare jid, or null for all
     */
    public static void deleteMessages(Context ctx, String myPhone, String bareJidOfContact) {
        // Builds the selection step by step so the placeholders and selArgs stay in the same
        // order.
        StringBuilder sel = new StringBuilder(64);
        sel.append("phone_no").append("=?");

        // Example: myPhone "p" with a null contact deletes by "phone_no=?" with {"p"}; with
        // contact "c" it uses "phone_no=? AND bare_jid=?" with {"p", "c"}.
        String[] selArgs = (bareJidOfContact == null) ? new String[]{myPhone} : new String[]{myPhone, bareJidOfContact};
        if (bareJidOfContact != null) {
            sel.append(" AND ").append("bare_jid").append("=?");
        }
        // Unlike the clear methods, this removes rows outright, so they vanish from every reader,
        // getListMsgIdsByTalkId included.
        ctx.getContentResolver().delete(History.CONTENT_URI, sel.toString(), selArgs);
    }

    /**
     * Delete by talk id.
     *
     * @param ctx the ctx
     * @param talkId of two person
     */
    public static void deleteByTalkId(Context ctx, int talkId) {
        // Deletes every row of the talk, cleared type 13 rows included.
        ctx.getContentResolver().delete(History.CONTENT_URI, "talk_id=?", new String[]{String.valueOf(talkId)});
    }

    /**
     * Delete all.
     *
     * @param ctx the ctx
     * @param accName the account name
     */
    public static void deleteAll(Context ctx, String accName) {
        // Removes only rows stored with this account name; rows inserted under another acc_name
        // remain.
        ctx.getContentResolver().delete(History.CONTENT_URI, "acc_name=?", new String[]{accName});
    }

    /**
     * Delete by id.
     *
     * @param ctx the ctx
     * @param id the id
     */
    public static void deleteById(Context ctx, long id) {
        // Deletes by local key; no result is reported, so a missing row is not signalled.
        ctx.getContentResolver().delete(History.CONTENT_URI, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Update extra.
     *
     * @param ctx the ctx
     * @param id the id
     * @param extra the extra
     * @return the int
     */
    public static int updateExtra(Context ctx, long id, String extra) {
        ContentValues values = new ContentValues();
        values.put("extra", extra);
        // Returns the provider's changed-row count, 0 when id does not exist, rather than a
        // boolean like the state setters.
        return ctx.getContentResolver().update(History.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Update path local.
     *
     * @param ctx the ctx
     * @param id for selection
     * @param pathLocal the path local
     * @return the int
     */
    public static int updatePathLocal(Context ctx, long id, String pathLocal) {
        ContentValues values = new ContentValues();
        values.put("path_local", pathLocal);
        // Same as updateExtra for path_local; the count lets callers notice a row that has gone.
        return ctx.getContentResolver().update(History.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Mark a file as uploaded with secure v2 data.
     *
     * @param ctx the ctx
     * @param id for selection
     * @param pathLocal the path local
     * @param extra the extra
     * @param IV the iv
     * @param HMAC the hmac
     * @return the int
     */
    public static int uploadedFileSecureV2(Context ctx, long id, String pathLocal, String extra, String IV, String HMAC) {
        // Records a finished secure upload in one update: type 15, progress 1, state 5 and
        // version_thread 2, together with the new extra, path, IV and HMAC strings.
        ContentValues values = new ContentValues();
        values.put("type", 15);
        values.put("extra", extra);
        values.put("path_local", pathLocal);
        values.put("progress", 1);
        values.put("state", 5);
        values.put("iv", IV);
        values.put("hmac", HMAC);
        values.put("version_thread", 2);
        return ctx.getContentResolver().update(History.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Clear chat by talkId.
     *
     * @param ctx the ctx
     * @param talkId the talk id
     */
    public static void setAllMessageClearByTalkId(Context ctx, int talkId) {
        // The guard turns a null context or a talkId of 0 or less into a no-op instead of a crash
        // or an update of unintended rows.
        if (ctx != null && talkId > 0) {
            ContentValues values = new ContentValues();
            // Type 13 hides these rows from getLastItem and getChatByTalkId while the rows, their
            // p_id and their timestamps stay in the table.
            values.put("type", 13);
            values.put("message", "");
            values.put("extra", "");
            values.put("path_local", "");
            values.put("option", 0);

            // Matches by talk_id, so every message of the conversation is blanked in one call.
            ctx.getContentResolver().update(History.CONTENT_URI, values, "talk_id=?", new String[]{String.valueOf(talkId)});
        }
    }

    /**
     * Clear chat by _id.
     *
     * @param ctx the ctx
     * @param id the _id
     */
    public static void setMessageClearById(Context ctx, long id) {
        // Single-row version of the clear above, with the same guard for a null context or a
        // non-positive id.
        if (ctx != null && id > 0) {
            ContentValues values = new ContentValues();
            values.put("type", 13);
            values.put("message", "");
            values.put("extra", "");
            values.put("path_local", "");
            values.put("option", 0);

            ctx.getContentResolver().update(History.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * get last time sent
     *
     * @param ctx the ctx
     * @return long
     */
    public static long getLastTimeSent(Context ctx) {
        // Newest time over the whole table, sent or received and in every account, since no
        // selection is given; 0 when the table is empty.
        String[] fields = {"time"};
        String sortOrder = "time DESC LIMIT 1";
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, fields, null, null, sortOrder);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                return DbUtils.getLong(cursor, "time");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * get last time had message deliverred
     *
     * @param ctx the ctx
     * @return long
     */
    public static long getLastTimeDelivery(Context ctx) {
        String[] fields = {"time_deliver"};
        // In SQLite NULLs sort before other values, so with DESC the newest non-null time_deliver
        // comes first as long as any row has one.
        String sortOrder = "time_deliver DESC LIMIT 1";
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, fields, null, null, sortOrder);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                return DbUtils.getLong(cursor, "time_deliver");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * get last time had message read
     *
     * @param ctx the ctx
     * @return long
     */
    public static long getLastTimeRead(Context ctx) {
        String[] fields = {"time_read"};
        // Same approach for time_read, also over all rows of every account; 0 when the table is
        // empty.
        String sortOrder = "time_read DESC LIMIT 1";
        Cursor cursor = ctx.getContentResolver().query(History.CONTENT_URI, fields, null, null, sortOrder);
        try {
            if (cursor != null && cursor.moveToFirst() == true) {
                return DbUtils.getLong(cursor, "time_read");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

}
