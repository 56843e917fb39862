/*
 * Persists SecuredTalk records through DbProvider.SecuredTalkColumns.CONTENT_URI, keyed by the
 * thread string in selections. save() is the upsert path: it first tries update by thread and
 * inserts only when no row changed. readTalk is the one cursor-to-object mapping shared by the
 * list and single-row readers. Every cursor is closed in a finally block, and missing rows give
 * null, an empty list or -1.
 */
package com.privotra.thetachat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.privotra.thetachat.beans.SecuredTalk;

import java.util.ArrayList;
import java.util.List;

public class SecuredTalkDAO {

	public static final String TAG = SecuredTalkDAO.class.getSimpleName();

	/**
	 * Writes all eight columns, including thread, and copies the id parsed from the returned URI
	 * into r.id.
	 */
	public static void insert(Context ctx, SecuredTalk r) {
		ContentValues cv = new ContentValues();
		cv.put("thread", r.thread);
		cv.put("title", r.title);
		cv.put("user", r.user);
		cv.put("status", r.status);
		cv.put("token", r.token);
		cv.put("type", r.type);
		cv.put("message", r.message);
		cv.put("hmac", r.hmac);
		Uri uri = ctx.getContentResolver()
				.insert(DbProvider.SecuredTalkColumns.CONTENT_URI, cv);
		r.id = (int) DbUtils.getId(uri);
	}

	public static void save(Context ctx, SecuredTalk r) {
		ContentValues cv = new ContentValues();
		// An update that matches no thread returns 0, which triggers the insert. r.id is therefore
		// assigned only on the insert path and keeps its existing value when a row was updated.
		int no = update(ctx, r);
		if (no == 0) {
			insert(ctx, r);
		}
	}

	/**
	 * Rewrites every stored column except thread, which serves as the selection key, and returns
	 * the number of rows changed.
	 */
	public static int update(Context ctx, SecuredTalk r) {
		ContentValues cv = new ContentValues();
		cv.put("title", r.title);
		cv.put("user", r.user);
		cv.put("status", r.status);
		cv.put("type", r.type);
		cv.put("token", r.token);
		cv.put("message", r.message);
		cv.put("hmac", r.hmac);
		return ctx.getContentResolver().update(DbProvider.SecuredTalkColumns.CONTENT_URI,
				cv, "thread=?",
				new String[] { r.thread });
	}

	/**
	 * Changes only the status column and logs the thread and the new value; the affected-row count
	 * is ignored.
	 */
	public static void updateStatus(Context ctx, String thread, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		Log.i(TAG, "Update status -> " + thread + " : " + status);
		ctx.getContentResolver().update(DbProvider.SecuredTalkColumns.CONTENT_URI, cv,
				"thread=?", new String[] { thread });
	}

	/**
	 * Maps every row through readTalk; the list is empty if the table is empty or the provider
	 * returns no cursor.
	 */
	public static List<SecuredTalk> getSecuredTalks(Context ctx) {
		Cursor c = ctx.getContentResolver().query(
				DbProvider.SecuredTalkColumns.CONTENT_URI, null, null, null, null);
		List<SecuredTalk> lst = new ArrayList<SecuredTalk>();
		if (c != null) {

			try {
				if (c.moveToFirst()) {
					do {
						SecuredTalk r = readTalk(c);
						lst.add(r);
					} while (c.moveToNext());
				}

			} finally {
				c.close();
			}

		}
		return lst;

	}

	/**
	 * Returns the thread value of every row in provider order.
	 */
	public static List<String> getThreads(Context ctx) {
		Cursor c = ctx.getContentResolver().query(
				DbProvider.SecuredTalkColumns.CONTENT_URI,
				new String[] { "thread" }, null, null, null);
		List<String> lst = new ArrayList<String>();
		if (c != null) {

			try {
				if (c.moveToFirst()) {
					do {
						String thread = DbUtils.getString(c,
								"thread");
						lst.add(thread);
					} while (c.moveToNext());
				}

			} finally {
				c.close();
			}

		}
		return lst;
	}

	/**
	 * Returns -1 when ctx or thread is null, when there is no cursor, or when no row matches. A
	 * caller cannot distinguish these cases from a stored status of -1.
	 */
	public static int getStatus(Context ctx, String thread) {
		if (thread != null && ctx != null) {
			Cursor c = ctx.getContentResolver().query(
					DbProvider.SecuredTalkColumns.CONTENT_URI,
					new String[] { "status" },
					"thread=?", new String[] { thread },
					null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						return DbUtils.getInt(c, "status");
					}
				} finally {
					c.close();
				}

			}
		}
		return -1;
	}

	/**
	 * Reads the row at the cursor's current position and does not move the cursor. The id column
	 * is not read, so the returned objects leave r.id unassigned.
	 */
	private static SecuredTalk readTalk(Cursor c) {
		SecuredTalk r = new SecuredTalk();
		r.title = DbUtils.getString(c, "title");
		r.status = DbUtils.getInt(c, "status");
		r.user = DbUtils.getString(c, "user");
		r.thread = DbUtils.getString(c, "thread");
		r.type = DbUtils.getInt(c, "type");
		r.token = DbUtils.getString(c, "token");
		r.message = DbUtils.getString(c, "message");
		r.hmac = DbUtils.getString(c, "hmac");
		return r;
	}

	/**
	 * The status argument is passed as the string "0" in the selection arguments. With no sort
	 * order given, if a user has several rows with status 0, the one returned is whichever the
	 * provider yields first; null when none match.
	 */
	public static SecuredTalk getActiveTalkByUser(Context ctx, String user) {
		Cursor c = ctx.getContentResolver().query(
				DbProvider.SecuredTalkColumns.CONTENT_URI,
				null,
				"user=? AND status=?",
				new String[] { user,
						String.valueOf(0) }, null);
		SecuredTalk r = null;
		if (c != null) {

			try {
				if (c.moveToFirst()) {
					r = readTalk(c);
				}

			} finally {
				c.close();
			}

		}
		return r;
	}

	/**
	 * Returns the first row for this thread, or null.
	 */
	public static SecuredTalk getTalk(Context ctx, String thread) {
		Cursor c = ctx.getContentResolver().query(
				DbProvider.SecuredTalkColumns.CONTENT_URI, null,
				"thread=?", new String[] { thread }, null);
		SecuredTalk r = null;
		if (c != null) {

			try {
				if (c.moveToFirst()) {
					r = readTalk(c);
				}

			} finally {
				c.close();
			}

		}
		return r;
	}

	/**
	 * Deletes every row with this thread; the result count is not returned.
	 */
	public static void deleteByThread(Context ctx, String thread) {
		ctx.getContentResolver().delete(DbProvider.SecuredTalkColumns.CONTENT_URI,
				"thread=?", new String[] { thread });
	}

}
