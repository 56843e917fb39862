/*
 * Keeps the app's local contact table in step with the device address book and with a server that
 * reports which phone numbers belong to chat users. Device contacts are read through SysContactDAO
 * and stored through ContactDAO. Their numbers are joined with commas into a RemoteMethods URL,
 * sent by CallService or CallServicePOST, and each JSON reply is handled in a callback. That
 * callback marks matching contacts and, when the context is a ServerService, subscribes to the
 * username plus Mode.JID_TAG and saves a nickname. Outcomes reach the UI only as
 * LocalBroadcastManager intents, and most failures carry an "err" extra.
 */
package com.privotra.thetachat.mgr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Person;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.SysContactDAO;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.service.CallServicePOST;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.packet.ContactInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager {
	public static final String TAG = ContactManager.class.getSimpleName();

	/**
	 * Holder pairing an action code (NEW, UPT_ONLY or UPLOAD) with a changed flag and a payload.
	 * It is a non-static inner class, so an instance needs an enclosing ContactManager.
	 */
	public class SyncedData
	{
		public static final int NEW = 1;
		public static final int UPT_ONLY = 2;
		public static final int UPLOAD = 3;
		public int action;
		public boolean changed;
		public Object data;
	}
	
	/**
	 * Static counters for the chunked upload below. Each call resets both to zero, and the
	 * callbacks compare them to decide when every chunk has succeeded.
	 */
	private static int totalRequests;
	private static int completedRequests;
	/**
	 * Sends the numbers as one or more requests, each carrying a comma-joined slice. resultAction
	 * is broadcast only when the success count reaches the number of requests. Each failing
	 * request broadcasts its own "contact_upload.done" with err and connect_err, so one call can
	 * produce several error broadcasts.
	 */
	public static void uploadContactsBySendRequest(final Context ctx, final String phoneNo
			, List<String> numbers, final String resultAction) throws Exception
	{
		List<String> listRequestURL = new ArrayList<String>();
		totalRequests=0;
		completedRequests=0;
		
		String plist = StrUtils.join(numbers, ",");
		Log.e(TAG,"plist.lenght: "+plist.length());
		// A joined list shorter than 1200 characters goes out as a single request in the else
		// branch.
		if(plist.length()>=1200){
			// split long number lists into several shorter requests
			StringBuilder txt = new StringBuilder();
			for (int i = 0; i < numbers.size(); i++) {
				txt.append(numbers.get(i)).append(",");
				// A chunk is flushed once it passes 1100 characters or the last number is reached.
				// Example: 11-digit numbers add 12 characters each with the comma. After 92
				// numbers the builder holds 1104 characters, so 92 numbers go out together, and a
				// chunk can pass 1100 by up to one number.
				if(txt.length()>1100 || i==numbers.size()-1)
				{
					// Drops the trailing comma so the slice has the same form as StrUtils.join
					// output.
					txt.setLength(txt.length() - ",".length());
					plist=txt.toString();
					String url = RemoteMethods.get(RemoteMethods.SendContactList, phoneNo, plist);
					listRequestURL.add(url);
					// Empties the builder so the next chunk starts fresh.
					txt.delete(0, txt.length());
				}
	        }
			// The total is fixed before any request starts, so no callback can compare against a
			// partial count.
			totalRequests=listRequestURL.size();
		}else{
			String url = RemoteMethods.get(RemoteMethods.SendContactList, phoneNo, plist);
			listRequestURL.add(url);
			totalRequests=1;
		}
		
		for (String url : listRequestURL) {
			CallService cs=new CallService("sendListNumbers", new CallService.JsonCallback() {
				@Override
				public void handleData(String mCmd, JSONObject json) throws JSONException {
					if(json!=null)
					{
						// JSONObject.get throws JSONException when "result" is absent, so such a
						// reply leaves handleData without any broadcast.
						String result = json.get("result").toString();							
						if(result.equals("success"))
						{
							// Only successful replies are counted, so a single failure keeps the
							// count below the total and resultAction is never sent.
							completedRequests++;
							if(completedRequests==totalRequests){
								if(resultAction!=null)
									LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(resultAction));
							}
						}else{
							LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.contact_upload.done")
											.putExtra("err",true).putExtra("connect_err", true));
						}			
					}else{
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.contact_upload.done")
										.putExtra("err",true).putExtra("connect_err", true));
					}
				}
			});
			cs.execute(url);
		}
	}
	
	/**
	 * Posts all numbers in one request. The reply's "list" must hold one username per number, at
	 * the same index, and an empty username means that number has no chat account. personNames may
	 * hold one name for every number, or one name per number.
	 */
	public static void uploadContacts(final Context ctx, final String phoneNo
									, final List<String> numbers, final String[] personNames, final String resultAction) throws Exception
	{
		final String accountName = phoneNo;
		CallServicePOST csPost=new CallServicePOST("sendContact", new CallServicePOST.JsonCallback() {
			@Override
			public void handleData(String mCmd, JSONObject json) throws JSONException {
				if(json!=null)
				{
					String result = json.get("result").toString();							
					if(result.equals("success"))
					{
						JSONArray userList = json.getJSONArray("list");
						// The local index is read once per reply, before any of this reply's
						// contacts are added.
						Map<String, Contact> contacts = ContactDAO.indexByPhoneNo(ctx);
						for (int i = 0; i < numbers.size(); i++) 
						{
							// If "list" is shorter than numbers, getString throws JSONException
							// partway through, and contacts already handled in this loop stay
							// stored.
							String username=userList.getString(i);
							String contactNo=numbers.get(i);
							String name="";
							// Example: personNames {"Ann"} names every number "Ann", while
							// {"Ann","Bo"} gives numbers 0 and 1 their own names.
							if(personNames.length==1) name=personNames[0];
							else name=personNames[i];						
							boolean ccping = StrUtils.isNotEmpty(username);
							Contact contact = contacts.get(contactNo);
							// An unknown number is stored even when it has no chat account. In
							// that case it keeps an empty username and is not subscribed.
							if(contact == null ) {
								contact = new Contact();
								contact.setCCPing(ccping);
								contact.setPhoneNo(contactNo);
								contact.setUsername(username);
								contact.setName(name);
								contact.setPriorityUserId(0);
								ContactDAO.addContact(ctx, accountName, contact);
								// The chat address is username plus Mode.JID_TAG. The nickname key
								// also appends "/" and the contact number, so one user reached
								// through two numbers gets two nickname entries.
								if(ccping && ctx instanceof ServerService){
									((ServerService) ctx).subscribe(username+Mode.JID_TAG);									
									((ServerService) ctx).setAndSaveNickName(username+Mode.JID_TAG + "/"+contactNo, contact.getName());
								}
							}else{
								if(ccping){
									// A known number is only touched when it turned out to be a
									// chat user. Its user id is cleared to "" and its priority set
									// to 0.
									ContactDAO.setCCPing(ctx, accountName, contactNo, username, "", 0);
									if(ctx instanceof ServerService){
										((ServerService) ctx).subscribe(username+Mode.JID_TAG);
										((ServerService) ctx).setAndSaveNickName(username+Mode.JID_TAG + "/"+contactNo, contact.getName());
									}
								}
							}
						}
						if(resultAction!=null){
							LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(resultAction));
						}	
					}else {
						// A connection failure reported by the server is retried through the
						// chunked upload path with the same numbers and resultAction.
						if(result.equals("Cannot Connect To Server")){
							try {
								uploadContactsBySendRequest(ctx, accountName, numbers,resultAction);
							} catch (Exception e) {
								LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.contact_upload.done")
									.putExtra("err",true).putExtra("connect_err", true));
							}
						}else{
							LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.contact_upload.done")
								.putExtra("err",true).putExtra("connect_err", true));
						}
					}
				}else{
					// A null reply broadcasts err without connect_err, unlike the server-reported
					// failures above.
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.contact_upload.done")
							.putExtra("err",true));
				}
			}
		});
		String plist = StrUtils.join(numbers, ",");
		String url  = RemoteMethods.get(RemoteMethods.SendContactList , phoneNo, plist);
		csPost.execute(url);
	}
	
	/**
	 * Re-sends local numbers not yet marked as chat users and marks those the server now
	 * recognises. Completion is reported as "turn_sync_on_done", with err on a failed reply.
	 */
	public static void turnAutoSyncOn(final Context ctx, final String phoneNo)
	{
		final String accountName = phoneNo;
		final List<String> numbers = ContactDAO.getPhoneNumberNotCCPing(ctx, phoneNo);
		// With nothing to check, the method returns without sending any broadcast.
		if(numbers.size() == 0) return;
		
        String plist = StrUtils.join(numbers, ",");
        String url  = RemoteMethods.get(RemoteMethods.SendContactList , accountName, plist);
        CallServicePOST cs=new CallServicePOST("turnSyncOn", new CallServicePOST.JsonCallback() {
			@Override
			public void handleData(String mCmd, JSONObject json) throws JSONException {	
				if(json!=null)
				{
					String result = json.get("result").toString();							
					if(result.equals("success"))
					{
						final JSONArray userList = json.getJSONArray("list");
						// The database writes and subscriptions run in an AsyncTask rather than
						// inside the reply callback.
						new AsyncTask<Object, Object, Boolean>(){
							
							@Override
							protected Boolean doInBackground(Object... params) {
								try{
									Map<String, Contact> contacts = ContactDAO.indexByPhoneNo(ctx);
									for (int i = 0; i < numbers.size(); i++) 
									{							
										String username=userList.getString(i);
										boolean ccping = StrUtils.isNotEmpty(username);
										// Every recognised number is marked even if it is missing
										// from the index. Subscribing and saving a nickname also
										// require a local contact, because the nickname comes from
										// its name.
										if(ccping){
											String contactNo=numbers.get(i);
											ContactDAO.setCCPing(ctx, accountName, contactNo, username, "", 0);
											Contact contact = contacts.get(contactNo);
											if(contact != null){
												if(ccping && ctx instanceof ServerService){
													Log.e(TAG+":turnAutoSyncOn", "call service subcribe user: "+ username+Mode.JID_TAG);
													((ServerService) ctx).subscribe(username+Mode.JID_TAG);
													Log.e(TAG+":turnAutoSyncOn", "call service setAndSaveNickName: "+ username+Mode.JID_TAG +"/"+contactNo);
													((ServerService) ctx).setAndSaveNickName(username+Mode.JID_TAG + "/"+contactNo, contact.getName());
												}
											}
										}
									}
									
									LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.turn_sync_on_done"));
								}catch(Exception e)
								{
									// An exception inside the task is only logged. The method
									// returns false, so no "turn_sync_on_done" broadcast is sent
									// for that run.
									Log.e(TAG+":turnAutoSyncOn","Error: "+e.getMessage(), e);
									return false;
								}
								return true;
							}								
						}.execute();						
					}else{						
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.turn_sync_on_done")
									.putExtra("err",true));
					}
				}else{
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.turn_sync_on_done")
								.putExtra("err",true));
				}
			}
		});
        cs.execute(url);
	}
	
	/**
	 * Fetches chat contacts newer than the marker pair rno/ru, where a null ru starts from "u0".
	 * After a successful merge it saves the reply's "n" and "u" through Prefs.rememberChatList,
	 * and the next call resumes from there.
	 */
	public static void getChatContacts(final Context ctx, final String phoneNo, long rno, String ru, final boolean sendResult)
	{
		final String accountName = phoneNo;
		if(ru==null) ru ="u0";
		final String url  = RemoteMethods.get(RemoteMethods.GetChatContact , phoneNo, rno, ru);
		CallService cs=new CallService("getChatList", new CallService.JsonCallback() {
			@Override
			public void handleData(String mCmd, final JSONObject json) throws JSONException {
				if(json!=null)
				{
					String result = json.getString("result");
					if(result.equals("success"))
					{
						Log.e(TAG+":getChatContacts", json.toString());
						new AsyncTask<Object, Object, Boolean>(){
							
							@Override
							protected Boolean doInBackground(Object... params) {
								try{
									JSONArray list = json.getJSONArray("list");
									JSONArray noccodeList = json.getJSONArray("noccodelist");
									// Two empty lists end the task early, before the marker is
									// saved and before any "contact_load" broadcast.
									if(list.length()==0 && noccodeList.length()==0)
										return true;
									Map<String, Contact> contacts = ContactDAO.indexByPhoneNo(ctx);
									if(list.length()>0){
										// entries of 4: number, username, priority, user id
										for (int i = 0; i < list.length(); i+=4) 
										{									
											String contactNo=list.getString(i);
											String username=list.getString(i+1);
											int priorityUserId = 0;
											// A missing or non-integer priority leaves
											// priorityUserId at 0.
											try{
												priorityUserId=list.getInt(i+2);
											}catch(Exception e){}
											
											String userId =list.getString(i+3);
											
											Contact contact = null;
											if(contacts!= null) contact = contacts.get(contactNo);
											if(contact == null ) {
												contact = new Contact();
												contact.setCCPing(true);
												contact.setPhoneNo(contactNo);
												contact.setUsername(username);
												contact.setUserId(userId);
												contact.setPriorityUserId(priorityUserId);
												contact.sysId = 0;
												ContactDAO.addContact(ctx, accountName, contact);
												// A non-empty user id is also written to every
												// stored row with this username.
												if(StrUtils.isNotEmpty(userId))
													ContactDAO.setUserIdByUserName(ctx, username, userId, null);
												if(ctx instanceof ServerService){
													((ServerService) ctx).subscribe(username+Mode.JID_TAG);
													((ServerService) ctx).setAndSaveNickName(username+Mode.JID_TAG + "/"+contactNo, contact.getName());
												}
											}else{
												// A known contact not yet marked is upgraded and
												// subscribed. One already marked only gets its user
												// id refreshed.
												if(!contact.isCCPing()){
													ContactDAO.setCCPing(ctx, accountName, contactNo, username, userId, priorityUserId);
													if(ctx instanceof ServerService){
														((ServerService) ctx).subscribe(username+Mode.JID_TAG);
														((ServerService) ctx).setAndSaveNickName(username+Mode.JID_TAG + "/"+contactNo, contact.getName());
													}
												}else{
													if(StrUtils.isNotEmpty(userId))
														ContactDAO.setUserIdByUserName(ctx, username, userId, null);
												}
											}
										}
									}
									// For each entry, a contact is added under the received number
									// only when neither number is stored. A stored original number
									// that is not yet marked is rewritten to the received number.
									// Nothing changes when the received number already exists. No
									// nickname is saved in this branch.
									if(noccodeList.length()>0){
										// entries of 5: received number, username, original number, priority, user id
										for (int i = 0; i < noccodeList.length(); i+=5) 
										{									
											String recNumber=noccodeList.getString(i);
											String recUsername=noccodeList.getString(i+1);
											String oriNumber =noccodeList.getString(i+2);
											int priorityUserId = 0;
											try{
												priorityUserId=noccodeList.getInt(i+3);
											}catch(Exception e){}
											
											String userId =noccodeList.getString(i+4);
											
											Contact contact = null;
											Contact reContact = null;
											if(contacts!= null) {
												contact = contacts.get(oriNumber);
												reContact = contacts.get(recNumber);
											}										
											if(contact == null ) {
												if(reContact == null){
													contact = new Contact();
													contact.setCCPing(true);
													contact.setPhoneNo(recNumber);
													contact.setUsername(recUsername);
													contact.setUserId(userId);
													contact.setPriorityUserId(priorityUserId);
													contact.sysId = 0;
													ContactDAO.addContact(ctx, accountName, contact);
													if(StrUtils.isNotEmpty(userId))
														ContactDAO.setUserIdByUserName(ctx, recUsername, userId, null);
													if(ctx instanceof ServerService){
														((ServerService) ctx).subscribe(recUsername+Mode.JID_TAG);
													}
												}
											}else{
												if(reContact == null){
													if(!contact.isCCPing()){
														ContactDAO.setCCPingWithNewPhone(ctx, accountName, oriNumber, recUsername, recNumber, userId, priorityUserId);
														if(ctx instanceof ServerService){
															((ServerService) ctx).subscribe(recUsername+Mode.JID_TAG);
														}
													}else{
														if(StrUtils.isNotEmpty(userId))
															ContactDAO.setUserIdByUserName(ctx, recUsername, userId, null);
													}
												}
											}
										}
									}
									
									// getLong and getString throw when "n" or "u" is missing. The
									// catch then returns false without saving the marker or
									// broadcasting.
									long newVal = json.getLong("n");
									String newUser = json.getString("u");
									SharedPreferences prefs = Prefs.get(ctx);
									Prefs.rememberChatList(prefs, newVal, newUser);
									if(sendResult) LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.contact_load"));
								}catch(Exception e){
									Log.e(TAG+":getChatContacts","Error: "+e.getMessage(), e);
									return false;
								}
								return true;
							}								
						}.execute();						
					}else if(result.equals("Cannot Connect To Server")){
						Log.e(TAG+":getChatContacts", result+ " / Connection to " + Mode.SERVER +" refused");
					}else{						
						if(sendResult)
						{
							// The error broadcast is sent from a new thread after about one
							// second. An interrupt during the sleep is ignored, and
							// Thread.interrupted clears the thread's flag.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
									    Thread.sleep(1000);
									} catch (InterruptedException e) {
									}
									LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.contact_load")
									.putExtra("err",true));
									Thread.interrupted();
								}
							}).start();	
						}
					}
				}else{
					// A null reply follows the same delayed error path as a failed result.
					Log.e(TAG, "JSON IS NULL when call url: "+url);
					if(sendResult)
					{
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
								    Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
								LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.contact_load")
								.putExtra("err",true));
								Thread.interrupted();
							}
						}).start();	
					}
				}
			}
		});
		// Any exception from execute is discarded, so the caller gets no signal that the request
		// never started.
		try {
			cs.execute(url);
		} catch (Exception e) {
			
		}	
	}

	
	/**
	 * Imports the whole device address book. It skips invalid numbers and the account's own
	 * number, and drops repeats with the same number and name. It returns false when nothing
	 * qualifies, or when upload is not allowed even though contacts were stored. It returns true
	 * only after the upload has started.
	 */
	public static boolean sys2Local(final Context ctx, final String phoneNo, final boolean allowSyncContact) throws Exception
	{
		HashMap<Integer, String> sysNames = SysContactDAO.getInstance().getPersons(ctx);
		List<SysContactDAO.SysNumber> sysNumbers = SysContactDAO.getInstance().getAllNumbers(ctx);
		HashMap<String, String> contactNames = new HashMap<String, String>();
		List<Contact> bulkedContacts = new ArrayList<Contact>();
		List<String> syncNumbers = new ArrayList<String>();
		ContactDAO.getInstance(ctx);		
		for (SysContactDAO.SysNumber item : sysNumbers) {
			// Each device number is handled in its own try, so one bad entry is skipped and the
			// rest continue.
			try {
				String number = StrUtils.trimNumber(item.number);
				if(StrUtils.validNumberLength(number) && !number.equals(phoneNo)){
					item.number = number;
					
					// The first person seen for a number supplies the name used in the upload, and
					// later people with that number do not replace it.
					String betterName = contactNames.get(number);
					if(betterName==null){
						contactNames.put(number, sysNames.get(item.personId));
					}
					
					Contact contact = new Contact();
					contact.sysId=item.id;
					contact.sysPid=item.personId;
					contact.personId=item.personId;
					contact.setName(sysNames.get(item.personId));
					contact.setPhoneNo(number);	
					contact.setPriorityUserId(0);
					boolean exist=false;
					for(Contact info : bulkedContacts){
						// Duplicates are found by a linear scan of the list built so far. Example:
						// one number under two people, A and B, yields two local rows and two
						// copies of the number in syncNumbers, and both are uploaded with A's
						// name.
						if(info.getPhoneNo().equals(contact.getPhoneNo()) && info.getName().equals(contact.getName())){
							exist=true;
							break;
						}
					}
					if(!exist){
						bulkedContacts.add(contact);
						syncNumbers.add(number);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(syncNumbers.isEmpty()) return false;
		
		// All contacts are stored in one bulk call before the server is asked about them.
		ContactDAO.addContacts(ctx, phoneNo, bulkedContacts);
		
		if(allowSyncContact) {
			String[] names = new String[syncNumbers.size()];
			for(int i=0; i< names.length; i++) names[i]=contactNames.get(syncNumbers.get(i));
			// The extra carries a string resource id, not the text itself.
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.loading_text_change").putExtra("loading_text", R.string.loading_sync_contact));		
			uploadContacts(ctx, phoneNo, syncNumbers, names, "ccping.contact_upload.done");
		}
		else 
			return false;
		
		return true;
	}
	
	/**
	 * Incremental pass run when the device contacts change. It refreshes names of stored people
	 * from the device, then adds and uploads only numbers with no local contact. Every path that
	 * does not throw returns true.
	 */
	public static boolean sys2LocalOnChanged(final Context ctx, final String phoneNo, final boolean allowSyncContact) throws Exception
	{
		HashMap<Integer, String> sysNames = SysContactDAO.getInstance().getPersons(ctx);
		List<SysContactDAO.SysNumber> sysNumbers = SysContactDAO.getInstance().getAllNumbers(ctx);
		Map<String, Contact> contactMap = ContactDAO.indexByPhoneNo(ctx);
		Map<Integer, Integer> sys2LocalPids = ContactDAO.getSys2LocalPersonIdsAsMap(ctx, phoneNo);
		
		List<String> syncNumbers = new ArrayList<String>();
		List<String> nameList = new ArrayList<String>();
		Log.d(TAG + ":sys2LocalOnChanged", "<<<< ADD-LINE >>>>>>> ");
		//uptContacts
		List<Person> localPersons = ContactDAO.getPersons(ctx, phoneNo, 0);
		boolean nameChanged = false;
		for(Person person : localPersons)
		{
			String newName = sysNames.get(person.sysId);
			// A person whose sysId no longer appears in sysNames gets null passed to updateName.
			if(!person.name.equals(newName)){
				ContactDAO.updateName(ctx, person.sysId, newName);
				nameChanged=true;
			}
		}
		for (SysContactDAO.SysNumber item : sysNumbers) 
		{
			String number = StrUtils.trimNumber(item.number);
			if(StrUtils.validNumberLength(number) && !number.equals(phoneNo)){
				String sysName = sysNames.get(item.personId);
				Contact findContact = contactMap.get(number);
				if(findContact==null){
					Log.d(TAG + ":sys2LocalOnChanged", "Prepare add contact:: >> "+number+ " / ("+sysName+")");				
					// contactMap is not updated in this loop, so the direct lookup catches numbers
					// stored earlier in the same pass. An example is a number listed twice on the
					// device.
					if(ContactDAO.getContactByPhoneNo(ctx, number) != null){
						Log.d(TAG + ":sys2LocalOnChanged", "Already Have contact: "+number+ " / ("+sysName+")");
						continue;
					}
					syncNumbers.add(number);
					Contact contact = new Contact();
					contact.sysId=item.id;
					contact.sysPid=item.personId;
					Integer personId =sys2LocalPids.get(item.personId);
					if(personId != null){
						contact.personId=personId;
					}
					contact.setName(sysName);
					contact.setPhoneNo(number);	
					contact.setPriorityUserId(0);
					ContactDAO.addContact(ctx, phoneNo, contact);
					sys2LocalPids.put(item.personId, contact.personId);
					nameList.add(sysName);
				}
			}
		}
		// This broadcast covers name-only changes. When numbers were added, the upload's
		// resultAction sends "contact_load" instead, and none is sent if upload is off or the
		// device is offline.
		if(syncNumbers.isEmpty() && nameChanged){
			Log.d(TAG + ":6", "Send Broadcast Contact_Load");
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.contact_load"));
		}
		
		if(allowSyncContact) {
			if(!syncNumbers.isEmpty()){
				if(Utilities.isConnectingToInternet(ctx)){
					Log.e(TAG+":sys2LocalOnChanged", "upload contact");
					uploadContacts(ctx, phoneNo, syncNumbers, nameList.toArray(new String[0]), "ccping.contact_load");
				}else{
					Log.e(TAG+":sys2LocalOnChanged", "no connection found! Don't upload");
				}
			}
		}
		
		return true;
	}

	/**
	 * Stored numbers are trimmed before comparing, while the candidate number is compared exactly
	 * as given.
	 */
	private static boolean sysExists(List<String> numberList, String number) {
		for(String item : numberList){
			item = StrUtils.trimNumber(item);
			if(item.equals(number)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns, untrimmed, the numbers from oriList that the device does not already list.
	 */
	private static List<String> sysFilter(List<ContactInfo.Item> oriList, List<String> existingList){
		List<String> filterList = new ArrayList<String>();
		for(ContactInfo.Item item : oriList){
			if(!sysExists(existingList, item.number)){
				filterList.add(item.number);
			}
		}
		return filterList;
	}

	/**
	 * Adds numbers, and their user ids, to an existing local person. When sync is on and the
	 * person is linked to a device contact, only numbers the device lacks are written to that raw
	 * contact. It returns false if the person is missing or anything throws. It returns true once
	 * the upload has started, and the outcome arrives as "add_contact:done".
	 */
	public static boolean addToExisting(final ServerService service, int personId, List<ContactInfo.Item> addingList) {
		try{
			SharedPreferences prefs = Prefs.get(service);
			boolean allowSync = prefs.getBoolean("sync", false);
			String phoneNo = prefs.getString("number", null);
			Person person = ContactDAO.getPerson(service, personId);
			if(person != null){
				//add to system contact
				if(allowSync && person.sysId != 0){
					List<String> sysList = SysContactDAO.getNumberStringsByPersonId(service, person.sysId);
					List<String> filterList = sysFilter(addingList, sysList);
					int sysPid=(int) SysContactDAO.getInstance().getRawId(service, person.sysId);
					SysContactDAO.getInstance().addNumbers(service, sysPid, filterList);
				}
				
				List<String> numbers = new ArrayList<String>();
				List<String> userIds = new ArrayList<String>();
				for(ContactInfo.Item item : addingList){
					numbers.add(item.number);
					userIds.add(item.userid);
				}
				// The person's sysId goes in as sysPid and its local id as personId, so the new
				// rows attach to this person.
				addSyncContacts(service, phoneNo, person.name, numbers, userIds, person.sysId, person.id);
				return true;
			}
		}catch(Exception e){
			Log.e(TAG, "err ", e);
			return false;
		}		
		
		
		return false;
	}
	
	public static boolean addContact(ServerService mServerService, String firstName, String lastName, List<String> numberList) {
		boolean result=false;
		SharedPreferences prefs = Prefs.get(mServerService);
		String phoneNo = mServerService.getAccountNo();
		boolean allowSync = prefs.getBoolean("sync", false);
		//add to phone contact
		int sysPid=0;
		if(allowSync){
			// The new raw contact's id is turned into its contact id, the id the person keeps. No id
			// means the system insert failed. The method then broadcasts an error and stores nothing
			// locally.
			sysPid = (int) SysContactDAO.getContactId(mServerService, SysContactDAO.getInstance().addContact(mServerService, firstName, lastName, numberList));
			if(sysPid <= 0){
				LocalBroadcastManager.getInstance(mServerService).sendBroadcast(new Intent("ccping.add_contact:done").putExtra("err",true));
				return result;
			}
		}
		// Example: "" and "Lee" give "Lee", "Ann" and "Lee" give "Ann Lee", and "Ann" and "" give
		// "Ann " with a trailing space.
		String fullName = firstName + (StrUtils.isEmpty(firstName)? lastName : (" " + lastName));
		// With sync off, sysPid stays 0 and the contact is linked to no device entry. The true
		// result only means the upload was sent.
		addSyncContacts(mServerService, phoneNo, fullName, numberList, null, sysPid, 0);
		return true;
	}
	
	/**
	 * Writes only to the device address book. A returned id of 0 counts as failure, and either way
	 * the outcome is broadcast as "add_contact:done".
	 */
	public static boolean addToAddressBook(ServerService mServerService, String firstName, String lastName, List<String> numberList) {
		boolean result=true;
		int sysPid = (int) SysContactDAO.getInstance().addContact(mServerService, firstName, lastName, numberList);
		if(sysPid==0){
			LocalBroadcastManager.getInstance(mServerService).sendBroadcast(new Intent("ccping.add_contact:done").putExtra("err",true));
			result=false;
		}else{
			LocalBroadcastManager.getInstance(mServerService).sendBroadcast(new Intent("ccping.add_contact:done"));			
		}
		return result;		
	}
	
	/**
	 * Stores and uploads the contact without touching the device address book, so sysPid and
	 * personId are both 0.
	 */
	public static boolean addToContactDB(ServerService mServerService, String firstName, String lastName, List<String> numberList) {
		String fullName = firstName + (StrUtils.isEmpty(firstName)? lastName : (" " + lastName));
		addSyncContacts(mServerService, mServerService.getAccountNo(), fullName, numberList, null, 0, 0);
		return true;
	}
	
	/**
	 * Posts the numbers and stores each one locally from the reply. Rows are stored under the
	 * account from Prefs.getNumber, while phoneNo only goes into the URL.
	 */
	public static void addSyncContacts(final ServerService ctx, final String phoneNo, final String fullName
			, final List<String> numbers, final List<String> userIds, final int sysPid, final int personId) 
	{
		final String accountName = Prefs.getNumber(ctx);
		CallServicePOST csPost=new CallServicePOST("sendContact", new CallServicePOST.JsonCallback() {
			@Override
			public void handleData(String mCmd, JSONObject json) throws JSONException {
				if(json!=null)
				{
					String result = json.get("result").toString();							
					if(result.equals("success"))
					{
						JSONArray userList = json.getJSONArray("list");
						Contact contact = null;
						for (int i = 0; i < numbers.size(); i++) 
						{
							String username=userList.getString(i);
							String contactNo=numbers.get(i);
							String name = fullName;						
							boolean ccping = StrUtils.isNotEmpty(username);
							// One Contact object is created with personId and sysPid and then
							// reused. Each pass overwrites its number, username and name before
							// addContact, so all rows share those two ids.
							if(contact == null ) {
								contact = new Contact();
								contact.personId = personId;
								contact.sysPid = sysPid;
							}
							contact.setCCPing(ccping);
							contact.setPhoneNo(contactNo);
							contact.setUsername(username);
							contact.setName(name);
							// userIds, when given, must line up with numbers by index. A non-empty
							// id sets the priority to 1, an empty one to 0.
							if(userIds != null && !userIds.isEmpty()) {
								contact.setUserId(userIds.get(i));
								contact.setPriorityUserId(StrUtils.isNotEmpty(userIds.get(i)) ? 1 : 0);
							}
								
							ContactDAO.addContact(ctx, accountName, contact);
							
							if(ccping && ctx instanceof ServerService){
								((ServerService) ctx).subscribe(username+Mode.JID_TAG);
								((ServerService) ctx).setAndSaveNickName(username+Mode.JID_TAG + "/"+contactNo, contact.getName());
							}
						}						
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.add_contact:done"));
					}else{
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.add_contact:done").putExtra("err",true));
					}
				}else{
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ccping.add_contact:done").putExtra("err",true));
				}
			}
		});
		String plist = StrUtils.join(numbers, ",");
		String url  = RemoteMethods.get(RemoteMethods.SendContactList , phoneNo, plist);
		csPost.execute(url);
	}
	
	/**
	 * Reads a map value as an int and gives 0 when the key is absent. A value that is not an
	 * Integer throws ClassCastException.
	 */
	private static int getInt (Map map, Object key)
	{
		Integer i = (Integer) map.get(key);
		return i==null ? 0 : i.intValue();
	}
}
