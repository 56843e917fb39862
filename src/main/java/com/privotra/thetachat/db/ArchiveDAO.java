/*
 * Reads and writes per-talk archive rows through the content resolver at the archive URI, with
 * talk_id as the key. insert writes every column. update, updateArchiveTime and updateRetrieve go
 * through updateByTarget, which changes only the columns each of them puts into the values.
 * getArchive returns the first matching row or null, and the delete methods remove the rows of one
 * talk or of every talk.
 */
package com.privotra.thetachat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.privotra.thetachat.beans.ArchiveInfo;

public class ArchiveDAO {
	public static final String TAG = ArchiveDAO.class.getSimpleName();

	public static void insert(Context context, ArchiveInfo archive) {
		ContentValues values = new ContentValues();
		values.put("talk_id", archive.talkId);
		values.put("start_time", archive.startTime);
		values.put("retrieved_time", archive.retrievedTime);
		values.put("chg_time", archive.changedTime);
		values.put("not_more", archive.notMore);
		values.put("thread_id", archive.threadId);
		context.getContentResolver().insert(DbProvider.ArchiveColumns.CONTENT_URI, values);
	}

	/**
	 * talk_id is left out of the values so the key is never rewritten. The call changes existing
	 * rows for that talk only, so a talk without a row must go through insert instead.
	 */
	public static void update(Context context, ArchiveInfo archive) {
		ContentValues values = new ContentValues();
		values.put("start_time", archive.startTime);
		values.put("retrieved_time", archive.retrievedTime);
		values.put("chg_time", archive.changedTime);
		values.put("not_more", archive.notMore);
		values.put("thread_id", archive.threadId);
		updateByTarget(context, values, archive.talkId);
	}

	/**
	 * Applies the values to every row whose talk_id equals talkId, which is passed as a bound
	 * selection argument rather than spliced into the SQL.
	 */
	private static void updateByTarget(Context context, ContentValues values, int talkId) {
		context.getContentResolver().update(DbProvider.ArchiveColumns.CONTENT_URI, values, "talk_id=?", new String[] {String.valueOf(talkId)});
	}
	
	/**
	 * Touches only start_time and chg_time, so retrieved_time, not_more and thread_id keep their
	 * stored values.
	 */
	public static void updateArchiveTime(Context context, int talkId, long startTime, long lastTime) {
		ContentValues values = new ContentValues();
		values.put("start_time", startTime);
		values.put("chg_time", lastTime);
		updateByTarget(context, values, talkId);
		Log.i(TAG, "update talk ["+talkId +"] -> "+startTime + " " + lastTime);
	}
	
	
	public static void updateRetrieve(Context context, int talkId, long retrievedTime) {
		ContentValues values = new ContentValues();
		values.put("retrieved_time", retrievedTime);
		updateByTarget(context, values, talkId);
		Log.i(TAG, "update ["+talkId +"] retrieved -> "+retrievedTime);
	}

	/**
	 * If several rows share the talk id, only the first is read. The method returns null when the
	 * query yields no cursor or no rows. Columns are looked up by name through DbUtils, so a
	 * column missing from the table throws.
	 */
	public static ArchiveInfo getArchive(Context context, int talkId) {
		Cursor cursor = context.getContentResolver().query(
				DbProvider.ArchiveColumns.CONTENT_URI, null,
				"talk_id=?", new String[] {String.valueOf(talkId)}, null);
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					ArchiveInfo archive = new ArchiveInfo(talkId);
					
					archive.startTime = DbUtils.getLong(cursor, "start_time");
					
					archive.startTime = DbUtils.getLong(cursor, "start_time");
					archive.changedTime = DbUtils.getLong(cursor, "chg_time");
					archive.notMore = DbUtils.getInt(cursor, "not_more");
					archive.threadId = DbUtils.getString(cursor, "thread_id");
					archive.retrievedTime = DbUtils.getLong(cursor, "retrieved_time");
					
					return archive;
				}
			} finally {
				// This runs both after the early return inside the try and on the fall-through
				// path, so the cursor is closed in either case.
				cursor.close();
			}
		}
		return null;
	}
	
	public static void deleteByTalkId(Context context, int talkId) {
		context.getContentResolver().delete(DbProvider.ArchiveColumns.CONTENT_URI, "talk_id=?", 
				new String[] {String.valueOf(talkId)});
	}
	
	public static void deleteAll(Context context) {
		context.getContentResolver().delete(DbProvider.ArchiveColumns.CONTENT_URI, null, null);
	}
}
