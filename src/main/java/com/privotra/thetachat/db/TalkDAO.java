/*
 * Reads and writes conversation summary rows through the content provider at
 * DbProvider.TalkColumns.CONTENT_URI, turning each row into a TalkLine and back. insert stores
 * every column and writes the row id from the provider back into the TalkLine. The update methods
 * then find that row by _id = talk.id, and each one writes only its own group of columns. Each
 * query closes its cursor in a finally block, so the cursor is closed even when readLine throws.
 * Single lookups return null when nothing matches, and list queries return an empty list.
 */
package com.privotra.thetachat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.util.JidUtils;

import java.util.ArrayList;
import java.util.List;

public class TalkDAO {
	/**
	 * Stores every TalkLine field, plus owner in acc_name. It must run before any update method,
	 * because those find the row by the talk.id set here.
	 */
	public static void insert(Context ctx, String owner, TalkLine talk) {
		ContentValues values = new ContentValues();
		values.put("thread", talk.thread);
		values.put("type_thread", talk.type_thread);
		values.put("name", talk.name);
		values.put("target", talk.target);
		values.put("type", talk.type);
		values.put("opt", talk.option);
		values.put("f_time", talk.firstTime);
		values.put("l_msgid", talk.lastMsgId);
		values.put("l_time", talk.lastTime);
		values.put("l_msg", talk.lastMsg);
		values.put("l_jid", talk.lastJid);
		values.put("l_type", talk.lastType);
		values.put("count", talk.count);
		values.put("type_expiry", talk.typeExpiry);
		values.put("acc_name", owner);
		
		Uri uri = ctx.getContentResolver().insert(DbProvider.TalkColumns.CONTENT_URI,
				values);
		
		// keep the row id assigned by the provider
		talk.id = (int) DbUtils.getId(uri);
		
	}

	/**
	 * Writes the last-message fields and the unread count to the row whose _id equals talk.id.
	 * Name, target, type and first time keep their stored values. If talk.id matches no row,
	 * nothing changes.
	 */
	public static void update(Context ctx,  TalkLine talk) {
		ContentValues values = new ContentValues();
		values.put("l_msgid", talk.lastMsgId);
		values.put("l_time", talk.lastTime);
		values.put("l_msg", talk.lastMsg);
		values.put("l_jid", talk.lastJid);
		values.put("l_type",talk.lastType);
		values.put("count", talk.count);
		
		ctx.getContentResolver().update(DbProvider.TalkColumns.CONTENT_URI, values,
				"_id=" + talk.id, null);
	}

	/**
	 * Same columns as update except count, which keeps its stored value.
	 */
	public static void updateLastMessage(Context ctx, TalkLine talk) {
		ContentValues values = new ContentValues();
		values.put("l_msgid", talk.lastMsgId);
		values.put("l_time", talk.lastTime);
		values.put("l_msg", talk.lastMsg);
		values.put("l_jid", talk.lastJid);
		values.put("l_type",talk.lastType);
		ctx.getContentResolver().update(DbProvider.TalkColumns.CONTENT_URI, values,
				"_id=" + talk.id, null);
	}
	
	/**
	 * Writes only the count column of the row whose _id equals talk.id.
	 */
	public static void updateCount(Context ctx,  TalkLine talk) {
		ContentValues values = new ContentValues();
		values.put("count", talk.count);
		ctx.getContentResolver().update(DbProvider.TalkColumns.CONTENT_URI, values,
				"_id=" + talk.id, null);
	}
	
	public static void updateTypeExpiry(Context ctx,  TalkLine talk) {
		ContentValues values = new ContentValues();
		values.put("type_expiry", talk.typeExpiry);
		ctx.getContentResolver().update(DbProvider.TalkColumns.CONTENT_URI, values,
				"_id=" + talk.id, null);
	}
	
	/**
	 * Sets count to 0 in the database only. talk.count in memory keeps its old value, so a later
	 * update or updateCount with the same object writes that old value back.
	 */
	public static void resetCount(Context ctx, TalkLine talk) {
		ContentValues values = new ContentValues();
		values.put("count", 0);
		ctx.getContentResolver().update(DbProvider.TalkColumns.CONTENT_URI, values,
				"_id=" + talk.id, null);
	}
	
	/**
	 * Rewrites only name, target and type for the row whose _id equals talk.id.
	 */
	public static void updateTalkTarger(Context ctx, TalkLine talk){
		ContentValues values = new ContentValues();
		values.put("name", talk.name);
		values.put("target", talk.target);
		values.put("type", talk.type);
		ctx.getContentResolver().update(DbProvider.TalkColumns.CONTENT_URI, values,
				"_id=" + talk.id, null);
	}

	/**
	 * The account is bound as a selection argument. Sorting by l_time descending puts the talk
	 * with the latest last message first.
	 */
	public static List<TalkLine> getTalks(Context ctx, String account) {
		// Construct where clause
		Cursor cs = ctx.getContentResolver().query(DbProvider.TalkColumns.CONTENT_URI,
				null, "acc_name=?", new String[] { account },
				"l_time DESC");
		List<TalkLine> list = new ArrayList<TalkLine>();
		// A null cursor leaves the list empty, and an empty list is returned.
		if (cs != null) {
			try {

				// moveToFirst returns false on an empty result, so the do-while body runs only
				// when at least one row exists.
				if (cs.moveToFirst()) {
					do {
						TalkLine line = readLine(cs);
						list.add(line);
					} while (cs.moveToNext());
				}

			} finally {
				cs.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Same as the account overload, but without a selection, so it returns the rows of every
	 * account.
	 */
	public static List<TalkLine> getTalks(Context ctx) {
		Cursor cs = ctx.getContentResolver().query(DbProvider.TalkColumns.CONTENT_URI,
				null, null, null,
				"l_time DESC");
		List<TalkLine> list = new ArrayList<TalkLine>();
		if (cs != null) {
			try {
				if (cs.moveToFirst()) {
					do {
						TalkLine line = readLine(cs);
						list.add(line);
					} while (cs.moveToNext());
				}
			} finally {
				cs.close();
			}
		}
		return list;
	}

	/**
	 * Copies the row at the cursor's current position into a new TalkLine, reading each column by
	 * name through DbUtils. It never moves the cursor; the callers iterate. acc_name is not read
	 * back.
	 */
	private static TalkLine readLine(Cursor cs) {
		TalkLine line = new TalkLine();
		line.id = DbUtils.getInt(cs, "_id");
		line.name = DbUtils.getString(cs, "name");
		line.firstTime = DbUtils.getLong(cs, "f_time");
		line.lastTime = DbUtils.getLong(cs, "l_time");
		line.option = DbUtils.getInt(cs, "opt");
		line.type = DbUtils.getInt(cs, "type");
		line.target = DbUtils.getString(cs, "target");
		line.thread = DbUtils.getString(cs, "thread");
		line.type_thread = DbUtils.getInt(cs, "type_thread");
		line.lastJid = DbUtils.getString(cs, "l_jid");
		line.lastMsg = DbUtils.getString(cs, "l_msg");
		line.lastType = DbUtils.getInt(cs, "l_type");
		line.lastMsgId = DbUtils.getString(cs, "l_msgid");
		line.count = DbUtils.getInt(cs, "count");
		line.typeExpiry = DbUtils.getInt(cs, "type_expiry");
		return line;

	}
	
	/**
	 * The numeric id is concatenated into the selection. Returns the first matching row, or null.
	 */
	public static TalkLine getTalkById(Context ctx, long id) {
		Cursor cs = ctx.getContentResolver().query(DbProvider.TalkColumns.CONTENT_URI,
				null, "_id=" +id , null,null);
		TalkLine line = null;
		if (cs != null) {
			try {
				if (cs.moveToFirst()) {
					line = readLine(cs);
				}
			} finally {
				cs.close();
			}
		}
		return line;
	}
	
	/**
	 * This overload binds id as a selection argument instead of concatenating it.
	 */
	public static TalkLine getTalkById(Context ctx, String id) {
		Cursor cs = ctx.getContentResolver().query(DbProvider.TalkColumns.CONTENT_URI,
				null, "_id=?", new String[] { String.valueOf(id) },null);
		TalkLine line = null;
		if (cs != null) {
			try {
				if (cs.moveToFirst()) {
					line = readLine(cs);
				}
			} finally {
				cs.close();
			}
		}
		return line;
	}

	/**
	 * Matches rows where the name column equals owner, thread equals thread and opt is 1. A null
	 * thread skips the query and returns null. With no sort order, which row comes first among
	 * several matches is up to the provider.
	 */
	public static TalkLine getTalkByThread(Context ctx, String thread,
			String owner) {
		TalkLine line = null;
		if (thread != null) {
			Cursor cs = ctx.getContentResolver().query(DbProvider.TalkColumns.CONTENT_URI,
					null,
					"name=? AND thread=? AND opt=?",
					new String[] { owner, thread, String.valueOf(1)}, null);
			
			if (cs != null) {
				try {
					if (cs.moveToFirst()) {
						line = readLine(cs);
					}
				} finally {
					cs.close();
				}
			}
		}
		return line;
	}

	public static void deleteByTalkId(Context ctx, int id) {
		ctx.getContentResolver().delete(DbProvider.TalkColumns.CONTENT_URI,
				"_id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Deletes every talk row stored under the account owner in acc_name.
	 */
	public static void deleteAll(Context ctx, String owner) {
		// Construct where clause
		ctx.getContentResolver().delete(DbProvider.TalkColumns.CONTENT_URI,
				"acc_name=?", new String[] { owner });

	}

	/**
	 * The parsed bareJid followed by % is a LIKE prefix pattern, so any stored target that starts
	 * with it matches among rows with opt 0. A % or _ inside bareJid also acts as a wildcard.
	 * Returns the first match, or null when there is none or when target is null.
	 */
	public static TalkLine getTalkByTarget(Context ctx, String target) {
		TalkLine line = null;
		if (target != null) {
			JidUtils.Jid t = JidUtils.parse(target);
			Cursor cs = ctx.getContentResolver().query(DbProvider.TalkColumns.CONTENT_URI,
					null,
					"target LIKE ? AND opt=?",
					new String[] { t.bareJid + "%", String.valueOf(0)}, null);
			
			if (cs != null) {
				try {
					if (cs.moveToFirst()) {
						line = readLine(cs);
					}
				} finally {
					cs.close();
				}
			}
		}
		return line;
	}
	
	/**
	 * Clears l_msg and sets l_type to 14 only while the row's l_msgid still equals packetId. A
	 * talk whose last message has since changed is left alone. Returns true when at least one row
	 * changed.
	 */
	public static boolean checkAndUpdateMsgExpiry(Context ctx, int talkId, String packetId){
		ContentValues values = new ContentValues();
		values.put("l_msg", "");
		values.put("l_type", 14);
		int count = ctx.getContentResolver().update(DbProvider.TalkColumns.CONTENT_URI, values ,"_id= ? AND l_msgid=?", new String[]{String.valueOf(talkId), packetId});
		return count >0 ? true : false;
	}
}
