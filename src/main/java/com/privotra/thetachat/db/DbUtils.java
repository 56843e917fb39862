/*
 * Static helpers for content provider access. They cover cursor readers that look up columns by
 * name and builders that append "col=?" clauses with bound arguments while skipping wildcard
 * values. They also parse an id from a URI and carry raw SQL inside ContentValues under a reserved
 * key. cleanDB empties nine provider tables in turn.
 */
package com.privotra.thetachat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class DbUtils {
	private DbUtils() {}
	
	public static final int ANY_INT = -1;
	public static final Object ANY = null;
	public static final String SQL_HINT = "@SQL@";
	public static final int Yes = 1;
	public static final int No = 0;

	public static int getInt(Cursor c, String colName) {
		return c.getInt(c.getColumnIndexOrThrow(colName));
	}

	public static long getLong(Cursor c, String colName) {
		return c.getLong(c.getColumnIndexOrThrow(colName));
	}

	public static double getDouble(Cursor c, String colName) {
		return c.getDouble(c.getColumnIndexOrThrow(colName));
	}

	public static String getString(Cursor c, String colName) {
		return c.getString(c.getColumnIndexOrThrow(colName));
	}

	public static boolean isTrue(Cursor c, String colName) {
		return c.getInt(c.getColumnIndexOrThrow(colName)) == 1;
	}

	/**
	 * Adds nothing when val is ANY_INT (-1), so -1 means "no filter" and a stored -1 can never be
	 * matched. The clause has no leading AND and ends with a space, so it must come first in the
	 * selection.
	 */
	public static void setIntParam(StringBuilder sb, List<String> filters,
			String col, int val) {
		if (val != ANY_INT) {
			sb.append(col).append("=? ");
			filters.add(String.valueOf(val));
		}
	}

	/**
	 * ANY is null, so this check only skips null. Any other object is bound as its String.valueOf
	 * form.
	 */
	public static void setParam(StringBuilder sb, List<String> filters,
			String col, Object val) {
		if (val != ANY) {
			sb.append(col).append("=? ");
			filters.add(String.valueOf(val));
		}
	}

	/**
	 * The AND prefix means a clause must already be in sb. Example: setIntParam(sb, f, "a", 3)
	 * followed by andIntParam(sb, f, "b", -1) leaves "a=? " with the filters ["3"].
	 */
	public static void andIntParam(StringBuilder sb, List<String> filters,
			String col, int val) {
		if (val != ANY_INT) {
			sb.append(" AND ").append(col).append("=? ");
			filters.add(String.valueOf(val));
		}
	}

	public static void andParam(StringBuilder sb, List<String> filters,
			String col, Object val) {
		if (val != ANY) {
			sb.append(" AND ").append(col).append("=? ");
			filters.add(String.valueOf(val));
		}
	}

	/**
	 * For a two-segment path such as items/42 this returns 42, and for any other segment count it
	 * returns -1. A non-numeric second segment throws NumberFormatException.
	 */
	public static long getId(Uri uri) {
		return uri.getPathSegments().size() == 2 ? Long.parseLong(uri
				.getPathSegments().get(1)) : -1;
	}

	public static int asInt(boolean b) {
		return b ? Yes : No;
	}

	/**
	 * Removes the hint key when it is present, so the remaining values can be written as ordinary
	 * columns.
	 */
	public static String findSQL(ContentValues values) {
		String sql = values.getAsString(SQL_HINT);
		if (sql != null) {
			values.remove(SQL_HINT);
		}
		return sql;
	}

	public static void setSQL(ContentValues values, String sql) {
		values.put(SQL_HINT, sql);
	}
	
	public static void cleanDB(Context context) {
		context.getContentResolver().delete(DbProvider.ArchiveColumns.CONTENT_URI, null, null);
		context.getContentResolver().delete(DbProvider.DeliveryColumns.CONTENT_URI, null, null);
		context.getContentResolver().delete(DbProvider.PersonColumns.CONTENT_URI, null, null);
		context.getContentResolver().delete(DbProvider.ContactColumns.CONTENT_URI, null, null);
		context.getContentResolver().delete(DbProvider.History.CONTENT_URI, null, null);
		context.getContentResolver().delete(DbProvider.TalkColumns.CONTENT_URI, null, null);
		context.getContentResolver().delete(DbProvider.SecuredTalkColumns.CONTENT_URI, null, null);
		context.getContentResolver().delete(DbProvider.RoomColumns.CONTENT_URI, null, null);
		context.getContentResolver().delete(DbProvider.GuestColumns.CONTENT_URI, null, null);
	}

}
