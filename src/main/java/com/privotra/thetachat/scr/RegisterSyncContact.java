/*
 * Finishes signing in on this screen. It optionally records an invitation code, syncs the phone's
 * contacts, then logs in with the stored key pair and opens RegisterWelcome. A click on submit
 * goes through syncContact(), then either updateInviteCode (new users) or syncContact(boolean).
 * The contact sync runs in the background, and the login request is started when it fails or when
 * the "ccping.contact_upload.done" broadcast reports success. Every server reply comes back
 * through handleData, keyed by the command string given to CallService. The fields token, userId,
 * invCode, allowSync and mProgressDialog are shared state between these steps, so their order
 * matters.
 */
package com.privotra.thetachat.scr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.db.DbUtils;
import com.privotra.thetachat.mgr.ContactManager;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSyncContact extends Activity implements View.OnClickListener, CallService.JsonCallback {
	private static final String TAG = RegisterSyncContact.class.getSimpleName();

	protected Button btnSubmit;
	protected EditText etUserId, etInvitationCode, etFName, etLName;
	protected CheckBox cbSyncContact;
	protected SharedPreferences mPrefs;
	protected ProgressDialog mProgressDialog;
	/**
	 * Read from the "login" intent extra in onCreate; true hides the user id, invitation code and
	 * name fields and skips the invitation-code request.
	 */
	protected Boolean alreadyRegistered;
	/**
	 * Stays null until syncContact() runs, which happens on every submit before any request that
	 * reads it.
	 */
	protected Boolean allowSync;
	protected List<Contact> contacts;

	/**
	 * token holds the URL-encoded public key, and curPass comes from the "curPass" extra; curPass
	 * is only sent as a SHA-1 hash.
	 */
	private String token, gcmRegId, url, userId, phoneNo, curPass, mUsername;

	LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * The only message code that mHandler acts on.
	 */
	private static final int CREATE_KEY = 0;
	private String invCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_sync);

		mPrefs = Prefs.get(this);
		token = mPrefs.getString("pub_key", null);
		userId = mPrefs.getString("user_id", null);

		// Key creation runs on a background task, so token can still be null when url is built
		// just below; requestLogin rebuilds url from token for that reason.
		if (token == null){
			mHandler.sendEmptyMessage(CREATE_KEY);
		}

		mUsername = mPrefs.getString("user", null);
		gcmRegId = mPrefs.getString("gcm_id", null);
		phoneNo = mPrefs.getString("number", null);
		url = RemoteMethods.get(RemoteMethods.LoginQuery, phoneNo, token);

		TextView tvUserId = ((TextView)findViewById(R.id.tv_userId));
		TextView tvInvitationCode = ((TextView)findViewById(R.id.tv_invitation_code));
		TextView tvFName = ((TextView)findViewById(R.id.tv_fName));
		TextView tvLName = ((TextView)findViewById(R.id.tv_lName));
		etUserId = ((EditText)findViewById(R.id.et_userId));
		if(StrUtils.isNotEmpty(userId)){
			etUserId.setText(userId.trim());
		}
		etInvitationCode = ((EditText)findViewById(R.id.et_invitation_code));
		etFName = ((EditText)findViewById(R.id.et_fName));
		etLName = ((EditText)findViewById(R.id.et_lName));
		cbSyncContact = (CheckBox)findViewById(R.id.settings_syzn);
		btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(this);
		findViewById(R.id.btn_help1).setOnClickListener(this);

		alreadyRegistered = getIntent().getBooleanExtra("login", false);
		curPass = getIntent().getStringExtra("curPass");
		// The same visibility value is applied to every sign-up field and label, so a logged-in
		// user sees only the sync checkbox and submit button.
		int isVisible = alreadyRegistered ? View.GONE : View.VISIBLE;
		tvUserId.setVisibility(isVisible);
		tvInvitationCode.setVisibility(isVisible);
		tvFName.setVisibility(isVisible);
		tvLName.setVisibility(isVisible);
		etUserId.setVisibility(isVisible);
		etInvitationCode.setVisibility(isVisible);
		etFName.setVisibility(isVisible);
		etLName.setVisibility(isVisible);
		findViewById(R.id.btn_help1).setVisibility(isVisible);

		// Register broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("ccping.contact_upload.done");
		filter.addAction("ccping.loading_text_change");
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.btn_help1:
			UIUtils.alert(this, R.string.note_for_invitation_code);
			break;
		case R.id.btn_submit:
			// Reset on each submit so a code from an earlier attempt is never resent once
			// alreadyRegistered is true.
			invCode = null;

			mProgressDialog = ProgressDialog.show(this, null,getString(R.string.loading));

			if(!alreadyRegistered){
				invCode = etInvitationCode.getText().toString().trim();
				userId = etUserId.getText().toString().trim();

				String fName = etFName.getText().toString().trim();
				String lName = etLName.getText().toString().trim();
				// The name is saved before any network call, so it is kept even if the later
				// requests fail.
				Prefs.saveName(mPrefs, fName, lName);
			}
			
			DbUtils.cleanDB(getApplication());

			syncContact();
			break;
		default:
		}
	}

	/**
	 * When the box is unchecked the user is asked once. "Yes" ticks the box and syncs, while "No"
	 * continues with allowSync false. Both paths then take the same route: registered users sync
	 * directly, and new users send the invitation code first, whose success in handleData triggers
	 * the sync.
	 */
	private void syncContact(){
		allowSync = cbSyncContact.isChecked();
		if(allowSync){
			if(alreadyRegistered){
				syncContact(allowSync);
			} else{
				updateInviteCode(invCode);
			}
		} else {
			UIUtils.alert(this, R.string.do_you_want_to_sync_contact, false, R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					cbSyncContact.setChecked(true);
					allowSync = true;
					
					if(alreadyRegistered){
						syncContact(allowSync);
					} else{
						updateInviteCode(invCode);
					}
				}
			}, R.string.no, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(!Utilities.ensureNetworkInternet(RegisterSyncContact.this, true)){
						if (mProgressDialog != null && mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
						}
						btnSubmit.setEnabled(true);
						return;
					}

					if(alreadyRegistered){
						syncContact(allowSync);
					} else{
						updateInviteCode(invCode);
					}
				}
			});
		}
	}

	/**
	 * Returns after starting the task. A true result does nothing here, and login then waits for
	 * the upload-done broadcast in mBroadcastReceiver; a false result goes straight to login.
	 */
	private void syncContact(final boolean allowSync) {
		if(!Utilities.ensureNetworkInternet(this, true)){
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			btnSubmit.setEnabled(true);
			return;
		}

		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... args) {
				Boolean result;
				try {
					// Any exception counts as false, so a failed sync still moves on to login
					// instead of leaving the progress dialog up.
					result = ContactManager.sys2Local(RegisterSyncContact.this, phoneNo, allowSync);
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result.equals(false)) {
					requestLogin();
				}
			}
		}.execute();
	}

	/**
	 * Reuses the current progress dialog when it is showing and only changes its text; a new
	 * dialog is created only when the old one exists but was dismissed.
	 */
	private void requestLogin() {
		if(!Utilities.ensureNetworkInternet(this, true)){
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			btnSubmit.setEnabled(true);
			return;
		}

		if (mProgressDialog != null && !mProgressDialog.isShowing()) {	
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading_login));
		}
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(getString(R.string.loading_login));
		}

		// Built again here because token may have been filled in by the key task after onCreate.
		url = RemoteMethods.get(RemoteMethods.LoginQuery, phoneNo, token);
		CallService cs = new CallService("requestLogin", this);
		cs.execute(new String[] { url });
	}

	@Override
	public void handleData(String mCmd, JSONObject json) throws JSONException {
		if(mCmd.equals("changeDeviceWithPass")){
			// On any result other than success the user is sent back to RegisterWelcome with the
			// back stack above it cleared.
			if(json.get("result").toString().equals("success")){
				requestLogin();
			}
			else{
				if (mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				Intent i = new Intent(this, RegisterWelcome.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		}

		else if(mCmd.equals("requestLogin")){
			String result = json.get("result").toString();
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}

			try {
				// Both token codes show a dialog that cannot be cancelled, which resets the saved
				// number and restarts registration.
				if(result.equals("token:invalid")
						|| result.equals("token:not-exist")){
					tokenWrongDialog();
				} else if (result.equals("success")) {
					Prefs.saveSync(mPrefs, allowSync);

					Log.e(TAG + ":requestLogin", result);

					mUsername = json.getString("username");
					String userId = json.getString("userid");

					String encWith64 = json.getString("token");
					String priKey = mPrefs.getString("pri_key", null);
					// The server's token is decrypted with the private key saved together with
					// pub_key, and the result is stored as "key" with "ready" set to true.
					String key = CryptoUtils.decrypt(priKey, encWith64);
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean("ready", true);
					editor.putString("key", key);
					
					// user_id and have_invite_code are only overwritten when the server returns a
					// non-empty userid, so an empty reply keeps the earlier values.
					if(StrUtils.isNotEmpty(userId)){
						editor.putString("user_id", userId);
						editor.putBoolean("have_invite_code", json.getString("hasinvitecode").equals("1"));
					}
					
					editor.commit();

					Intent i = new Intent(this, RegisterWelcome.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(i);
					finish();
				} else if (result.equals("Cannot Connect To Server")) {
					UIUtils.alert(this, R.string.connect_server_fail);
				} else if(result.equals("Method Not Allow")){
					UIUtils.alert(this, R.string.connect_server_fail_405);
				} else if(result.equals("token:wrong")){
					// A wrong token starts the change-device request with the hashed password; if
					// that succeeds, handleData calls requestLogin again.
					requestChangeDeviceWithPass();
				}else {
					UIUtils.alert(this, result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(mCmd.equals("updateInviteCode")){
			String result = json.getString("result");
			if(result.equals("success")){
				SharedPreferences.Editor editor = mPrefs.edit();
				// True only when a non-empty code was sent, since an empty code is also accepted
				// by the same request.
				editor.putBoolean("have_invite_code", StrUtils.isNotEmpty(invCode));
				editor.commit();
				// After the code is accepted, the flow continues with the contact sync, using the
				// choice made in syncContact().
				syncContact(allowSync);
			}else{
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (result.equals("Cannot Connect To Server")) {
					UIUtils.alert(this, R.string.connect_server_fail);
				} else if(result.equals("Method Not Allow")){
					UIUtils.alert(this, R.string.connect_server_fail_405);
				}else if(result.equals("p:wrong-password")){
					UIUtils.alert(this, R.string.wrong_password);
				} else if(result.equals("p:no-jid")){
					UIUtils.alert(this, R.string.empty_jid);
				} else if(result.equals("p:invalid-jid")){
					UIUtils.alert(this, R.string.invalid_jid);
				} else if(result.equals("p:no-userid")){
					UIUtils.alert(this, R.string.empty_userid);
				} else if(result.equals("p:invalid-userid")){
					UIUtils.alert(this, R.string.invalid_userid);
				} else if(result.equals("s:userid-username-exists")){
					UIUtils.alert(this, R.string.userid_or_username_exists);
				} else if(result.equals("s:server-error")){
					UIUtils.alert(this, R.string.server_error);
				} else if(result.equals("p:invalid-invitecode")){
					UIUtils.alert(this, R.string.invalid_invitation_code);
				} else {
					// Any result code not listed maps to this generic message.
					UIUtils.alert(this, R.string.cannot_update_invitation_code);
				}
				return;
			}
		}
	}

	/**
	 * Called only for a "token:wrong" login reply. It sends the phone number, the GCM id, the
	 * public key and the SHA-1 of curPass.
	 */
	private void requestChangeDeviceWithPass(){
		if(!Utilities.ensureNetworkInternet(this, true)){
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			btnSubmit.setEnabled(true);
			return;
		}

		if (mProgressDialog != null && !mProgressDialog.isShowing()) {	
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading_change_device));
		}
		// The GCM id is fetched lazily and saved only if non-empty. registerGCM may return the
		// Android ID instead, and that value is saved the same way.
		if(StrUtils.isEmpty(gcmRegId)){
			gcmRegId = registerGCM();
			if(StrUtils.isNotEmpty(gcmRegId)){
				Prefs.setGcmRegId(mPrefs, gcmRegId);
			}
		}
		String hash = CryptoUtils.toSHA1(curPass);

		String url = RemoteMethods.get(RemoteMethods.ChangeDeviceWithPass, phoneNo, gcmRegId, token, hash);
		CallService cs = new CallService("changeDeviceWithPass", this);
		cs.execute(new String[] { url });
	}

	/**
	 * setCancelable(false) means the OK button is the only way out, so the saved number is always
	 * reset before leaving.
	 */
	private void tokenWrongDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error).setMessage(R.string.phone_change_another_device).setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Prefs.resetNumber(mPrefs);
				Intent i = new Intent(RegisterSyncContact.this, RegisterWelcome.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
		if (mProgressDialog != null){
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utilities.startFlurry(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utilities.stopFlurry(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables submit whenever the screen returns, matching the early-exit paths that do the
		// same after a failed network check.
		btnSubmit.setEnabled(true);
	}

	/** The broadcast receiver for contact upload and loading text events */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// An upload error dismisses the dialog and shows one of two messages picked by
			// "connect_err"; success starts the login request.
			if (action.equals("ccping.contact_upload.done")){
				boolean err = intent.getBooleanExtra("err", false);
				boolean connectErr = intent.getBooleanExtra("connect_err", false);
				if (err){
					if (mProgressDialog != null){
						mProgressDialog.dismiss();
					}
					UIUtils.alert(RegisterSyncContact.this, connectErr ? R.string.server_connect_error_plz_try_again : R.string.an_error_occured_plz_try_again);
				} else{
					requestLogin();
				}
			} else if (action.equals("ccping.loading_text_change")){
				// The text is the string resource from "loading_text", defaulting to
				// R.string.loading, with "loading_progress" appended unchanged when it is present.
				int mTextId = intent.getIntExtra("loading_text", R.string.loading);
				String mTextProgress = intent.getStringExtra("loading_progress");
				String text = getString(mTextId);
				if (mTextProgress != null){
					text += mTextProgress;
				}
				if (mProgressDialog != null){
					mProgressDialog.setMessage(text);
				}
			}
		}
	};

	/**
	 * Runs on the thread that created the activity, and the key work is moved onto an AsyncTask.
	 * Returning false lets the Handler's own handleMessage run too.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what){
			case CREATE_KEY:
				new AsyncTask<Object, Object, Void>(){

					@Override
					protected Void doInBackground(Object... params) {
						try {
							CryptoUtils.Keys keys = CryptoUtils.createKeys();
							String pubkey = keys.pub;
							String prikey = keys.pri;
							// The public key is URL-encoded once here and stored encoded as
							// "pub_key", so the value read in onCreate can go straight into
							// request URLs.
							token = URLEncoder.encode(pubkey, "UTF-8");
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putString("pri_key", prikey);
							editor.putString("pub_key", token);
							editor.commit();
						} catch (Exception e) {
							// On failure nothing is saved and token stays null, so the next
							// onCreate finds no pub_key and tries again.
							Log.e(TAG, "cannot create token key\n" + e);
						}
						return null;
					}
				}.execute();
				break;
			}
			return false;
		}
	});

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before API level 5 the framework does not route Back to onBackPressed, so it is called
		// by hand here.
		if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back moves the whole task to the background instead of finishing, so this screen cannot
		// be left without completing or restarting registration.
		moveTaskToBack(true);
	}

	/**
	 * Returns the stored GCM registration id, registering first when it is empty. Any failure
	 * falls back to the device's Android ID, so callers cannot tell the two apart.
	 */
	public String registerGCM(){

        String RegId = "";

        try
        {
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(this);

            // Make sure the manifest was properly set.
            GCMRegistrar.checkManifest(this);

            RegId = GCMRegistrar.getRegistrationId(this);
            
            if (RegId.equals(""))
            {
            	// Not registered yet: register with GCM.
                GCMRegistrar.register(this, Mode.GCM_SENDER_ID);
                RegId = GCMRegistrar.getRegistrationId(this);
                Log.i(TAG, "GCM Reg id is ======>" + RegId);
            }
            else
            {
                Log.i(TAG, "GCM Reg id is ======>" + RegId);
            }
            
        }
        catch (UnsupportedOperationException x)
        {
            // Fall back to the device's Android ID.
            RegId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        }
        catch (Exception exception)
        {
            // The same Android ID fallback applies to any other exception from the registrar.
            RegId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        return RegId; 

    }
	
	private void requestAddUserId(String userId, String invitationCode) {
		if(!Utilities.ensureNetworkInternet(this, true)){
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			btnSubmit.setEnabled(true);
			return;
		}

		if (mProgressDialog != null && !mProgressDialog.isShowing()) {	
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
		}

		try {
			userId = URLEncoder.encode(userId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}

		String url;
		String hashPass = CryptoUtils.toSHA1(curPass);
		if(StrUtils.isNotEmpty(invitationCode)){
			String hashInvCode = CryptoUtils.toSHA1(invitationCode);
			url = RemoteMethods.get(RemoteMethods.AddUserId, 
					mUsername + Mode.JID_TAG,
					userId, 
					hashPass,
					hashInvCode);	
		} else{
			url = RemoteMethods.get(RemoteMethods.AddUserIdWithoutInviteCode, 
					mUsername + Mode.JID_TAG,
					userId, 
					hashPass);			
		}

		CallService cs = new CallService("requestAddUserId", this);
		cs.execute(new String[] { url });
	}
	
	/**
	 * Always sends the UpdateInviteCode request. An empty code is sent as an empty string, and a
	 * non-empty one as its SHA-1 hash.
	 */
	private void updateInviteCode(String invCode) {
		if(!Utilities.ensureNetworkInternet(this, true)){
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			btnSubmit.setEnabled(true);
			return;
		}

		String hashPass = CryptoUtils.toSHA1(curPass);
		// A local copy is encoded so the userId field keeps the text as typed; if UTF-8 encoding
		// throws, the raw value is sent.
		String mUserId = userId;
		try {
			mUserId = URLEncoder.encode(mUserId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		
		String url;
		if(StrUtils.isNotEmpty(invCode)){
			String hashInvCode = CryptoUtils.toSHA1(invCode);
			url = RemoteMethods.get(RemoteMethods.UpdateInviteCode, 
					mUsername + Mode.JID_TAG,
					mUserId,
					hashPass,
					hashInvCode);
		}else{
			url = RemoteMethods.get(RemoteMethods.UpdateInviteCode, 
					mUsername + Mode.JID_TAG,
					mUserId,
					hashPass,
					"");
		}
		

		// The reply arrives in handleData under "updateInviteCode", which either starts the sync
		// or shows a matching error.
		CallService cs = new CallService("updateInviteCode", this);
		cs.execute(new String[] { url });
	}
}
