/*
 * Stores and reads chat room rows through the app's content provider at
 * DbProvider.RoomColumns.CONTENT_URI, with room_jid as the key for lookups, updates and deletes.
 * Writers call RoomLine.build() before copying membersData and owner into ContentValues. Readers
 * fill a RoomLine from the cursor and call parse() only after every field is set. Each query
 * closes its cursor in a finally block. Lookups fall back to 0, null or an empty collection when
 * the provider returns no cursor or no matching row.
 */
package com.privotra.thetachat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.privotra.thetachat.beans.RoomLine;
import com.privotra.thetachat.util.DateUtils;
import com.privotra.thetachat.util.Entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomDAO {

	/**
	 * Inserts a new row stamped with DateUtils.nowTime(). It writes the id parsed from the
	 * returned URI back into rl.id, so callers can read the new row id from the same object after
	 * the call. build() runs before membersData is read, so the stored member data is whatever
	 * build() leaves in that field.
	 */
	public static void insertRoom(Context ctx, RoomLine rl) {
		ContentValues cv = new ContentValues();
		rl.build();
		cv.put("room_jid", rl.jid);
		cv.put("room_name", rl.name);
		cv.put("room_members", rl.membersData);
		cv.put("owner", rl.owner);
		cv.put("time", DateUtils.nowTime());
		// The flag is stored as the integer 1 or 0. The readers below turn it back into a boolean
		// with DbUtils.isTrue.
		cv.put("room_read", rl.readOnly ? 1 : 0);
		Uri uri = ctx.getContentResolver().insert(
				DbProvider.RoomColumns.CONTENT_URI, cv);
		rl.id = (int) DbUtils.getId(uri);
	}

	/**
	 * Returns the stored time of the first row whose room_jid matches. It returns 0 when there is
	 * no cursor or no match, so a missing room cannot be told apart from a stored time of 0.
	 */
	public static long getRoomTime(Context ctx, String roomJID) {
		Cursor c = ctx.getContentResolver().query(
				DbProvider.RoomColumns.CONTENT_URI,
				new String[] { "time" }, "room_jid =?",
				new String[] { roomJID }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					return DbUtils.getLong(c, "time");
				}

			} finally {
				c.close();
			}

		}
		return 0;
	}

	/**
	 * Collects room_jid from every row in the order the provider returns them; the list is empty
	 * when there are no rows or no cursor.
	 */
	public static List<String> getRoomJids(Context ctx) {
		Cursor c = ctx.getContentResolver().query(
				DbProvider.RoomColumns.CONTENT_URI,
				new String[] { "room_jid" }, null, null, null);
		List<String> list = new ArrayList<String>();
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						String jid = DbUtils.getString(c, "room_jid");
						list.add(jid);
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}
		return list;
	}

	/**
	 * Builds one RoomLine per row with all columns. getRoomByJid and indexByRoomJid repeat the
	 * same field mapping, so a new column must be added to all three readers.
	 */
	public static List<RoomLine> getAllRooms(Context ctx) {
		Cursor c = ctx.getContentResolver().query(
				DbProvider.RoomColumns.CONTENT_URI, null, null, null, null);
		List<RoomLine> listOfRoom = new ArrayList<RoomLine>();
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						RoomLine nr = new RoomLine();
						nr.jid = DbUtils.getString(c, "room_jid");
						// Names are XML-unescaped on read in every reader, while insertRoom stores
						// rl.name exactly as given.
						nr.name = Entities.XML.unescape(DbUtils.getString(c,
								"room_name"));
						nr.time = DbUtils.getLong(c, "time");
						nr.membersData = DbUtils.getString(c,
								"room_members");
						nr.owner = DbUtils.getString(c, "owner");
						nr.readOnly = DbUtils
								.isTrue(c, "room_read");
						nr.parse();
						listOfRoom.add(nr);
					} while (c.moveToNext());
				}

			} finally {
				c.close();
			}

		}
		return listOfRoom;
	}

	/**
	 * Uses the same mapping as getAllRooms but returns a map keyed by jid. If two rows share a
	 * jid, the row that comes later in cursor order replaces the earlier one.
	 */
	public static Map<String, RoomLine> indexByRoomJid(Context ctx) {
		Cursor c = ctx.getContentResolver().query(
				DbProvider.RoomColumns.CONTENT_URI,
				new String[] { "room_jid", "room_name",
						"time", "room_members",
						"owner", "room_read" }, null,
				null, null);
		Map<String, RoomLine> map = new HashMap<String, RoomLine>();
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						RoomLine nr = new RoomLine();
						nr.jid = DbUtils.getString(c, "room_jid");
						nr.name = Entities.XML.unescape(DbUtils.getString(c,
								"room_name"));
						nr.time = DbUtils.getLong(c, "time");
						nr.membersData = DbUtils.getString(c,
								"room_members");
						nr.owner = DbUtils.getString(c, "owner");
						nr.readOnly = DbUtils
								.isTrue(c, "room_read");
						nr.parse();
						map.put(nr.jid, nr);
					} while (c.moveToNext());
				}

			} finally {
				c.close();
			}

		}
		return map;
	}

	/**
	 * Returns a RoomLine for the first row matching jid, or null when nothing matches.
	 */
	public static RoomLine getRoomByJid(Context ctx, String jid) {
		Cursor c = ctx.getContentResolver().query(
				DbProvider.RoomColumns.CONTENT_URI, null,
				"room_jid=?", new String[] { jid }, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					RoomLine nr = new RoomLine();
					nr.jid = DbUtils.getString(c, "room_jid");
					nr.name = Entities.XML.unescape(DbUtils.getString(c,
							"room_name"));
					nr.time = DbUtils.getLong(c, "time");
					nr.membersData = DbUtils.getString(c, "room_members");
					nr.owner = DbUtils.getString(c, "owner");
					nr.readOnly = DbUtils.isTrue(c, "room_read");
					nr.parse();
					return nr;
				}
			} finally {
				c.close();
			}

		}
		return null;
	}

	/**
	 * Rebuilds rl and rewrites only room_members and owner on every row with rl.jid; name, time
	 * and the read flag stay untouched. Returns the number of rows the provider reports as
	 * changed, which is 0 when the room does not exist.
	 */
	public static int updateRoomMembers(Context ctx, RoomLine rl) {
		ContentValues cv = new ContentValues();
		rl.build();
		Log.i("RoomDAO", "Update room member "+rl.membersData+" ( "+rl.owner+")");
		cv.put("room_members", rl.membersData);
		cv.put("owner", rl.owner);
		int n = ctx.getContentResolver().update(
				DbProvider.RoomColumns.CONTENT_URI, cv,
				"room_jid=?", new String[] { rl.jid });
		return n;
	}

	/**
	 * Does the same as updateRoomMembers but also sets room_read. It puts a Boolean true here,
	 * where setReadOnly and insertRoom put the integer 1.
	 */
	public static int setLeave(Context ctx, RoomLine rl) {
		ContentValues cv = new ContentValues();
		rl.build();
		cv.put("room_members", rl.membersData);
		cv.put("owner", rl.owner);
		cv.put("room_read", true);
		int n = ctx.getContentResolver().update(
				DbProvider.RoomColumns.CONTENT_URI, cv,
				"room_jid=?", new String[] { rl.jid });
		return n;
	}

	/**
	 * Changes only the owner column for the given room and returns the number of affected rows.
	 */
	public static int updateRoomOwners(Context context, String roomJid, String ownerJid) {
		ContentValues cv = new ContentValues();
		cv.put("owner", ownerJid);
		int n = context.getContentResolver().update(
				DbProvider.RoomColumns.CONTENT_URI, cv, "room_jid=?",
				new String[] { roomJid });
		return n;
	}
	
	/**
	 * Returns how many rows matching jid were updated.
	 */
	public static int setReadOnly(Context ctx, String jid, boolean readOnly) {
		ContentValues cv = new ContentValues();
		cv.put("room_read", readOnly ? 1 : 0);
		int n = ctx.getContentResolver().update(
				DbProvider.RoomColumns.CONTENT_URI, cv,
				"room_jid=?", new String[] { jid });
		return n;
	}

	/**
	 * Removes every row with this jid; the provider's delete count is discarded.
	 */
	public static void deleteRoom(Context ctx, String jid) {
		ctx.getContentResolver().delete(DbProvider.RoomColumns.CONTENT_URI,
				"room_jid =?", new String[] { jid });
	}

}
