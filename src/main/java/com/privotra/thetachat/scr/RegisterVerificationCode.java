/*
 * Runs the second step of phone sign-up and of password creation or reset: the user enters the SMS
 * code and, for sign-up only, a user id. Each server call is a CallService started with a command
 * name, and its JSON reply comes back to handleData under that name. A submit first checks the
 * user id, then confirms the code, then, for sign-up, adds the user id before moving to
 * RegisterDone. Resend replaces the request id that later confirmations send. When no key pair is
 * stored, one is made in the background and its encoded public part becomes the token sent with
 * the sign-up confirmation.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.SettingMode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the JSON callback for every request it starts and as the click listener for submit,
 * resend and back.
 */
public class RegisterVerificationCode extends Activity implements
		CallService.JsonCallback, View.OnClickListener {
	private static final String TAG = RegisterVerificationCode.class.getSimpleName();
	private Button btnSubmit, btnResend;
	private EditText etConfirm, etUserId;
	/**
	 * reqId starts as the intent extra and is replaced by each successful resend; token holds the
	 * URL-encoded public key; smsCode and userId hold the last values read from the form and are
	 * reused by later replies.
	 */
	private String gcmRegId, username, reqId, phone, token, userId, smsCode;
	/**
	 * registerSuccess becomes true once the code is confirmed in sign-up mode, so a later user id
	 * check goes straight to adding the user id instead of confirming the code a second time.
	 */
	private boolean registerSuccess, notRegistration, creatingPass;
	private ProgressDialog mProgressDialog;
	private SharedPreferences mPrefs;
	private AlertDialog dialog;
	private static final int CREATE_KEY = 0;
	/**
	 * Built in a field initializer, so it is bound to the thread that creates the activity;
	 * CREATE_KEY is its only message.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case CREATE_KEY:
				// Key generation runs on a background thread so the screen stays responsive.
				new AsyncTask<Object, Object, Void>() {
					@Override
					protected Void doInBackground(Object... params) {
						try {
							CryptoUtils.Keys keys = CryptoUtils.createKeys();
							String pubkey = keys.pub;
							String prikey = keys.pri;

							// The public key is stored already URL-encoded, so onCreate can read
							// pub_key back and use it as the token without encoding it again.
							token = URLEncoder.encode(pubkey, "UTF-8");

							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putString("pri_key", prikey);
							editor.putString("pub_key", token);
							editor.commit();
						} catch (Exception e) {
							// If key creation fails, nothing is written, pub_key stays null and
							// the next onCreate starts key creation again.
							Log.e(TAG, "err", e);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_verification_code);
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();

		mPrefs = Prefs.get(this);

		// gcm_id may be missing here; onClick fills it in on the first click that finds it empty.
		gcmRegId = mPrefs.getString("gcm_id", null);
		token = mPrefs.getString("pub_key", null);

		if (token == null) {
			mHandler.sendEmptyMessage(CREATE_KEY);
		}

		EditText etPhoneNumber = (EditText) findViewById(R.id.register_comfirm_phone);

		etUserId = (EditText) findViewById(R.id.et_userId);

		etConfirm = (EditText) findViewById(R.id.register_confirm_enter_code);

		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnResend = (Button) findViewById(R.id.btn_resend_vcode);
		Button btnBack = (Button) findViewById(R.id.btn_back);

		btnSubmit.setOnClickListener(this);
		btnResend.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		findViewById(R.id.btn_help).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIUtils.alert(RegisterVerificationCode.this,
								R.string.note_for_user_id);
					}
				});

		// These extras choose the mode: notRegistration selects the password flow, and
		// creatingPass tells that flow whether a password is being created or reset.
		phone = getIntent().getStringExtra("phone");

		reqId = getIntent().getStringExtra("reqId");
		notRegistration = getIntent().getBooleanExtra("notRegistration", false);
		creatingPass = getIntent().getBooleanExtra("creatingPass", false);
		registerSuccess = false;

		// hide user id layout if not registration
		findViewById(R.id.layout_user_id).setVisibility(
				notRegistration ? View.GONE : View.VISIBLE);

		etPhoneNumber.setText("+" + phone);

		// In dev mode the last five characters of the path extra fill the code field; for a
		// 40-character path, substring(35) yields those five.
		if (SettingMode.isOndev()) {
			String path = getIntent().getStringExtra("path");
			if (path != null) {
				int size = path.length();
				if (size != 0) {
					String code = path.substring(size - 5);
					etConfirm.setText(code);
				}
			}
		}

		// The SMS receiver is registered only when the device has telephony, and onDestroy checks
		// the same feature so that registering and unregistering stay paired.
		boolean hasTelephony = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY);
		if (hasTelephony) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.provider.Telephony.SMS_RECEIVED");
			registerReceiver(mBroadcastReceiver, filter);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session that onStop ends.
		Utilities.startFlurry(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
			unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the screen always re-enables both buttons, even if a request was left in
		// progress.
		enableButtons(true);
	}

	@Override
	public void handleData(String cmd, JSONObject json) throws JSONException {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		enableButtons(true);
		// A success reply lists the phone numbers that use the entered user id: if this phone is
		// among them, the user is sent to RegisterWelcome; otherwise the id belongs to someone
		// else.
		if (cmd.equals("checkUserID")) {
			String result = json.get("result").toString();
			if (result.equals("success")) {
				JSONArray list = json.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					String num = list.getString(i);
					if (num.equals(phone)) {
						UIUtils.alert(this,
								R.string.your_phone_number_is_already_registered,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent i = new Intent(
												RegisterVerificationCode.this,
												RegisterWelcome.class);
										startActivity(i);
										RegisterVerificationCode.this.finish();
									}
								});
						return;
					}
				}

				UIUtils.alert(this, R.string.userid_or_username_exists);
			} else {
				// Results other than success mean the id is free; p:no-userid and no-user are
				// expected and not logged, while any other result is logged but the flow still
				// goes on.
				if (!result.equals("p:no-userid")
						&& !result.equals("no-user"))
					Log.e(TAG + ":checkUserID", result);
				// After an earlier confirmation succeeded, only the user id step is retried.
				if (registerSuccess)
					addOnlyUserId(username, userId, smsCode);
				else
					submitVerificationCode();
				
			}
		} else if (cmd.equals("requestAddUserId")) {
			String result = json.getString("result");
			if (result.equals("success")) {
				// write user id + have invite code = false
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("user_id", userId);
				editor.putBoolean("have_invite_code", false);
				editor.commit();

				// This reply only follows addOnlyUserId, which runs only in sign-up mode, so
				// createNewPass is false here.
				Intent i = new Intent(this, RegisterDone.class);
				i.putExtra("verficode", smsCode);
				i.putExtra("createNewPass", notRegistration);
				startActivity(i);
				RegisterVerificationCode.this.finish();
			} else {

				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				/* Server side error */
				if (result.equals("Cannot Connect To Server"))
					UIUtils.alert(this, R.string.connect_server_fail);
				else if (result.equals("Method Not Allow"))
					UIUtils.alert(this, R.string.connect_server_fail_405);
				else if (result.equals("p:wrong-password")) {
					UIUtils.alert(this, R.string.wrong_password);
				} else if (result.equals("p:no-jid"))
					UIUtils.alert(this, R.string.empty_jid);
				else if (result.equals("p:invalid-jid"))
					UIUtils.alert(this, R.string.invalid_jid);
				else if (result.equals("p:no-userid"))
					UIUtils.alert(this, R.string.empty_userid);
				else if (result.equals("p:invalid-userid"))
					UIUtils.alert(this, R.string.invalid_userid);
				else if (result.equals("s:userid-username-exists")) {
					UIUtils.alert(this, R.string.userid_or_username_exists);
				} else if (result.equals("s:server-error")) {
					UIUtils.alert(this, R.string.server_error);

				} else if (result.equals("p:invalid-invitecode")) {
					UIUtils.alert(this, R.string.invalid_invitation_code);
				} else
					UIUtils.alert(this, R.string.cannot_add_your_user_id);

			}
		} else if (cmd.equals("resend")) {
			String result = json.get("result").toString();
			if (result.equals("success")) {
				// The new request id replaces the old one, so the next confirmation refers to the
				// most recent code.
				reqId = json.get("reqId").toString();
				if (SettingMode.isOndev()) {
					String path = json.get("path").toString();
					int size = path.length();
					if (size != 0) {
						String code = path.substring(size - 5);
						etConfirm.setText(code);
					}
				}
				// Uses the local alert so the dialog is kept in the dialog field, where the SMS
				// receiver can close it once the code arrives.
				alert(this, R.string.request_success_pls_wait);
			} else if (result.equals("reg:existed")) {
				UIUtils.alert(
						this,
						getString(R.string.your_phone_number_is_already_registered));
			} else
				UIUtils.alert(this, result);

		} else if (cmd.equals("confirm")
				|| cmd.equals("confirmCreatingOrForgot")) {
			// handle confirm register result
			String result = json.get("result").toString();
			// The resource is the phone number, an underscore, the app version name, adr, then the
			// Android id; if the package lookup fails, it is the number plus _adr and the id, for
			// example 123_adr followed by the id.
			if (result.equals("success")) {
				SharedPreferences.Editor editor = mPrefs.edit();
				String resource = phone;
				PackageInfo packageInfo;
				try {
					packageInfo = getPackageManager().getPackageInfo(
							getApplicationContext().getPackageName(), 0);
					String versionName = packageInfo.versionName;
					resource += "_" + versionName + "adr";
				} catch (PackageManager.NameNotFoundException e) {
					resource += "_adr";
				}
				String android_id = Settings.Secure.getString(
						getContentResolver(),
						Settings.Secure.ANDROID_ID);
				if (android_id != null) {
					resource += android_id;
				}

				// username is optional in the reply; when it is missing, the user key in
				// preferences is left unchanged.
				username = null;
				try {
					username = json.getString("username");
				} catch (Exception e) {
				}

				// writes phone number and resource on sharepref.
				editor.putString("number", phone);
				editor.putString("resource", resource);
				if (username != null) {
					editor.putString("user", username);
				}

				editor.commit();
				// The password flow ends here, while sign-up goes on to register the user id with
				// the confirmed code.
				if (notRegistration) {
					Intent i = new Intent(this, RegisterDone.class);
					i.putExtra("verficode", smsCode);
					i.putExtra("createNewPass", notRegistration);
					startActivity(i);
					RegisterVerificationCode.this.finish();
				} else {
					registerSuccess= true;
					// add user id
					// handle confirm for register = add user id without
					// invite code
					addOnlyUserId(username, userId, smsCode);
				}

			} else if (result.equals("vc:not-match")) {
				// Each known verification error has its own message, and any other result is shown
				// as raw text.
				UIUtils.alert(this, getString(R.string.vc_not_match));
			} else if (result.equals("vc:invalid")) {
				UIUtils.alert(this, getString(R.string.vc_invalid));
			} else if (result.equals("vc:verified")) {
				UIUtils.alert(this, getString(R.string.vc_verified));
			} else if (result.equals("vc:expired")) {
				UIUtils.alert(this, getString(R.string.vc_expired));
			} else if (result.equals("dvc:invalid")) {
				UIUtils.alert(this, getString(R.string.dvc_invalid));
			} else if (result.equals("req:invalid")) {
				UIUtils.alert(this, getString(R.string.req_invalid));
			} else if (result.equals("token:invalid")) {
				UIUtils.alert(this, getString(R.string.token_invalid));
			} else if (result.equals("req:not-exist")) {
				UIUtils.alert(this, getString(R.string.req_not_exist));
			} else if (result.equals("req:not-change")) {
				UIUtils.alert(this, getString(R.string.req_not_change));
			} else {
				UIUtils.alert(this, result);
			}

		} else if (cmd.equals("resendCreatingOrForgot")) {
			String result = json.get("result").toString();
			if (result.equals("success")) {
				reqId = json.get("reqId").toString();
				if (SettingMode.isOndev()) {
					String path = json.get("path").toString();
					if (path != null) {
						int size = path.length();
						if (size != 0) {
							String code = path.substring(size - 5);
							etConfirm.setText(code);
						}
					}
				}
				alert(this, R.string.request_success_pls_wait);
			} else if (result.equals("pass:created")) {
				UIUtils.alert(this, R.string.pass_created);
			} else if (result.equals("p:not-exist")) {
				UIUtils.alert(this, R.string.registered_phone_not_existed);
			} else if (result.equals("p:invalid")) {
				UIUtils.alert(this, R.string.invalid_phone_number);
			}

			else
				UIUtils.alert(this, result);

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only platform levels below 5 forward the back key by hand, so back behaves the same
		// there as on newer levels.
		if ((Build.VERSION.SDK_INT < 5) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing, so the entered code
		// and request id survive; only the back button finishes the activity.
		moveTaskToBack(true);
	}

	/**
	 * Every button first hides the keyboard, checks the network, shows progress, gets a GCM id if
	 * none is known and disables the buttons; each path that stops early has to undo the last two.
	 */
	@Override
	public void onClick(View v) {
		// hide softinput
		UIUtils.hideSoftInput(v);
		if (!Utilities.ensureNetworkInternet(this, true))
			return;
		// progress dialog
		mProgressDialog = ProgressDialog.show(this, null,
				getString(R.string.loading));
		// The id is saved only when not empty, so an empty result is tried again on the next
		// click.
		if (StrUtils.isEmpty(gcmRegId)) {
			gcmRegId = registerGCM();
			if (!StrUtils.isEmpty(gcmRegId))
				Prefs.setGcmRegId(mPrefs, gcmRegId);
		}

		enableButtons(false);
		String url = null;
		switch (v.getId()) {
		case R.id.btn_back:
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			finish();
			break;
		case R.id.btn_submit:
			userId = etUserId.getText().toString().trim();
			// matches() needs the whole id to use only lowercase letters, digits, hyphen,
			// underscore, parentheses and square brackets: john_1 passes, while John or an empty
			// id fails. The password flow skips this rule.
			if (!notRegistration && !userId.matches("^[-a-z0-9_()\\[\\]]+")) {
				UIUtils.alert(this, R.string.invalid_user_id,
						R.string.alert_invalid_user_id);
				enableButtons(true);

				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				return;
			}
			smsCode = etConfirm.getText().toString();

			if (StrUtils.isEmpty(smsCode)) {
				UIUtils.alert(this, R.string.vc_invalid);
				enableButtons(true);

				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				return;
			}
			// If UTF-8 encoding fails, the raw user id is used in the URL.
			String encodedUserId = userId;
			try {
				encodedUserId = URLEncoder.encode(userId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			// Submit does not confirm the code directly: the checkUserID reply in handleData
			// decides whether to confirm or to stop.
			url = RemoteMethods.get(RemoteMethods.GetPhoneByUserId, encodedUserId);
			CallService cs1 = new CallService("checkUserID", this);
			cs1.execute(new String[] { url });

			break;
		case R.id.btn_resend_vcode:
			try {
				if (!notRegistration) {
					// The locale string, such as en_US, is sent so the server can choose the SMS
					// language.
					String language = getResources().getConfiguration().locale
							.toString();
					url = RemoteMethods.get(RemoteMethods.RequestRegister,
							phone, language);
					CallService cs = new CallService("resend", this);
					cs.execute(new String[] { url });
				} else {
					url = RemoteMethods.get(
							RemoteMethods.RequestForCreatingOrForgotPass, phone,
							creatingPass);
					CallService cs = new CallService("resendCreatingOrForgot",
							this);
					cs.execute(new String[] { url });
				}
			} catch (Exception e) {
				enableButtons(true);
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
			break;

		default:
			break;
		}
	}

	private void enableButtons(boolean enabled) {
		btnResend.setEnabled(enabled);
		btnSubmit.setEnabled(enabled);
	}

	/**
	 * Returns the stored registration id, or registers and reads it again when it is empty. On any
	 * exception it falls back to the Android id, so the caller receives an empty value only if
	 * registration gives none.
	 */
	public String registerGCM() {
		String gcmRegId;
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			gcmRegId = GCMRegistrar.getRegistrationId(this);
			if (gcmRegId.equals("")) {
				GCMRegistrar.register(this, Mode.GCM_SENDER_ID);
				gcmRegId = GCMRegistrar.getRegistrationId(this);
				Log.i(TAG, "GCM Reg id is ======>" + gcmRegId);
			} else {
				Log.i(TAG, "GCM Reg id is ======>" + gcmRegId);
			}
		} catch (UnsupportedOperationException unsupport) {
			gcmRegId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		} catch (Exception e) {
			gcmRegId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return gcmRegId;
	}

	/**
	 * Reads the code again from the field, since the SMS receiver may have filled it in. Sign-up
	 * confirms with the request id, GCM id, code and token; the password flow sends the code
	 * together with its SHA-1 hash.
	 */
	private void submitVerificationCode() {
		if (etConfirm != null) {
			smsCode = etConfirm.getText().toString();
			try {
				String url = null;
				if (!notRegistration) {
					// # verify code for register
					url = RemoteMethods.get(RemoteMethods.ConfirmRegisterV2,
							reqId, gcmRegId, smsCode, token);
					CallService cs = new CallService("confirm", this);
					cs.execute(new String[] { url });
				} else {
					// # verify code for creating password and forgot password
					String curHash = CryptoUtils.toSHA1(smsCode);
					url = RemoteMethods.get(
							RemoteMethods.ConfirmRequestForCreatingOrForgotPass,
							reqId, smsCode, curHash, creatingPass);
					CallService cs = new CallService(
							"confirmCreatingOrForgot", this);
					cs.execute(new String[] { url });
				}
			} catch (Exception e) {
				enableButtons(true);
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
		} else {
			Log.d(TAG, "ETConfirm is NULL! Can not get verification code");
		}
	}

	/**
	 * Keeps the dialog in a field so that a newer alert replaces the one the receiver can dismiss.
	 */
	private void alert(Context ctx, int resId) {
		dialog = new AlertDialog.Builder(ctx).create();
		dialog.setMessage(getText(resId));
		dialog.setCancelable(true);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Reads each PDU of an incoming SMS. A message counts only if it is longer than 20 characters,
	 * starts with this phone number and contains the marker text, and its last five characters are
	 * taken as the code; for a 40-character body, substring(35) gives them.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"android.provider.Telephony.SMS_RECEIVED")) {
				Bundle bundle = intent.getExtras();
				String verifyCode = "";
				if (bundle != null) {
					try {
						Object[] pdusObj = (Object[]) bundle.get("pdus");
						for (int i = 0; i < pdusObj.length; i++) {

							SmsMessage currentMessage = SmsMessage
									.createFromPdu((byte[]) pdusObj[i]);
							String message = currentMessage
									.getDisplayMessageBody();

							// the code is the last 5 characters of the SMS
							if (message.length() > 20
									&& message.startsWith(phone)
									&& message.contains("ccPing code:")) {
								verifyCode = message.substring(message.length()
										- 5);

								if (etConfirm != null) {
									etConfirm.setText(verifyCode);

									// Dismiss dialog wait for receive
									// verification code
									if (dialog != null && dialog.isShowing())
										dialog.dismiss();

									// Only the password flow submits on its own; sign-up also
									// needs a user id, so the user must tap submit.
									if (notRegistration) {
										if (!Utilities
												.ensureNetworkInternet(
														RegisterVerificationCode.this,
														true))
											return;

										// progress dialog
										mProgressDialog = ProgressDialog.show(
												RegisterVerificationCode.this,
												null,
												getString(R.string.loading));
										
										
										
										// Waits 1500 ms after filling the field before submitting,
										// and submitVerificationCode then reads the code from the
										// field.
										Handler myHandler = new Handler();

										myHandler.postDelayed(new Runnable() {

											@Override
											public void run() {
												submitVerificationCode();

											}
										}, 1500);

									}
								}
							}
						}
					} catch (Exception e) {
						// A malformed message is logged and ignored, so the user can still type
						// the code.
						Log.e("SmsReceiver", "Exception smsReceiver" + e);
					}
				}
			}
		}
	};


	/**
	 * curPass is the confirmed SMS code, sent as a SHA-1 hash along with the username plus JID_TAG
	 * and the encoded user id. Encoding changes only the parameter, so the field stored as user_id
	 * on success keeps the plain id. A new progress dialog is shown only when one exists and has
	 * been closed.
	 */
	private void addOnlyUserId(String username, String userId, String curPass) {
		if (!Utilities.ensureNetworkInternet(this, true)) {
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			enableButtons(true);
			return;
		}
		if (mProgressDialog != null && !mProgressDialog.isShowing())
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.loading));
		try {
			userId = URLEncoder.encode(userId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String hashPass = CryptoUtils.toSHA1(curPass);
		String url = RemoteMethods.get(
				RemoteMethods.AddUserIdWithoutInviteCode,
				username + Mode.JID_TAG, userId, hashPass);
		CallService cs = new CallService("requestAddUserId", this);
		cs.execute(new String[] { url });
	}
}
