/*
 * Takes a user ID, an optional name and an optional invitation code, checks them, then calls the
 * server through CallService with this activity as the callback. On success, handleData registers
 * the receiver and asks ServerService for the chat contact list. The receiver then gives the new
 * contact the typed name and finishes. Any other result closes the dialog and shows an alert
 * chosen by the result code, leaving the form open.
 */
package com.privotra.thetachat.scr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the account that owns a user ID as a contact. Extras in: "userId", and optionally "first"
 * and "last". The server call /contact/addbyuserid puts it in this account's contacts; the chat
 * contact list is then fetched again, and RESULT_OK is answered once "ccping.contact_load" comes.
 */
public class AddContactByUserId extends Activity implements View.OnClickListener, CallService.JsonCallback {
	public static final String TAG = AddContactByUserId.class.getSimpleName();

	private ServerService mServerService;
	private EditText etUserId, etFirst, etLast, etInvitationCode;
	/**
	 * Set by save so the receiver, which runs later, still has them; each press of Done overwrites
	 * them, and the receiver reads the values from the last press.
	 */
	private String mUserId, mName;
	private ProgressDialog mProgressDialog;
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * mServerService is null before the bind connects and after a disconnect; save checks it
	 * before building the URL.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName arg0) {
			mServerService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mServerService = ((ServerService.LocalBinder) service).getService();
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			hideLoading();
			// The name typed here becomes the new contact's nick name.
			Contact contact = ContactDAO.getContactByUserId(AddContactByUserId.this, mUserId);
			// mName is empty when both name fields were blank, and the contact can be missing from
			// the table. In either case no nick name is set, yet the screen still answers
			// RESULT_OK.
			if (contact != null && StrUtils.isNotEmpty(mName)) {
				ContactDAO.setNickName(AddContactByUserId.this, Prefs.getNumber(AddContactByUserId.this),
						contact.getPhoneNo(), mName);
			}
			Toast.makeText(AddContactByUserId.this, R.string.add_contact_success, Toast.LENGTH_SHORT).show();
			AddContactByUserId.this.setResult(RESULT_OK);
			AddContactByUserId.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact_by_user_id_layout);
		bindService(new Intent(ServerService.class.getName()), mServiceConnection, BIND_AUTO_CREATE);

		((TextView) findViewById(R.id.tv_header)).setText(R.string.add_contact);
		((TextView) findViewById(R.id.btn_cancel)).setText(R.string.cancel);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_done).setOnClickListener(this);

		etUserId = (EditText) findViewById(R.id.et_user_id);
		etFirst = (EditText) findViewById(R.id.et_first_name);
		etLast = (EditText) findViewById(R.id.et_last_name);
		etInvitationCode = (EditText) findViewById(R.id.et_invitation_code);
		etUserId.setHint(R.string.user_id);
		etUserId.setText(getIntent().getStringExtra("userId"));
		etFirst.setText(getIntent().getStringExtra("first"));
		etLast.setText(getIntent().getStringExtra("last"));

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideLoading();
		// LocalBroadcastManager.unregisterReceiver does nothing for a receiver it does not hold,
		// so this runs whether or not a call succeeded.
		mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		try {
			unbindService(mServiceConnection);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_done:
			save();
			break;
		}
	}

	private void hideLoading() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void save() {
		UIUtils.hideSoftInput(etUserId);
		mUserId = etUserId.getText().toString().trim();
		String first = etFirst.getText().toString().trim();
		String last = etLast.getText().toString().trim();
		// Joining and then trimming drops the space when one part is blank: first "Ann" and last
		// "" give "Ann " and then "Ann"; both blank give "".
		mName = (first + " " + last).trim();
		String invCode = etInvitationCode.getText().toString().trim();
		if (StrUtils.isEmpty(mUserId)) {
			UIUtils.alert(this, R.string.empty_userid);
		} else if (mUserId.equals(Prefs.get(this).getString(Prefs.USER_ID, null))) {
			UIUtils.alert(this, R.string.error_add_yourself);
		} else if (mServerService == null || !mServerService.isReady()) {
			UIUtils.alert(this, R.string.you_are_in_offline_mode);
		} else if (Utilities.ensureNetworkInternet(this, true)) {
			String target = mUserId;
			try {
				// URLEncoder.encode escapes characters such as spaces or '&' so the ID fits in the
				// URL; if encoding throws, the raw ID is used.
				target = URLEncoder.encode(mUserId, "UTF-8");
			} catch (Exception e) {
			}
			String url;
			// With a code, the longer request is used and the code is passed through
			// CryptoUtils.toSHA1 first, so the typed code itself does not go into the URL.
			if (StrUtils.isNotEmpty(invCode)) {
				url = RemoteMethods.get(RemoteMethods.AddContactByUserId, target,
						mServerService.getAccountUserBareJid(), mServerService.getKey(),
						CryptoUtils.toSHA1(invCode));
			} else {
				url = RemoteMethods.get(RemoteMethods.AddContactByUserIdWithoutInviteCode, target,
						mServerService.getAccountUserBareJid(), mServerService.getKey());
			}
			// This overload is cancelable: Back hides the dialog, but the request goes on and
			// handleData still runs.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true);
			new CallService("addContactByUserId", this).execute(url);
		}
	}

	@Override
	public void handleData(String cmd, JSONObject json) throws JSONException {
		// getString, unlike optString, throws JSONException when result is absent; the exception
		// leaves handleData for CallService to deal with.
		String result = json.getString(CallService.JsonCallback.RESULT);
		Log.i(TAG, "addContactByUserId: " + result);
		// Only success registers the receiver, so a contact list loaded for any other reason while
		// the form is open does not close it.
		if (result.equals(CallService.Error.SUCCESS)) {
			// The new contact arrives with the chat contact list; its broadcast ends this screen.
			mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("ccping.contact_load"));
			mServerService.getChatContactsList();
			return;
		}
		hideLoading();
		// Each known error code gets its own alert. INVALID_USERID and EMPTY_USERID share one, and
		// any other code falls through to add_contact_failed.
		if (result.equals(CallService.Error.CONNECT_SERVER_FAIL)) {
			UIUtils.alert(this, R.string.connect_server_fail);
		} else if (result.equals(CallService.Error.P_WRONG_PASSWORD)) {
			UIUtils.alert(this, R.string.wrong_password);
		} else if (result.equals(CallService.Error.INVALID_USERID)
				|| result.equals(CallService.Error.EMPTY_USERID)) {
			UIUtils.alert(this, R.string.invalid_userid);
		} else if (result.equals(CallService.Error.INVALID_INVITE_CODE)) {
			UIUtils.alert(this, R.string.invalid_invitation_code);
		} else if (result.equals(CallService.Error.C_CONTACT_EXISTS)) {
			UIUtils.alert(this, R.string.error_number_already_existed);
		} else {
			UIUtils.alert(this, R.string.add_contact_failed);
		}
	}
}
