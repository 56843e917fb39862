/*
 * Logs the account into the XMPP server on a background thread and reports the outcome through
 * postLogin. An authorization refusal leads to a one-time token refresh. That refresh sends the
 * stored public key and account number to a web method. It then decrypts the returned token with
 * the stored private key, saves the result as the new key and logs in again. If the server reports
 * that the token does not exist, the saved number and database are wiped and the registration
 * screen opens.
 */
package com.privotra.thetachat.mgr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.db.DbUtils;
import com.privotra.thetachat.scr.RegisterSetup;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.CryptoUtils;

import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandler {

	public static final String TAG = LoginHandler.class.getSimpleName();

	private ServerService mService;
	private SharedPreferences mPrefs;
	
	public LoginHandler(ServerService ctx) {
		mService = ctx;
		mPrefs = Prefs.get(ctx);
	}

	/**
	 * Each call starts a new thread. Missing account fields only log and post nothing; a
	 * connection that succeeds before the service is inited also posts nothing.
	 */
	public void login() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Log.i(TAG, "mService.isInited(): " + mService.isInited());
					Log.i(TAG, "mService.isLoggedIn(): " + mService.isLoggedIn());
					Log.i(TAG, "mService.isReady(): " + mService.isReady());
					if(mService == null){
						Log.e(TAG + ":login()", "mService is null");
						return;
					}
					String accountUser = mService.getAccountUser();
					String key = mService.getKey();
					String accountNo = mService.getAccountNo();
					if(accountUser==null || key==null || accountNo==null){
						Log.e(TAG + ":login()", "cannot get userself info");
					}else{
						// A false result, without an exception, is reported as postLogin(false).
						boolean isConnected = mService.connect(mService.getAccountUser(), mService.getKey(), mService.getResource());
						if (mService != null && isConnected) {
							Log.i(TAG, "Login " + mService.getAccountUser() + " with number " + mService.getResource() + " successfully");
							Log.i(TAG, "mService.isInited(): " + mService.isInited());
							Log.i(TAG, "mService.isLoggedIn(): " + mService.isLoggedIn());
							Log.i(TAG, "mService.isReady(): " + mService.isReady());
							if(mService != null && mService.isInited()){
								Log.e(TAG, "mService.isInited True");
								if(mService != null){
									mService.postLogin(true);
								}
							}else{
								Log.e(TAG, "mService.isInited False");
							}
						} else {
							Log.e(TAG, "Login failed: Network is not UP");
							if(mService != null){
								mService.postLogin(false);
							}
						}
					}
				} catch (XMPPException e) {
					Log.e(TAG, "*login errrrorer (" + (attemps + 1) + ")*: " + e.getMessage());
					// Only an authorization failure leads to a token refresh (Smack 3.2.1 reports
					// a refused SASL login as "SASL authentication ... failed"); other errors count
					// as network or server down.
					if (e.getMessage().contains("not-authorized") || e.getMessage().startsWith("SASL authentication")) {
						queryInfoAndRelogin();
					} else {
						Log.e(TAG + ":XMPPException", "network or server down" + "\n");
						if(mService != null){
							mService.postLogin(false);
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Static, so it is shared by all instances; nothing shown resets it, so the token refresh runs
	 * at most once per process.
	 */
	private static int attemps = 0;
	
	/**
	 * Returns true for any authorization failure, even when the one-time refresh has already run
	 * and nothing new is started.
	 */
	public boolean loginFailed(Exception ex) {
		boolean recovery = false;
		if (ex.getMessage().contains("not-authorized") || ex.getMessage().startsWith("SASL authentication")) {
			queryInfoAndRelogin();
			recovery = true;
		}
		return recovery;
	}

	// requests a new token once and logs in again with the decrypted key
	private void queryInfoAndRelogin() {
		// After a refreshed login fails authorization again, this returns at once and posts no
		// result.
		if (attemps > 0) {
			return;
		}
		attemps++;
		String token = mPrefs.getString("pub_key", null);
		String url = RemoteMethods.get(RemoteMethods.LoginQuery, mService.getAccountNo(), token);


		Log.e(TAG, "Failed, trying to get new token");
		CallService cs = new CallService("requestLogin", new CallService.JsonCallback() {

			@Override
			public void handleData(String mCmd, JSONObject json) throws JSONException {
				// Three outcomes: unknown token resets the account, success retries with a new
				// key, and anything else posts a failure.
				String result = json.getString("result");

				if (result.equals("token:not-exist")) {
					Prefs.resetNumber(mService);
					DbUtils.cleanDB(mService);
					Intent i = new Intent(mService, RegisterSetup.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if(mService != null){
						mService.startActivity(i);
					}

				} else if (result.equals("success")) {
					String encWith64 = json.getString("token");
					String priKey = mPrefs.getString("pri_key", null);
					try {
						// The token comes base64-encoded and encrypted for this device's private
						// key; the decrypted value becomes the login key.
						String password = CryptoUtils.decrypt(priKey, encWith64);
						Log.i(TAG, "login twice with new key");
						Prefs.saveKey(mPrefs, password);
						if(mService != null){
							mService.setKey(password);
						}
						// Runs the whole login again on a new thread with the key just set.
						login();
					} catch (Exception e) {
						Log.e(TAG, "Login twice err", e);
						if(mService != null){
							mService.postLogin(false);
						}
					}
				} else {
					if(mService != null){
						mService.postLogin(false);
					}
				}
			}
		});
		cs.execute(url);
	}

}
