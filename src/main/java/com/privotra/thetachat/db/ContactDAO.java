/*
 * Reads and writes the contact and person tables of the app's content provider, scoped to one
 * account through the acc_no column in most queries. Inserts create a person row when a contact
 * has none, then store the contact with that person's local id. The bulk import inserts
 * deduplicated persons first and reads back a system-to-local person id map before bulk-inserting
 * contacts. Read methods turn cursor rows into Contact and Person beans, merge duplicate rows into
 * maps keyed by phone, username or id, or build comma-joined per-person counters. The overloads
 * that take no Context use a static ContentResolver that getInstance must set first.
 */
package com.privotra.thetachat.db;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Person;
import com.privotra.thetachat.util.StrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suppresses the lint hint to replace the HashMap<Integer, ...> maps built below with SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class ContactDAO {
	public static final String TAG = ContactDAO.class.getSimpleName();

	/**
	 * Shared resolver used only by the overloads without a Context parameter. It stays null until
	 * getInstance runs, so those overloads must not be called before it.
	 */
	private static ContentResolver mContentResolver;
	

	/**
	 * Passes a null account, so the new person row gets no acc_no and the contact row stores
	 * acc_no as null.
	 */
	public static void addContact(Context ctx, Contact cc) {
		addContact(ctx,null, cc);
	}
	
	
	/**
	 * Creates the owning person row when personId is 0, using the contact's sysPid and name. It
	 * then inserts the contact and writes the new row ids back into the bean, so the caller's
	 * Contact holds both personId and id afterwards.
	 */
	public static void addContact(Context ctx, String accName, Contact cc) {
		
		boolean addP = (cc.personId == 0);
		
		if (addP) {
			Person p = new Person();
			p.sysId = cc.sysPid;
			p.name = cc.getName();
			
			addPerson(ctx, p, accName);
			
			// The person must be inserted first because the contact row stores this local id in
			// the pid column.
			cc.personId = p.id;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("number", cc.getPhoneNo());
		cv.put("nick", cc.nickName);
		cv.put("sys_id", cc.sysId);
		cv.put("sys_pid", cc.sysPid);
		cv.put("pid", cc.personId);
		cv.put("name", cc.getName());
		cv.put("username", cc.getUsername());
		cv.put("user_id", cc.getUserId());
		cv.put("priority_user_id", cc.getPriorityUserId());
		cv.put("is_ccping", DbUtils.asInt(cc.isCCPing()));
		cv.put("acc_no", accName);

		Uri uri = ctx.getContentResolver().insert(DbProvider.ContactColumns.CONTENT_URI, cv);
		// The provider returns the new row's URI, and parseId reads its trailing numeric segment,
		// which is then narrowed to int.
		cc.id = (int) ContentUris.parseId(uri);
	}

	
	
	
	/**
	 * Rewrites only number, username, is_ccping and name for the row whose _id equals cc.id, and
	 * leaves other columns alone. Returns true when at least one row changed, and false when no
	 * row has that id.
	 */
	public static boolean updateContact(Context ctx, Contact cc) {
		
		ContentValues cv = new ContentValues();
		cv.put("number", cc.getPhoneNo());
		cv.put("username", cc.getUsername());
		cv.put("is_ccping", DbUtils.asInt(cc.isCCPing()));
		cv.put("name", cc.getName());
		
		String selSQL = "_id=" + cc.id;
		
		int num = ctx.getContentResolver().update(DbProvider.ContactColumns.CONTENT_URI, cv, selSQL, null);
		return (num > 0);

	}

	/**
	 * Must run before addContact(String, Contact), addBulkedPersons, addBulkedContacts or
	 * addContacts, since those read mContentResolver.
	 */
	public static void getInstance(Context mContext) {
		mContentResolver = mContext.getContentResolver();
	}
	
	
	/**
	 * Works like the Context overload but through the shared resolver. acc_no is added only for a
	 * non-null account, so a null account leaves that column to the table's default.
	 */
	private static void addPerson(Person p, String accountName) {
		ContentValues cv = new ContentValues();
		cv.put("name", p.name);
		cv.put("sys_id", p.sysId);
		
		if(accountName != null){
			cv.put("acc_no", accountName);
		}

		Uri uri = mContentResolver.insert(DbProvider.PersonColumns.CONTENT_URI, cv);
		p.id = (int) ContentUris.parseId(uri);
	}


	/**
	 * Same flow as addContact(Context, String, Contact) but through the shared resolver. This
	 * overload writes fewer columns: it omits sys_id, user_id and priority_user_id.
	 */
	public static void addContact(String accountName, Contact cc) {
		
		boolean addP = (cc.personId == 0);
		
		if (addP) {
			Person p = new Person();
			p.sysId = cc.sysPid;
			p.name = cc.getName();
			
			addPerson( p, accountName);
			
			cc.personId = p.id;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("number", cc.getPhoneNo());
		cv.put("nick", cc.nickName);
		cv.put("sys_pid", cc.sysPid);
		cv.put("pid", cc.personId);
		cv.put("name", cc.getName());
		cv.put("username", cc.getUsername());
		cv.put("is_ccping", DbUtils.asInt(cc.isCCPing()));
		cv.put("acc_no", accountName);

		Uri uri = mContentResolver.insert(DbProvider.ContactColumns.CONTENT_URI, cv);
		cc.id = (int) ContentUris.parseId(uri);
		
	}
	
	
	/**
	 * Bulk import in a fixed order: unique persons, then a read of the account's person ids, then
	 * the contacts. The contact pass looks up each pid in that map, so persons must already be
	 * stored when the map is read. Example: contacts with sysPid 7, 7 and 9 yield two persons,
	 * named after the first contact of each sysPid.
	 */
	public static void addContacts(Context ctx, String accountName, List<Contact> list) {
		
		List<Person> addedPersons = new ArrayList<Person>();
		List<Integer> addedPids = new ArrayList<Integer>();

		for (Contact cc : list) {
			
			// contains boxes the int sysPid and scans the list, so the first contact seen for a
			// system person decides that person's name.
			if (!addedPids.contains(cc.sysPid)) {
				Person p = new Person();
				p.sysId = cc.sysPid;
				p.name = cc.getName();
				
				addedPids.add(cc.sysPid);
				addedPersons.add(p);
			}
		}
		
		addBulkedPersons(accountName, addedPersons);
		
		// Read back after the bulk insert, because bulkInsert gives no row ids and the local ids
		// are only known from a new query.
		HashMap<Integer, Integer> sys2LocalPids = getSys2LocalPersonIdsAsMap(ctx, accountName);
		
		addBulkedContacts(accountName, sys2LocalPids, list);

	}

	


	/**
	 * Sets each contact's personId from the map before building its row, so the beans passed in
	 * are changed in place. The map needs an entry for every sysPid in the list. An empty list
	 * skips the provider call entirely.
	 */
	public static void addBulkedContacts(String accountName, HashMap<Integer, Integer> sys2LocalPids, List<Contact> bulkedContacts) {
		
		if (!bulkedContacts.isEmpty()) {
			
			ContentValues[] vv = new ContentValues[bulkedContacts.size()];

			for (int i = 0; i < vv.length; i++) {
				Contact cc = bulkedContacts.get(i);
				
				cc.personId = sys2LocalPids.get(cc.sysPid);
				
				ContentValues cv = new ContentValues();
				cv.put("number", cc.getPhoneNo());
				cv.put("nick", cc.nickName);
				cv.put("sys_id", cc.sysId);
				cv.put("sys_pid", cc.sysPid);
				cv.put("pid", cc.personId);
				cv.put("name", cc.getName());
				cv.put("username", cc.getUsername());
				cv.put("is_ccping", DbUtils.asInt(cc.isCCPing()));
				cv.put("priority_user_id", cc.getPriorityUserId());
				cv.put("acc_no", accountName);

				vv[i] = cv;
			}

			mContentResolver.bulkInsert(DbProvider.ContactColumns.CONTENT_URI, vv);
		}
	}
	
	
	/**
	 * Builds one ContentValues per person and sends them in a single bulkInsert. The Person beans
	 * get no ids back, so callers that need them must query, as addContacts does.
	 */
	public static void addBulkedPersons(String accountName, List<Person> bulkedPersons) {
		
		if (!bulkedPersons.isEmpty()) {
			ContentValues [] vv = new ContentValues[bulkedPersons.size()];

			for (int i = 0; i < vv.length; i++) {
				Person p = bulkedPersons.get(i);
				
				ContentValues cv = new ContentValues();
				cv.put("name", p.name);
				cv.put("sys_id", p.sysId);
				if(accountName != null){
					cv.put("acc_no", accountName);
				}
				vv[i] = cv;

			}
			mContentResolver.bulkInsert(DbProvider.PersonColumns.CONTENT_URI, vv);
		}
	}

	/**
	 * Matches rows by number and by acc_no, which here comes from the userName argument. Every
	 * matching row gets the nick, and no result is returned.
	 */
	public static void setNickName(Context context, String userName, String number, String nick) {
		
		String selSQL = "number" + "=?" + " AND "
				+ "acc_no" + "=?";
		
		ContentValues cv = new ContentValues();
		cv.put("nick", nick);

		context.getContentResolver().update(DbProvider.ContactColumns.CONTENT_URI, cv, selSQL,
				new String[] { number, userName });
	}
	
	
	/**
	 * Marks matching contacts as app users and sets their username. user_id is written only when
	 * non-empty and priority_user_id only when positive, so existing values survive otherwise.
	 * Matches on number plus account (userName), and returns true if any row changed.
	 */
	public static boolean setCCPing(Context context, String userName, 
			String number, String uName, String userId, int priorityUserId) {
		
		ContentValues cv = new ContentValues();
		cv.put("is_ccping", true);
		cv.put("username", uName);
		
		if(StrUtils.isNotEmpty(userId)){
			cv.put("user_id", userId);
		}
		if(priorityUserId > 0){
			cv.put("priority_user_id", priorityUserId);
		}
		
		String selSQL = "number" + "=?" + " AND "
				+ "acc_no" + "=?";
		
		int num = context.getContentResolver().update(DbProvider.ContactColumns.CONTENT_URI, cv, selSQL,
				new String[] {number , userName});
		return (num > 0);
	}


	/**
	 * Matches on number alone with no account filter, so rows for that phone in every account are
	 * changed. The optional user_id and priority_user_id follow the same non-empty and positive
	 * rules as setCCPing.
	 */
	public static boolean updatePhoneAndSetCCPing(Context context, String phone, String userName,
			String uName, String userId, int priorityUserId) {
		
		ContentValues cv = new ContentValues();
		cv.put("username", uName);
		cv.put("number", userName);
		cv.put("is_ccping", true);
		
		if(StrUtils.isNotEmpty(userId)){
			cv.put("user_id", userId);
		}
		if(priorityUserId > 0){
			cv.put("priority_user_id", priorityUserId);
		}
		
		String selSQL = "number" + "=?" ;
		
		int num = context.getContentResolver().update(DbProvider.ContactColumns.CONTENT_URI, cv, selSQL,
				new String[] {phone});
		
		return (num > 0);
	}
	
	
	/**
	 * Selects by the username column and writes is_ccping, username and user_id. priority_user_id
	 * is written only when the string is non-empty.
	 */
	public static boolean setUserIdByUserName(Context context, String userName, 
			String userId, String priorityUserID) {
		
		ContentValues cv = new ContentValues();
		cv.put("is_ccping", true);
		cv.put("username", userName);
		cv.put("user_id", userId);
		if(StrUtils.isNotEmpty(priorityUserID)){
			cv.put("priority_user_id", priorityUserID);
		}
		
		String selSQL = "username" + "=?" ;
		
		int num = context.getContentResolver().update(DbProvider.ContactColumns.CONTENT_URI, cv, selSQL,
				new String[] {userName});
		return (num > 0);
	}
	
	
	/**
	 * Unlike setCCPing, this writes user_id and priority_user_id unconditionally, so a null id or
	 * a zero priority overwrites stored values. Match is on the old number plus account
	 * (userName).
	 */
	public static boolean setCCPingWithNewPhone(Context context, 
			String userName, String number, String uName, 
			String newNumber, String newUserId, int newPriorityUserId) {
		
		ContentValues cv = new ContentValues();
		cv.put("is_ccping", true);
		cv.put("username", uName);
		cv.put("number", newNumber);
		cv.put("user_id", newUserId);
		cv.put("priority_user_id", newPriorityUserId);
		
		
		String selSQL =  "number" + "=?" + " AND "
				+ "acc_no" + "=?";
		
		int num = context.getContentResolver().update(DbProvider.ContactColumns.CONTENT_URI, cv, selSQL,
				new String[] {number,userName});
		return (num > 0);
	}

	


	/**
	 * Deletes only the contact row; the person row it points to through pid is left in place.
	 */
	public static void deleteByContactId(Context ctx, int contactId) {
		
		String selSQL = "_id" + "=?";
		ctx.getContentResolver().delete(DbProvider.ContactColumns.CONTENT_URI, selSQL, new String[] {String.valueOf(contactId)});
	}
	

	/**
	 * The Context-based counterpart of the shared-resolver addPerson. It writes the new row id
	 * into p.id so the caller can link contacts to it.
	 */
	private static void addPerson(Context ctx, Person p, String userName) {
		ContentValues cv = new ContentValues();
		cv.put("name", p.name);
		cv.put("sys_id", p.sysId);
		
		if(userName != null){
			cv.put("acc_no", userName);
		}

		Uri uri = ctx.getContentResolver().insert(DbProvider.PersonColumns.CONTENT_URI, cv);
		p.id = (int) ContentUris.parseId(uri);
	}
	
	
	/**
	 * Projects only _id, since the method needs only to know whether a row exists. It returns true
	 * if the account has at least one contact with that exact number string.
	 */
	public static boolean exists(Context ctx, String accountName, String phone) {
		String selSQL = "number" + "=?" + " AND "
				+ "acc_no" + "=?";
		
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				new String[] { "_id" }, selSQL, new String[] { phone, accountName }, null);
		
		try {
			return (cr != null && cr.moveToFirst());
		} finally {
			if (cr != null)
				cr.close();
		}
	}
	
	
	/**
	 * Null yields false before any query. The match is on username across all accounts, with no
	 * acc_no filter.
	 */
	public static boolean existUsername(Context ctx, String cname) {
		
		String selSQL = null;
		
		if(cname == null){
			return false;
		}
		
		selSQL = "username" + "=?";

		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI, null, selSQL,
				new String[] { cname }, null);
		
		try {
			return (cr != null && cr.moveToFirst());
		} finally {
			if (cr != null)
				cr.close();
		}
	}
	
	
	/**
	 * Scans the account's rows for this username and returns the first non-empty name. Failing
	 * that, it returns the first non-empty nick, or null. Example: rows (name "", nick "Bo") then
	 * (name "Ann") return "Ann"; with only the first row it returns "Bo".
	 */
	public static String getNameByUsername(Context ctx, String accountName, String username) {

		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI, 
				new String[] { "name", "nick", "number" }, 
				"acc_no" + "=?" + " AND "
				+ "username" + "=?", new String[] { accountName, username }, null);

		try {
			String name = null;
			String finalNick = null;
			
			if (cr != null && cr.moveToFirst()){
				do {
					name = DbUtils.getString(cr, "name");
					String nick = DbUtils.getString(cr, "nick");
					
					if (!StrUtils.isEmpty(name)) {
						return name;
					}else if (finalNick == null && !StrUtils.isEmpty(nick)) {
						finalNick = nick;
					}
					
				} while (cr.moveToNext());
			}
			
			return finalNick;
		} finally {
			if (cr != null)
				cr.close();
		}
	}
	
	
	/**
	 * Returns the first non-empty number. If every row's number is empty, the loop ends holding
	 * the last row's value, so the result can be an empty string rather than null; with no rows it
	 * is null.
	 */
	public static String getPhoneNumberByUsername(Context ctx, String accountName, String username) {

		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI, 
				new String[] { "number" },
				"acc_no" + "=?" + " AND "
				+ "username" + "=?", new String[] { accountName, username }, null);

		try {
			String number = null;
			
			if (cr != null && cr.moveToFirst()){
				do {
					number = DbUtils.getString(cr, "number");
					
					if (!StrUtils.isEmpty(number)) {
						break;
					}
					
				} while (cr.moveToNext());
			}
			
			return number;
		} finally {
			if (cr != null)
				cr.close();
		}
	}
	
	
	/**
	 * Groups the account's numbers by system person id, in cursor order and with duplicates kept.
	 * Rows whose sys_pid reads as 0 are skipped.
	 */
	public static Map<Integer, List<String>> groupNumbersBySysPid(Context ctx, String userName) {
		
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				new String[] { "number", "sys_pid" }, 
				"acc_no" + "=?", new String[] { userName }, null);
		
		Map<Integer, List<String>> map = new HashMap<Integer, List<String>>();

		try {
			if (cr != null && cr.moveToFirst()) {
				do {

					int sysPid = DbUtils.getInt(cr, "sys_pid");
					
					if(sysPid == 0){
						// Inside a do-while, continue jumps to the moveToNext condition, so the
						// skipped row still advances the cursor.
						continue;
					}else{
						List<String> numberList = map.get(sysPid);

						if (numberList == null) {
							numberList = new ArrayList<String>();
							map.put(sysPid, numberList);
						}
						
						String mNumber = DbUtils.getString(cr, "number");
						numberList.add(mNumber);
					}
					
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			// Any exception during the scan is printed and swallowed, so the caller gets whatever
			// groups were built before it.
			e.printStackTrace();
		}finally {
			if (cr != null)
				cr.close();
		}
		return map;
	}
	
	
	/**
	 * Builds one Counter per local person id from the account's contact rows. The list fields are
	 * comma-joined strings whose positions line up across numberList, userList, userIdList and
	 * priorityUserIdList. Example: rows for pid 5 (111, alice, 0) and (222, no user, 7) give
	 * phoneCount 2, ccpingCount 1, numberList "111,222", userList "alice,", priorityUserIdList
	 * "0,7".
	 */
	public static Map<Integer, Person.Counter> getPersonCounters(Context ctx, String accountName) {
		
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				new String[] {"username", "number", "pid",
						"nick", "user_id", "priority_user_id" }, 
				"acc_no" + "=?", new String[] { accountName }, null);

		Map<Integer, Person.Counter> map = new HashMap<Integer, Person.Counter>();

		try {
			if (cr != null && cr.moveToFirst()) {
				do {

					int pid = DbUtils.getInt(cr, "pid");
					
					String userName = DbUtils.getString(cr, "username");
					String nick = DbUtils.getString(cr, "nick");
					String number = DbUtils.getString(cr, "number");
					String userId = DbUtils.getString(cr, "user_id");
					int priorityUserId = DbUtils.getInt(cr, "priority_user_id");
					
					// App-user status here comes from a non-empty username, not from the is_ccping
					// column.
					boolean ccping = StrUtils.isNotEmpty(userName);
					boolean user = StrUtils.isNotEmpty(userId);
					
					Person.Counter pc = map.get(pid);

					if (pc == null) {
						pc = new Person.Counter();
						
						pc.numberList = number;
						pc.phoneCount = 1;
						
						pc.userList = ccping ? userName : "";
						pc.userIdList = user ? userId : "";
						// Concatenation with an empty string turns the int into its decimal text,
						// so a missing priority shows as "0" and keeps the list aligned.
						pc.priorityUserIdList = priorityUserId + "";
						
						if (ccping) {
							pc.ccpingCount = 1;
						}
						
						map.put(pid, pc);
					} else {

						pc.phoneCount++;
						pc.numberList = pc.numberList + "," + number;
						// An empty slot is still appended for a non-user row, which keeps each
						// list's entry count equal to phoneCount.
						pc.userList = pc.userList + "," + (ccping ? userName : "");
						pc.userIdList = pc.userIdList + "," + (user ? userId : "");
						pc.priorityUserIdList = pc.priorityUserIdList + "," + priorityUserId;

						if (ccping) {
							pc.ccpingCount++;
						}
					}

					// secondName and thirdName keep the first non-empty nick and the first
					// non-empty user id seen for the person; later rows never replace them.
					if ((pc.secondName == null) && StrUtils.isNotEmpty(nick)) {
						pc.secondName = nick;
					}
					if ((pc.thirdName == null) && user) {
						pc.thirdName = userId;
					}

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}
		return map;
	}
	
	
	/**
	 * Single-person version of the map builder; returns null when the person has no contacts.
	 */
	public static Person.Counter getPersonCounters(Context ctx, int personId) {
		
		// The integer id is concatenated into the selection instead of passed as an argument, and
		// the rows are not limited to one account.
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				new String[] { "username", "number", 
						"nick", "user_id", "priority_user_id" }, 
				"pid" + "=" + personId, null, null);

		Person.Counter pc = null;
		
		try {
			if (cr != null && cr.moveToFirst()) {
				do {

					String userName = DbUtils.getString(cr, "username");
					String nick = DbUtils.getString(cr, "nick");
					String number = DbUtils.getString(cr, "number");
					String userId = DbUtils.getString(cr, "user_id");
					int priorityUserId = DbUtils.getInt(cr, "priority_user_id");
					
					boolean ccping = StrUtils.isNotEmpty(userName);
					boolean user = StrUtils.isNotEmpty(userId);
					
					if (pc == null) {
						
						pc = new Person.Counter();
						
						pc.numberList = number;
						pc.phoneCount = 1;
						// userList starts empty and is replaced only for an app user, which gives
						// the same first entry as the map version.
						pc.userList = "";

						if (ccping) {
							pc.ccpingCount = 1;
							pc.userList = userName;
						}
						
						pc.userIdList = user ? userId : "";
						pc.priorityUserIdList = priorityUserId + "";
					} else {
						
						pc.phoneCount++;
						pc.numberList = pc.numberList + "," + number;
						pc.userList = pc.userList + "," + (ccping ? userName : "");
						pc.userIdList = pc.userIdList + "," + (user ? userId : "");
						pc.priorityUserIdList = pc.priorityUserIdList + "," + priorityUserId;
						
						
						if (ccping) {
							pc.ccpingCount++;
						}
					}

					if (pc.secondName == null && StrUtils.isNotEmpty(nick)) {
						pc.secondName = nick;
					}
					if (pc.thirdName == null && user) {
						pc.thirdName = userId;
					}

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}
		return pc;
	}
	
	
	/**
	 * Merges the account's rows by number. The first row for a number fixes username, phone and
	 * ccping, and each later row fills sysId, sysPid, name or nick only while that field is still
	 * empty.
	 */
	public static Map<String, Contact> getAllContactByPhoneNo(Context ctx, String accountName) {

		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				new String[] { "username", "number",
						"name", "nick", "is_ccping", 
						"sys_id", "sys_pid" }, "acc_no" + "=?", new String[] { accountName }, null);

		Map<String, Contact> map = new HashMap<String, Contact>();

		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					
					String userName = DbUtils.getString(cr, "username");
					
					String phoneNo = DbUtils.getString(cr, "number");
					String name = DbUtils.getString(cr, "name");
					String nick = DbUtils.getString(cr, "nick");

					boolean ccping = DbUtils.isTrue(cr, "is_ccping");
					
					// sys_id and sys_pid are read as strings here, while readContact reads them as
					// ints.
					String sysId = DbUtils.getString(cr, "sys_id");
					String sysPid = DbUtils.getString(cr, "sys_pid");
					

					Contact c = map.get(phoneNo);
					
					if (c == null) {
						c = new Contact();
						c.setUsername(userName);
						c.setPhoneNo(phoneNo);
						c.setCCPing(ccping);
						
						map.put(phoneNo, c);
					}
					
					if (StrUtils.isEmpty(c.getSysId())){
						c.setSysId(sysId);
					}
					
					if (StrUtils.isEmpty(c.getSysPid())){
						c.setSysPid(sysPid);
					}
					
					if (StrUtils.isEmpty(c.getName())){
						c.setName(name);
					}
					
					if (StrUtils.isEmpty(c.nickName))
						c.nickName = nick;


				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}
		return map;
	}
	
	
	/**
	 * Indexes contacts of every account by number, and returns null for a null context. The first
	 * row for a number sets the username, ccping and ids. Later rows fill an empty name or nick,
	 * and replace user id and priority together once a row has a non-empty user id.
	 */
	public static Map<String, Contact> indexByPhoneNo(Context ctx) {
		if (ctx == null)
			return null;

		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				new String[] { "username", "number", 
						"name", "nick", 
						"user_id", "priority_user_id", "is_ccping" },
				null, null, null);
		
		Map<String, Contact> map = new HashMap<String, Contact>();

		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					
					String userName = DbUtils.getString(cr, "username");
					
					String phone = DbUtils.getString(cr, "number");
					String name = DbUtils.getString(cr, "name");
					String nick = DbUtils.getString(cr, "nick");
					
					boolean ccping = DbUtils.isTrue(cr, "is_ccping");
					
					String userId = DbUtils.getString(cr, "user_id");
					int priorityUserId = DbUtils.getInt(cr, "priority_user_id");
					
					
					Contact c = map.get(phone);
					
					if (c == null) {
						c = new Contact();
						c.setUsername(userName);
						c.setPhoneNo(phone);
						c.setCCPing(ccping);
						
						c.setUserId(userId);
						c.setPriorityUserId(priorityUserId);
						
						map.put(phone, c);
					}

					// The double negative means "name is empty", so the first non-empty name wins.
					if (!StrUtils.isNotEmpty(c.getName())){
						c.setName(name);
					}
					if (!StrUtils.isNotEmpty(c.nickName)){
						c.nickName = nick;
					}
					// User id and priority move together, so the priority always comes from the
					// same row as the id it is paired with.
					if (!StrUtils.isNotEmpty(c.getUserId()) && StrUtils.isNotEmpty(userId)){
						c.setUserId(userId);
						c.setPriorityUserId(priorityUserId);
					}
					
				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}
		return map;
	}
	
	/**
	 * Same merging rules as indexByPhoneNo but keyed by username across all accounts. Rows with a
	 * null username share the HashMap's null key.
	 */
	public static Map<String, Contact> indexByUsername(Context ctx) {

		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				new String[] { "username", "number", 
						"name", "nick", 
						"user_id", "priority_user_id", "is_ccping" },
				null, null, null);
		
		Map<String, Contact> map = new HashMap<String, Contact>();

		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					
					String userName = DbUtils.getString(cr, "username");
					
					String phone = DbUtils.getString(cr, "number");
					String name = DbUtils.getString(cr, "name");
					String nick = DbUtils.getString(cr, "nick");
										
					boolean ccping = DbUtils.isTrue(cr, "is_ccping");
					
					String userId = DbUtils.getString(cr, "user_id");
					int priorityUserId = DbUtils.getInt(cr, "priority_user_id");
					
					
					Contact c = map.get(userName);
					
					if (c == null) {
						c = new Contact();
						c.setUsername(userName);
						c.setPhoneNo(phone);
						c.setCCPing(ccping);
						
						c.setUserId(userId);
						c.setPriorityUserId(priorityUserId);
						
						map.put(userName, c);
					}
					if (!StrUtils.isNotEmpty(c.getName())){
						c.setName(name);
					}
					if (!StrUtils.isNotEmpty(c.nickName)){
						c.nickName = nick;
					}
					if (!StrUtils.isNotEmpty(c.getUserId()) && StrUtils.isNotEmpty(userId)){
						c.setUserId(userId);
						c.setPriorityUserId(priorityUserId);
					}
					
				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}
		return map;
	}

	/**
	 * Builds the selection and its argument list through DbUtils with is_ccping and 1, and returns
	 * contacts keyed by their _id as a decimal string.
	 */
	public static Map<String, Contact> indexByContactId(Context ctx) {

		StringBuilder sb = new StringBuilder(128);
		List<String> paramList = new ArrayList<String>();

		DbUtils.setIntParam(sb, paramList, "is_ccping", 1);
		
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				new String[] { "_id", "username", "number", 
						"name", "nick", "user_id", "priority_user_id", "is_ccping" },
						sb.toString(), paramList.toArray(new String[0]), null);
		
		Map<String, Contact> map = new HashMap<String, Contact>();

		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					
					int id = DbUtils.getInt(cr, "_id");
					
					String userName = DbUtils.getString(cr, "username");
					
					String phone = DbUtils.getString(cr, "number");
					String name = DbUtils.getString(cr, "name");
					String nick = DbUtils.getString(cr, "nick");
					
					boolean ccping = DbUtils.isTrue(cr, "is_ccping");
					
					String userId = DbUtils.getString(cr, "user_id");
					
					int priorityUserId = DbUtils.getInt(cr, "priority_user_id");
					
					
					
					Contact c = map.get(userName);
					
					if (c == null) {
						c = new Contact();
						c.id = id;
						c.setUsername(userName);
						c.setPhoneNo(phone);
						c.setCCPing(ccping);
						
						c.setUserId(userId);
						c.setPriorityUserId(priorityUserId);
						
						map.put(String.valueOf(id), c);
					}
					if (!StrUtils.isNotEmpty(c.getName())){
						c.setName(name);
					}
					if (!StrUtils.isNotEmpty(c.nickName)){
						c.nickName = nick;
					}
					if (!StrUtils.isNotEmpty(c.getUserId()) && StrUtils.isNotEmpty(userId)){
						c.setUserId(userId);
						c.setPriorityUserId(priorityUserId);
					}
					
				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}
		return map;
	}
	
	
	/**
	 * userType is used as the acc_no value. Only ccping equal to 1 adds the is_ccping filter; any
	 * other value adds none. With a null userType and ccping other than 1, no filter is added and
	 * the selection string is empty.
	 */
	public static List<Contact> getContacts(Context ctx, String userType, int ccping) {
		
		StringBuilder sb = new StringBuilder(128);
		List<String> paramList = new ArrayList<String>();
		

		if (userType != null) {

			DbUtils.setParam(sb, paramList, "acc_no", userType);
			
			if(ccping == 1){
				DbUtils.andIntParam(sb, paramList, "is_ccping", ccping);
			}
		}else{
			if(ccping == 1){
				DbUtils.setIntParam(sb, paramList, "is_ccping", ccping);
			}
		}
		
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI, 
				null, sb.toString(), paramList.toArray(new String[0]), null);
		
		List<Contact> list = new ArrayList<Contact>();
		try {
			if (cr != null && cr.moveToFirst()) {
				do {

					// Every column is projected (null projection), so readContact can fill all
					// fields.
					Contact cc = readContact(cr);
					list.add(cc);

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		return list;
	}
	
	/**
	 * Returns the account's numbers for rows whose is_ccping is 0, in first-seen order.
	 * List.contains drops repeats, which is a linear scan per row.
	 */
	public static List<String> getPhoneNumberNotCCPing(Context ctx, String accountName) {

		String selSQL = "is_ccping" + "=0 AND "
				+ "acc_no" + "=?";
				
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI, 
				new String[] {"number"}, selSQL, new String[] {accountName}, null);
		
		List<String> list = new ArrayList<String>();
		try {
			if (cr != null && cr.moveToFirst()) {
				do {

					String number = DbUtils.getString(cr, "number");
					if(!list.contains(number))
						list.add(number);

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		return list;
	}
	
	/**
	 * Same pattern as getPhoneNumberNotCCPing but collects distinct usernames of rows with
	 * is_ccping 1.
	 */
	public static List<String> getUsers(Context ctx, String accountName) {

		String selSQL = "is_ccping" + "=1 AND "
				+ "acc_no" + "=?";

		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				new String[] { "username" }, selSQL, new String[] { accountName }, null);

		List<String> list = new ArrayList<String>();
		try {
			if (cr != null && cr.moveToFirst()) {
				do {

					String user = DbUtils.getString(cr, "username");
					if (!list.contains(user))
						list.add(user);

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		return list;
	}
	
	
	/**
	 * Loads the counter map first and attaches each person's counter by local id, so a person
	 * without contacts gets a null counter. type 1 keeps only persons for which isCCPing is true;
	 * any other type keeps all of the account's persons.
	 */
	public static List<Person> getPersons(Context ctx, String accountName, int type) {
		
		Map<Integer, Person.Counter> cmap = getPersonCounters(ctx, accountName);
		
		String selSQL = "acc_no" + "=?";
		
		Cursor cr = ctx.getContentResolver().query(DbProvider.PersonColumns.CONTENT_URI, null, selSQL, new String[] { accountName }, null);
		
		List<Person> list = new ArrayList<Person>();
		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					
					Person p = readPerson(cr);
					p.counter = cmap.get(p.id);
					
					p.finalName();
					
					if (p.isCCPing() || type != 1)
						list.add(p);

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		return list;
	}
	
	/**
	 * Returns the first matching row immediately, so the loop never advances; null when no person
	 * has that id.
	 */
	public static Person getPerson(Context ctx, int personId) {
		String selSQL = "_id" + "=?";
		Cursor cr = ctx.getContentResolver().query(DbProvider.PersonColumns.CONTENT_URI, null, selSQL, new String[] {String.valueOf(personId)}, null);
		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					return readPerson(cr);
					 
				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		return null;
	}
	
	/**
	 * Reads only _id, name and sys_id; the counter and other fields stay at their defaults.
	 */
	private static Person readPerson(Cursor cr) {
		
		Person p = new Person();
		p.id = DbUtils.getInt(cr, "_id");
		p.name = DbUtils.getString(cr, "name");
		p.sysId = DbUtils.getInt(cr, "sys_id");
		
		return p;
	}
	
	/**
	 * Searches every account. It returns the first row with a non-empty name; otherwise it falls
	 * back as the comment at the return describes. With no rows it returns null.
	 */
	public static Contact getContactByPhoneNo(Context ctx, String phoneNo) {
		if(phoneNo == null){
			return null;
		}
		
		String selSQL = "number" + "=?";
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				null, selSQL, new String[] { phoneNo }, null);

		Contact result = null;
		Contact secondR = null;
		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					result = readContact(cr);
 					if (StrUtils.isNotEmpty(result.getName())) 
 						return result;
 					else if (StrUtils.isNotEmpty(result.nickName)) {
 						if (secondR == null) {
 							secondR = result;
 						}
					}

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		// first row with a nick, otherwise the last row read
		return (secondR != null) ? secondR : result;
	}
	
	
	/**
	 * Same name-then-nick-then-last-row choice as getContactByPhoneNo, matched on the sys_id
	 * column across all accounts.
	 */
	public static Contact getContactBySysId(Context ctx, String sysId) {
		if (sysId == null) {
			return null;
		}
		
		String selSQL = "sys_id" + "=?";
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				null, selSQL, new String[] { sysId }, null);

		Contact result = null;
		Contact secondR = null;
		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					result = readContact(cr);
 					if (StrUtils.isNotEmpty(result.getName())) 
 						return result;
 					else if (StrUtils.isNotEmpty(result.nickName)) {
 						if (secondR == null) {
 							secondR = result;
 						}
					}

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		return (secondR != null) ? secondR : result;
	}
	
	/**
	 * Same selection rule, matched on user_id; a null id returns null without querying.
	 */
	public static Contact getContactByUserId(Context ctx, String userId) {
		if(userId == null){
			return null;
		}
		
		String selSQL = "user_id" + "=?";
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				null, selSQL, new String[] { userId }, null);

		Contact result = null;
		Contact secondR = null;
		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					result = readContact(cr);
 					if (StrUtils.isNotEmpty(result.getName())) 
 						return result;
 					else if (StrUtils.isNotEmpty(result.nickName)) {
 						if (secondR == null) {
 							secondR = result;
 						}
					}

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		return (secondR != null) ? secondR : result;
	}
	
	
	/**
	 * Account-scoped version of the phone lookup: both arguments must be non-null, and the same
	 * name, nick and last-row preference applies.
	 */
	public static Contact getContactByPhoneNo(Context ctx, String accountName, String phoneNo) {
		if(phoneNo == null || accountName == null){
			return null;
		}

		String selSQL = "number" + "=?" + " AND "
				+ "acc_no" + "=?";
		
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				null, selSQL, new String[] { phoneNo,  accountName}, null);

		Contact result = null;
		Contact secondR = null;
		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					result = readContact(cr);
 					if (StrUtils.isNotEmpty(result.getName())) 
 						return result;
 					else if (StrUtils.isNotEmpty(result.nickName)) {
 						if (secondR == null) {
 							secondR = result;
 						}
					}

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		return (secondR != null) ? secondR : result;
	}
	
	
	/**
	 * Same preference order keyed on username across all accounts.
	 */
	public static Contact getContactByUsername(Context ctx, String cname) {
		if(cname == null){
			return null;
		}

		String selSQL = "username" + "=?" ;
		
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				null, selSQL, new String[] { cname }, null);

		Contact result = null;
		Contact secondR = null;
		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					result = readContact(cr);
 					if (StrUtils.isNotEmpty(result.getName())) 
 						return result;
 					else if (StrUtils.isNotEmpty(result.nickName)) {
 						if (secondR == null) {
 							secondR = result;
 						}
					}

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		return (secondR != null) ? secondR : result;
	}
	
	/**
	 * The id is concatenated into the selection, and the first row is returned at once; null when
	 * none matches.
	 */
	public static Contact getContact(Context ctx, int contactId) {
		
		String selSQL = "_id" + "=" + contactId;
		
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				null, selSQL, null, null);

		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					return readContact(cr);

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		return null;
	}
	
	
	/**
	 * Passes 0, so no is_ccping filter is added.
	 */
	public static List<Contact> getContactsByPesonId(Context ctx, int personId) {
		return getContactsByPesonId(ctx, personId, 0);
	}
	
	
	/**
	 * Filters by pid and, only when ccping is 1, also by is_ccping through DbUtils.andParam.
	 */
	public static List<Contact> getContactsByPesonId(Context ctx, int personId, int ccping) {
		
		StringBuilder sb = new StringBuilder(128);
		List<String> paramList = new ArrayList<String>();
		
		DbUtils.setParam(sb, paramList, "pid", personId);
		
		if (ccping == 1){
			DbUtils.andParam(sb, paramList, "is_ccping", 1);
		}
		
		Cursor cr = ctx.getContentResolver().query(DbProvider.ContactColumns.CONTENT_URI,
				null, sb.toString(), paramList.toArray(new String[0]), null);
		
		List<Contact> list = new ArrayList<Contact>();
		try {
			if (cr != null && cr.moveToFirst()) {
				do {
					Contact cc = readContact(cr);
					list.add(cc);

				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}

		return list;
	}

	/**
	 * Delegates with 0, so the account's contacts are returned regardless of is_ccping.
	 */
	public static List<Contact> getAllContacts(Context ctx, String userName) {
		return getContacts(ctx, userName, 0);
	}
	
	
	/**
	 * Delegates with 1, which adds the is_ccping filter.
	 */
	public static List<Contact> getAllccPingContacts(Context ctx, String userName) {
		return getContacts(ctx, userName, 1);
	}
	
	/**
	 * Maps system person id to local person id for one account. If two person rows share a sys_id,
	 * the row read later overwrites the earlier one.
	 */
	public static HashMap<Integer, Integer> getSys2LocalPersonIdsAsMap(Context ctx, String accountName) {
		
		Cursor cr = ctx.getContentResolver().query(DbProvider.PersonColumns.CONTENT_URI,
				new String[] { "_id", "sys_id" }, "acc_no" + "=?", new String[] {accountName}, null);
		
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		
		try {
			if (cr != null && cr.moveToFirst()) {
				do {

					int localPid = DbUtils.getInt(cr, "_id");
					int sysPid = DbUtils.getInt(cr, "sys_id");

					map.put(sysPid, localPid);
				} while (cr.moveToNext());
			}
		} finally {
			if (cr != null)
				cr.close();
		}
		return map;
	}
	
	/**
	 * Copies every stored contact column into a new bean; is_ccping is read through
	 * DbUtils.isTrue, and sys ids are read as ints.
	 */
	private static Contact readContact(Cursor cr) {
		Contact cc = new Contact();
		cc.id = DbUtils.getInt(cr, "_id");
		cc.personId = DbUtils.getInt(cr, "pid");
		cc.setPhoneNo(DbUtils.getString(cr, "number"));
		cc.setName(DbUtils.getString(cr, "name"));
		cc.setUsername(DbUtils.getString(cr, "username"));
		cc.setCCPing(DbUtils.isTrue(cr, "is_ccping"));
		
		cc.setUserId(DbUtils.getString(cr, "user_id"));
		int priorityUserId = DbUtils.getInt(cr, "priority_user_id");
		cc.setPriorityUserId(priorityUserId);
		
		cc.sysId = DbUtils.getInt(cr, "sys_id");
		cc.sysPid = DbUtils.getInt(cr, "sys_pid");
		
		cc.nickName = DbUtils.getString(cr, "nick");

		return cc;
	}

	/**
	 * Renames the person rows with that sys_id and the contact rows with that sys_pid, with no
	 * account filter, so every account's copies change. The two updates are separate calls, so a
	 * failure between them leaves the names unequal.
	 */
	public static void updateName(Context ctx, int sysPid, String newName) {
		
		ContentValues cv = new ContentValues();
		cv.put("name", newName);
		ctx.getContentResolver().update( DbProvider.PersonColumns.CONTENT_URI, cv, "sys_id" + "=" + sysPid, null);
		
		ContentValues cv2 = new ContentValues();
		cv2.put("name", newName);
		ctx.getContentResolver().update(DbProvider.ContactColumns.CONTENT_URI, cv2, "sys_pid" + "=" + sysPid, null);
		
	}
}
