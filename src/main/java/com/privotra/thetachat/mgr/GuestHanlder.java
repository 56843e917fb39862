package com.privotra.thetachat.mgr;

import android.os.AsyncTask;
import android.util.Log;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.GuestDAO;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.StrUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Looks up the user ids of guests that have none yet, broadcasts the results
// and removes guests that already exist as contacts

public class GuestHanlder extends XmppHandler {

	private static String TAG = GuestHanlder.class.getSimpleName();

	private CallService cs;

	public GuestHanlder(ServerService service) {
		super(service);
	}
	
	@Override
	protected boolean setup() {
		reconnect();
		return true;
	}
	
	@Override
	public void reconnect() {
		checkInfoGuestList();
	}
	
	public void checkInfoGuestList() {
		if(!mService.isInternetActive()){
			return;
		}
		// Only one lookup runs at a time; a call while the request is running is ignored.
		if(cs == null || cs.getStatus() != AsyncTask.Status.RUNNING){
			final List<String> usernames = GuestDAO.getAllUsernameNoUserId(mService);
			// Nothing to look up when every guest already has a user id.
			if(usernames.size() == 0){
				Log.e(TAG + ":getInfoGuestWUN", "no Guests !!");
				return;
			}
			// All usernames go in one request as a comma-separated list.
			final String plist = StrUtils.join(usernames, ",");
			String url = RemoteMethods.get(RemoteMethods.GetListUserIDByListUserName, plist);
			cs = new CallService("getInfoGuestWUN", new CallService.JsonCallback() {
				@Override
				public void handleData(String mCmd, final JSONObject json) throws JSONException {
					if (json != null) {
						Log.d(TAG + ":getInfoGuestWUN", json.toString());
						String result = json.get("result").toString();
						if(result.equals("success")){
							// Database writes and broadcasts run off the callback thread.
							new AsyncTask<Object, Object, Boolean>() {
								@Override
								protected Boolean doInBackground(Object... params) {
									try {
										JSONArray userList = json.getJSONArray("list");
										for(int i=0;i<userList.length();i++){
											// Each entry is a pair of username and user id.
											JSONArray temp = userList.getJSONArray(i);
											String username = temp.getString(0);
											String userId = temp.getString(1);
											GuestDAO.updateUserIdByUserName(mService, username, userId);
											mService.broadcastUpdateGuestName(username, userId);
											// What stays in usernames afterwards is the set the
											// server did not return.
											usernames.remove(username);
										}
										// guests not found on the server
										for(String s : usernames){
											mService.broadcastUpdateGuestName(s, null);
										}
										checkGuestExist();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									return null;
								}
							}.execute();
						}
						// A failed lookup is not retried from this callback, which runs on the main
						// thread; the next check (login, reconnect, the chat list) asks again.
					}
				}
			});
			cs.execute(url);
		}
	}
	
	// removes guests that already exist as contacts
	private void checkGuestExist(){
		// Runs after user ids are filled in so the checks see the newest guest list.
		List<String> list = GuestDAO.getAllUsername(mService);
		for(String s : list){
			Contact contact = ContactDAO.getContactByUsername(mService, s);
			if(contact!=null){
				GuestDAO.removeGuestByUsername(mService, s);
			}
		}
	}

}
