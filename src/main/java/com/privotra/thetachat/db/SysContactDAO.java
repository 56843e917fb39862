/*
 * Reads and writes the device address book. getInstance lazily builds one shared instance:
 * DonutContactDAO on SDK 4 and below, and FroyoContactDAO otherwise. getPersons and
 * getNumbersWhere query only through the overridable field-name and URI getters, so the chosen
 * subclass decides whether they hit the legacy Contacts tables or ContactsContract.
 * getNumberStringsByPersonId, addNumbers, getRawId, addContact and getContactId use
 * ContactsContract directly whatever the instance. Read loops catch exceptions, report them
 * silently to ACRA with the last value read, and return what was collected so far.
 */
package com.privotra.thetachat.db;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

@TargetApi(5)
public abstract class SysContactDAO {
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile SysContactDAO _self;
	public static final String TAG = SysContactDAO.class.getSimpleName();

	public static SysContactDAO getInstance() {
		if (_self == null) {
			synchronized (SysContactDAO.class) {
				if (_self == null) {
					// SDK levels 4 and below take the legacy Contacts API; every later level uses
					// ContactsContract.
					if (Build.VERSION.SDK_INT <= 4) {
						_self = new DonutContactDAO();
					} else {
						_self = new FroyoContactDAO();
					}
				}
			}
		}
		return _self;
	}

	public static class SysPerson {
		public String id;
		public String name;

		public SysPerson(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * The base defaults point at the legacy Contacts.People and Contacts.Phones columns; both
	 * subclasses override all nine getters.
	 */
	public String getContactIdField() {
		return Contacts.People._ID;
	}

	public String getContactNameField() {
		return Contacts.People.DISPLAY_NAME;
	}

	public String getPhoneIdField() {
		return Contacts.Phones._ID;
	}

	public String getPhonePersonIdField() {
		return Contacts.Phones.PERSON_ID;
	}

	public String getPhoneNumberField() {
		return Contacts.Phones.NUMBER;
	}

	public Uri getContactUri() {
		return Contacts.People.CONTENT_URI;
	}

	public Uri getPhoneUri() {
		return Contacts.Phones.CONTENT_URI;
	}

	public int getMobileType() {
		return Contacts.Phones.TYPE_MOBILE;
	}

	public String getPhoneTypeField() {
		return Contacts.Phones.TYPE;
	}

	/**
	 * Builds the selection by appending " =?" to the where column name, so where must be a column
	 * name while value is bound as an argument. Returns field from the first matching row, or null
	 * when there is no cursor or no match.
	 */
	public static String getBy(Context ctx, Uri tbl, String where,
			String value, String field) {
		String n = null;
		Cursor c = ctx.getContentResolver().query(tbl, new String[] { field },
				where + " =?", new String[] { value }, null);
		try {
			if (c != null && c.moveToFirst()) {
				n = DbUtils.getString(c, field);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return n;
	}

	/**
	 * Maps contact id to display name for contacts with HAS_PHONE_NUMBER = 1; a repeated id keeps
	 * the last name read. If reading fails, the entries read so far are returned and the last name
	 * read goes to ACRA.
	 */
	public HashMap<Integer, String> getPersons(Context ctx) {
		HashMap<Integer, String> h = new HashMap<Integer, String>();
		Cursor c = ctx
				.getContentResolver()
				.query(getContactUri(),
						new String[] { getContactNameField(),
								getContactIdField() },
						ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
						null, null);
		if (c != null) {
			try{
				String value=null;
				try {
					if (c.moveToFirst()) {
						do {
							int id = DbUtils.getInt(c, getContactIdField());
							value = DbUtils.getString(c, getContactNameField());
							h.put(id, value);
						} while (c.moveToNext());
					}
				} catch (Exception e) {
					ACRA.getErrorReporter().putCustomData("getPersons", value);
					ACRA.getErrorReporter().handleSilentException(e);
				}
			} finally {
				c.close();
			}
		}
		return h;
	}
	
	/**
	 * changed is not set by the constructor, so it starts at 0, the same value
	 * NumberStatus.Nothing holds.
	 */
	public static class SysNumber {
		public int id;
		public int personId;
		public String number;
		public int changed;
		
		public SysNumber(int id, int pid, String number) {
			this.personId = pid;
			this.number = number;
			this.id = id;
		}
	}
	
	/**
	 * Passes no selection, so every phone row from getPhoneUri is returned, normalized as in
	 * getNumbersWhere.
	 */
	public List<SysNumber> getAllNumbers(Context ctx) {
		return getNumbersWhere(ctx, null, null);
	}
	
	/**
	 * Returns numbers exactly as stored, without the character stripping that getNumbersWhere
	 * applies. pid is concatenated into the selection, so it must be a ContactsContract contact
	 * id. On an error the partial list is returned.
	 */
	public static List<String> getNumberStringsByPersonId(Context ctx, int pid) {
		Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			    new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
			    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + pid,
			    null,
			    null);
		List<String> lst = new ArrayList<String>();
		if(c != null) {
			String number = null;
			try {
				try {
					if(c.moveToFirst()) {
						do {
							// Index 0 is safe because NUMBER is the only projected column.
							number = c.getString(0);
							lst.add(number);
						} while(c.moveToNext());
					}
				} catch (Exception e) {
					ACRA.getErrorReporter().putCustomData("getNumberStringsByPersonId", lst.toString());
					ACRA.getErrorReporter().putCustomData("getNumberStringsByPersonId", number);
					ACRA.getErrorReporter().handleSilentException(e);
				}
			} finally {
				c.close();
			}
		}
		return lst;
	}
	
	/**
	 * Returns one SysNumber per phone row, with personId taken from the subclass's person-id
	 * column, which for FroyoContactDAO is the aggregate contact id.
	 */
	private List<SysNumber> getNumbersWhere(Context ctx, String where,
			String[] arg) {
		List<SysNumber> lst = new ArrayList<SysNumber>();
		Cursor c = ctx.getContentResolver().query(
				getPhoneUri(),
				new String[] { getPhoneIdField(), getPhonePersonIdField(),
						getPhoneNumberField() }, where, arg, null);
		if (c != null) {
			String log = null;
			try {
				try{
					if (c.moveToFirst()) {
						do {
							int personId = DbUtils.getInt(c,
									getPhonePersonIdField());
							String number = DbUtils.getString(c,
									getPhoneNumberField());
							int id = DbUtils.getInt(c,
									getPhoneIdField());
							// Strips plus signs, hyphens, spaces and parentheses, so "+1 (555)
							// 123-4567" becomes "15551234567". A null number throws here; the
							// catch below then reports it and returns the numbers read before it.
							number = number.replace("+", "").replace("-", "")
									.replace(" ", "").replace("(", "")
									.replace(")", "").toString();
							// log is assigned only after a row is fully read, so when a later row
							// fails it still describes the last row that succeeded.
							log = "personId: " + personId + " / number: " + number + " / phoneId: " + id; 
							lst.add(new SysNumber(id, personId, number));
						} while (c.moveToNext());
					}
				} catch (Exception e) {
					ACRA.getErrorReporter().putCustomData("getNumbersWhere", lst.toString());
					ACRA.getErrorReporter().putCustomData("getNumbersWhere", log);
					ACRA.getErrorReporter().handleSilentException(e);
				}				
			} finally {
				c.close();
			}
		}
		return lst;
	}
	
	/**
	 * Adds one mobile phone Data row per string. pid is written as RAW_CONTACT_ID, so it must be a
	 * raw contact id, such as getRawId returns, and not an aggregate contact id. All inserts go in
	 * one applyBatch call; any exception is logged and returns false.
	 */
	@TargetApi(5)
	public boolean addNumbers(Context ctx, int pid, List<String> ids) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (String id : ids) {
			ContentProviderOperation op = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, pid)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, id).build();
			ops.add(op);
		}
		try {
			ctx.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(TAG, "Cannot create sys-contact.", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns the _ID of the first raw contact belonging to aggregate contact cid, or 0 when there
	 * is none.
	 */
	@TargetApi(5)
	public long getRawId(Context ctx, int cid) {
		Cursor c = ctx.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID },
				ContactsContract.RawContacts.CONTACT_ID + "=" + cid,
				null, null);
		long id = 0L;
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					id = DbUtils.getLong(c, ContactsContract.RawContacts._ID);
				}
			} finally {
				c.close();
			}
		}
		return id;
	}
	
	/**
	 * Returns the id parsed from the first batch result's URI, which is the new raw contact. To
	 * get the aggregate contact id, pass it to getContactId. The method returns 0 when the batch
	 * fails or yields no results.
	 */
	public long addContact(Context ctx, String firstName, String lastName,
			List<String> mobileNumbers) {
		long id = 0;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		// Back-reference index 0 fills RAW_CONTACT_ID with the id created by the first operation,
		// so the raw contact insert must stay first in ops.
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
						0)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						firstName)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						lastName).build());

		for (String number : mobileNumbers) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							number).build());
		}
		try {
			ContentProviderResult[] res = ctx.getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);
			if (res != null && res.length > 0) {
				id = DbUtils.getId(res[0].uri);
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot create sys-contact.", e);
		}
		return id;
	}
	
	/**
	 * Maps a raw contact id to its aggregate contact id. It returns -1 when no row matches or when
	 * any exception occurs, including a null cursor, which fails at moveToFirst and lands in the
	 * catch.
	 */
	public static long getContactId(Context ctx, long raw_contact_id) {
		Cursor cur = null;
		try {
		cur = ctx
				.getContentResolver()
				.query(ContactsContract.RawContacts.CONTENT_URI,
						new String[] { ContactsContract.RawContacts.CONTACT_ID },
						ContactsContract.RawContacts._ID + "=" + raw_contact_id,
						null, null);
		if(cur.moveToFirst()){
			return cur.getLong(cur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
		}
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cur != null) {
				cur.close();
			}
		}
		return -1L;
	}

	public static class NumberStatus {
		public static int Nothing = 0;
		public static int New = 1;
		public static int Update = 2;
	}

	/**
	 * Returns the same legacy Contacts.People and Contacts.Phones columns and URIs as the base
	 * defaults.
	 */
	private static class DonutContactDAO extends SysContactDAO {
		@Override
		public String getContactIdField() {
			return Contacts.People._ID;
		}

		@Override
		public String getContactNameField() {
			return Contacts.People.DISPLAY_NAME;
		}

		@Override
		public String getPhoneIdField() {
			return Contacts.Phones._ID;
		}

		@Override
		public String getPhonePersonIdField() {
			return Contacts.Phones.PERSON_ID;
		}

		@Override
		public String getPhoneNumberField() {
			return Contacts.Phones.NUMBER;
		}

		@Override
		public Uri getContactUri() {
			return Contacts.People.CONTENT_URI;
		}

		@Override
		public Uri getPhoneUri() {
			return Contacts.Phones.CONTENT_URI;
		}

		@Override
		public int getMobileType() {
			return Contacts.Phones.TYPE_MOBILE;
		}

		@Override
		public String getPhoneTypeField() {
			return Contacts.Phones.TYPE;
		}
	}

	/**
	 * Uses ContactsContract tables. The phone person-id column is CONTACT_ID, so personId values
	 * from getNumbersWhere line up with the ids that getPersons returns.
	 */
	private static class FroyoContactDAO extends SysContactDAO {
		@Override
		public String getContactIdField() {
			return ContactsContract.Contacts._ID;
		}

		@Override
		public String getContactNameField() {
			return ContactsContract.Contacts.DISPLAY_NAME;
		}

		@Override
		public String getPhoneIdField() {
			return ContactsContract.CommonDataKinds.Phone._ID;
		}

		@Override
		public String getPhonePersonIdField() {
			return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
		}

		@Override
		public String getPhoneNumberField() {
			return ContactsContract.CommonDataKinds.Phone.NUMBER;
		}

		@Override
		public Uri getContactUri() {
			return ContactsContract.Contacts.CONTENT_URI;
		}

		@Override
		public Uri getPhoneUri() {
			return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		}

		@Override
		public int getMobileType() {
			return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		}

		@Override
		public String getPhoneTypeField() {
			return ContactsContract.CommonDataKinds.Phone.TYPE;
		}
	}

}
