/*
 * Stores per-message delivery state: setDelivered inserts one row per call holding the talk id,
 * packet id and state, and getDelivered reads the state back by packet id.
 */
package com.privotra.thetachat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DeliveryDAO {
	public static final String TAG = DeliveryDAO.class.getSimpleName();

	public static void setDelivered(Context context, int talkId, String packetId, int delivered) {
		ContentValues values = new ContentValues();
		values.put("talk_id", talkId);
		values.put("packet_id", packetId);
		values.put("delivered", delivered);
		context.getContentResolver().insert(DbProvider.DeliveryColumns.CONTENT_URI, values);
	}

	/**
	 * Only the first matching row is read. With no cursor or no row the method returns 5, so
	 * callers see 5 for a packet that was never recorded.
	 */
	public static int getDelivered(Context context, String packetId) {
		Cursor cursor = context.getContentResolver().query(DbProvider.DeliveryColumns.CONTENT_URI, new String[] {"delivered"},
				"packet_id=?",  new String[] {packetId}, null);
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return DbUtils.getInt(cursor, "delivered");
				}
			} finally {
				cursor.close();
			}
		}
		return 5;
	}
	
	
	
	public static void deleteByTalkId(Context context, String packetId) {
		context.getContentResolver().delete(DbProvider.ArchiveColumns.CONTENT_URI, "talk_id=?", 
				new String[] {String.valueOf(packetId)});
	}
}
