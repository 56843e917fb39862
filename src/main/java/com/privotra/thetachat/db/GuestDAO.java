/*
 * Stores guest contacts in the guest table of the content provider, each row holding a number, a
 * username and an optional user id. The addGuest overloads differ in their input: a Contact, which
 * also receives the new row id, raw strings, or a Guest. Lookups by username or phone number turn
 * rows into contacts through readGuest and choose one result when several rows share the key. The
 * remaining methods list distinct usernames, index guests by username, fill in user ids or delete
 * guests by username.
 */
package com.privotra.thetachat.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Guest;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.DbProvider.GuestColumns;
import com.privotra.thetachat.util.StrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuestDAO {
	public static final String TAG = GuestDAO.class.getSimpleName();
	
	/**
	 * The row id comes from ContentUris.parseId on the returned URI and is narrowed to int into
	 * contact.id. parseId throws if the last path segment is not a number.
	 */
	public static void addGuest(final Context context, final Contact contact) {
		ContentValues values = new ContentValues();
		values.put("number", contact.getPhoneNo());
		values.put("username", contact.getUsername());
		values.put("user_id", contact.getUserId());
		Uri uri = context.getContentResolver().insert(GuestColumns.CONTENT_URI, values);
		contact.id = (int) ContentUris.parseId(uri);
	}
	
	/**
	 * Only number and username are written, so the row's user_id stays unset.
	 */
	public static void addGuest(final Context context, final String number, final String username) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("username", username);
		context.getContentResolver().insert(GuestColumns.CONTENT_URI, values);
	}
	
	/**
	 * user_id is written only when StrUtils.isNotEmpty(userId) holds, unlike the Guest overload,
	 * which writes the value as given.
	 */
	public static void addGuest(final Context context, final String number, final String username, final String userId) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("username", username);
		if (StrUtils.isNotEmpty(userId)) {
			values.put("user_id", userId);
		}
		context.getContentResolver().insert(GuestColumns.CONTENT_URI, values);
	}
	
	public static void addGuest(final Context context, final Guest guest) {
		ContentValues values = new ContentValues();
		values.put("number", guest.getNumber());
		values.put("username", guest.getUsername());
		values.put("user_id", guest.getUserId());
		context.getContentResolver().insert(GuestColumns.CONTENT_URI, values);
	}

	/**
	 * Every row with this username gets the user id, including any duplicate rows.
	 */
	public static void updateUserIdByUserName(final Context context, 
			final String username, final String userId) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		String whereClause = "username" + "=?";
		context.getContentResolver().update(GuestColumns.CONTENT_URI,
				values, whereClause, new String[] {username});
	}

	public static void removeGuestByUsername(final Context context, final String username) {
		String whereClause = "username" + "=?";
		context.getContentResolver().delete(GuestColumns.CONTENT_URI,
				whereClause, new String[] {username});
	}

	/**
	 * Chooses among the rows with this username. The first row whose name is non-empty wins at
	 * once. Otherwise the first row with a nickname is used, and failing that the last row with
	 * neither. Example: rows (nick A, bare B, bare C) give A, while (bare B, bare C) give C.
	 * Returns null for a null username or when no row matches.
	 */
	public static Contact getContactByUsername(final Context context, final String username) {
		if (username != null) {
			String whereClause = "username" + "=?";
			Cursor cursor = context.getContentResolver().query(DbProvider.GuestColumns.CONTENT_URI,
					null, whereClause, new String[] {username}, null);
			
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						Contact contact = null;
						Contact contactWithNickname = null;
						Contact contactWithoutName = null;
						do {
							contact = GuestDAO.readGuest(cursor);
							if (StrUtils.isNotEmpty(contact.getName())) {
								return contact;
							}
							else if (StrUtils.isNotEmpty(contact.nickName)) {
								if (contactWithNickname == null) {
									contactWithNickname = contact;
								}
							}
							else {
								contactWithoutName = contact;
							}
						} while (cursor.moveToNext());

						return contactWithNickname != null ? contactWithNickname : contactWithoutName;
					}
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * The cursor must include the _id, number, username and user_id columns, or the lookup throws.
	 * Every contact built here is marked as a guest with CC ping set.
	 */
	public static Contact readGuest(Cursor c) {
		Contact contact = new Contact();
		contact.id = DbUtils.getInt(c, "_id");
		contact.setPhoneNo(DbUtils.getString(c, "number"));
		contact.setUsername(DbUtils.getString(c, "username"));
		contact.setUserId(DbUtils.getString(c, "user_id"));
		contact.setCCPing(true);
		contact.userType = TalkLine.USER_GUEST;
		return contact;
	}

	/**
	 * Each username appears once, in cursor order, and is taken only from a row where
	 * StrUtils.isNotEmpty(user_id) is false. A username with one row that has an id and another
	 * that lacks one is still listed.
	 */
	public static List<String> getAllUsernameNoUserId(final Context context) {
		Cursor cursor = context.getContentResolver().query(GuestColumns.CONTENT_URI,
				new String[]{"username", "user_id"}, null, null, null);
		List<String> usernameNoUserIdList = new ArrayList<String>();
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						String userName = DbUtils.getString(cursor, "username");
						String userId = DbUtils.getString(cursor, "user_id");
						
						if (!usernameNoUserIdList.contains(userName) && 
								!StrUtils.isNotEmpty(userId)) {
							usernameNoUserIdList.add(userName);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}	
		}
		return usernameNoUserIdList;
	}

	/**
	 * Returns distinct usernames in cursor order. List.contains keeps repeats out, and an empty
	 * list comes back when there are no rows.
	 */
	public static List<String> getAllUsername(final Context context) {
		Cursor cursor = context.getContentResolver().query(GuestColumns.CONTENT_URI,
				new String[]{"username"}, null, null, null);
		List<String> usernameList = new ArrayList<String>();
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						String userName = DbUtils.getString(cursor, "username");
						
						if (!usernameList.contains(userName)) {
							usernameList.add(userName);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}	
		}
		return usernameList;
	}

	/**
	 * Returns false without querying for a null username. Otherwise it returns true only if some
	 * matching row's username passes StrUtils.isNotEmpty.
	 */
	public static boolean checkExistByUsername(final Context context, final String username) {
		if (username == null) {
			return false;
		}
		
		String whereClause = "username" + "=?";
		Cursor cursor = context.getContentResolver().query(DbProvider.GuestColumns.CONTENT_URI,
				null, whereClause, new String[] {username}, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						Contact contact = GuestDAO.readGuest(cursor);
						if (StrUtils.isNotEmpty(contact.getUsername())) {
							return true;
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		return false;
	}
	
	/**
	 * The projection supplies exactly the four columns readGuest reads. A later row replaces an
	 * earlier one with the same username, so each key keeps the last row read. With no cursor or
	 * no rows the method returns an empty map, not null.
	 */
	public static Map<String, Contact> indexByUsername(final Context context) {
		Cursor cursor = context.getContentResolver().query(DbProvider.GuestColumns.CONTENT_URI,
				new String[] {"username", "number",
					"user_id", "_id"}, 
					null, null, null);
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					Map<String, Contact> index = new HashMap<String, Contact>();
					do {
						Contact contact = GuestDAO.readGuest(cursor);
						index.put(contact.getUsername(), contact);
					} while (cursor.moveToNext());
					return index;
				}
			} finally {
				cursor.close();
			}
		}
		return new HashMap<String, Contact>();
	}

	/**
	 * Uses the same selection order as getContactByUsername, a name first, then a nickname, then
	 * the last bare row, but matches on the number column.
	 */
	public static Contact getContactByPhoneNo(final Context context, final String phoneNo) {
		if (phoneNo != null) {
			String whereClause = "number" + "=?";
			Cursor cursor = context.getContentResolver().query(DbProvider.GuestColumns.CONTENT_URI,
					null, whereClause, new String[] {phoneNo}, null);
			
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						Contact contact = null;
						Contact contactWithNickname = null;
						Contact contactWithoutName = null;
						do {
							contact = GuestDAO.readGuest(cursor);
							if (StrUtils.isNotEmpty(contact.getName())) {
								return contact;
							}
							else if (StrUtils.isNotEmpty(contact.nickName)) {
								if (contactWithNickname == null) {
									contactWithNickname = contact;
								}
							}
							else {
								contactWithoutName = contact;
							}
						} while (cursor.moveToNext());

						return contactWithNickname != null ? contactWithNickname : contactWithoutName;
					}
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

}
