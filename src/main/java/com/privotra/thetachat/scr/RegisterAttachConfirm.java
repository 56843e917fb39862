/*
 * Runs the second step of attaching a new phone number to an already registered one. The user
 * types one SMS verification code for each number and submits both, along with the request id, a
 * device identifier and a public key. The submit and resend buttons each start a CallService
 * request, and its JSON reply comes back to handleData tagged with the command string "confirm" or
 * "resend". A successful resend replaces reqId, so the next confirm refers to the newest request.
 * When no public key is stored yet, onCreate posts CREATE_KEY, and the handler builds a key pair
 * on a background thread that fills token.
 */
package com.privotra.thetachat.scr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.CryptoUtils.Keys;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.SettingMode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAttachConfirm extends Activity implements
		CallService.JsonCallback, OnClickListener
{

	private static final String TAG = RegisterConfirm.class.getSimpleName();

	/**
	 * The only message code mHandler acts on; it triggers key-pair creation.
	 */
	private static final int CREATE_KEY = 0;

	protected ProgressDialog mProgressDialog;

	/**
	 * reqId, newPhone and regPhone come from the launching intent, gcmRegId may start out null,
	 * and token holds the already URL-encoded public key.
	 */
	protected String androidId, newPhone, regPhone, reqId, path, token, gcmRegId;
	/**
	 * True on API 8 (FROYO) or later; it decides whether the GCM id or ANDROID_ID is sent as the
	 * device identifier, and whether GCM registration is tried at all.
	 */
	private boolean isNewVersion;

	protected EditText txtNewVC, txtRegVC;
	protected Button btnSubmit;
	protected SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_attach_confirm);
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		mPrefs = Prefs.get(this);
		
		androidId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		// A missing id is not fixed here; onClick registers lazily, and only when Submit is
		// pressed.
		gcmRegId = mPrefs.getString("gcm_id", null);
		
		token = mPrefs.getString("pub_key", null);
		if(token == null){
			// mHandler is a field initializer, so it already exists here even though it is
			// declared last. The key task runs asynchronously, so token stays null until it
			// finishes.
			mHandler.sendEmptyMessage(CREATE_KEY);
		}

		reqId = getIntent().getStringExtra("reqId");
		newPhone = getIntent().getStringExtra("newPhone");
		regPhone = getIntent().getStringExtra("regPhone");

		final TextView lblNewPhone = (TextView) findViewById(R.id.register_attach_newPhone);
		final TextView lblRegPhone = (TextView) findViewById(R.id.register_attach_regPhone);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		txtNewVC = (EditText) findViewById(R.id.register_attach_smsNew);
		txtRegVC = (EditText) findViewById(R.id.register_attach_smsReg);

		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(this);
		
		findViewById(R.id.btn_resend_vcode).setOnClickListener(this);

		// The extras carry numbers without the plus sign, which is added only for display.
		lblNewPhone.setText("+" + newPhone);
		lblRegPhone.setText("+" + regPhone);

		// In dev mode both code fields are prefilled from the path extra.
		if(SettingMode.isOndev())
		{
			path = getIntent().getStringExtra("path");
			int size = path.length();
			if(size > 0)
			{
				// Example: a path of length 30 gives newVC from indices 13 to 17 and regVC from 25
				// to 29, five characters each. Both substrings need the path to be at least 17
				// characters long.
				String newVC = path.substring(size - 17, size - 12);
				String regVC = path.substring(size - 5);

				txtNewVC.setText(newVC);
				txtRegVC.setText(regVC);
			}			
		}
		
		isNewVersion = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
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
		// Submit disables the button, and only a reply or an exception turns it back on, so it is
		// re-enabled whenever the screen returns.
		btnSubmit.setEnabled(true);
	}

	@Override
	public void handleData(String cmd, JSONObject json) throws JSONException
	{
		// Every reply, whatever its result, closes the dialog opened in onClick and unlocks
		// Submit.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		btnSubmit.setEnabled(true);
		
		String result;
		if(cmd.equals("resend"))
		{
			result = json.get("result").toString();
			if(result.equals("success"))
			{
				// Later confirms send this new request id instead of the one from the intent.
				reqId = json.get("reqId").toString();

				if(SettingMode.isOndev())
				{
					path = json.get("path").toString();
				}

				final String action = json.get("action").toString();
				// Dev-mode prefill happens only when the server says the next action is "confirm".
				if(action.equals("confirm") && SettingMode.isOndev())
				{

					int size = path.length();
					if(size > 0)
					{
						String newVC = path.substring(size - 17, size - 12);
						String regVC = path.substring(size - 5);

						txtNewVC.setText(newVC);
						txtRegVC.setText(regVC);
					}	
				}

				UIUtils.alert(RegisterAttachConfirm.this, R.string.request_success_pls_wait);
			}
			else if(result.equals("new:existed"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.new_phone_existed));
			}
			else if(result.equals("reg:not-exist"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.registered_phone_not_existed));
			}
			else if(result.equals("reg:invalid"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.invalid_registered_phone));
			}
			else if(result.equals("new:invalid"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.invalid_new_phone));
			}
			else
			{
				// A result code not listed above is shown to the user as raw text.
				UIUtils.alert(RegisterAttachConfirm.this, result);
			}				
		}

		if(cmd.equals("confirm"))
		{
			result = json.get("result").toString();

			if(result.equals("success"))
			{
				// commit writes synchronously, so the number and user name are saved before the
				// next screen starts.
				Editor edit = mPrefs.edit();
				edit.putString("number", newPhone);
				edit.putString("user", json.getString("username"));
				edit.commit();

				Intent i = new Intent(getBaseContext(), RegisterSyncContact.class);
				i.putExtra("login", true);
				// The code typed for the new phone is passed on as the current password.
				i.putExtra("curPass", txtNewVC.getText().toString());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				UIUtils.alertAndClose(RegisterAttachConfirm.this, R.string.welcome_to_ccping,
						R.string.activated_ccping_successfully, i);
			}
			else if(result.equals("req:not-attach"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.req_not_attach));
			}
			else if(result.equals("pass:created"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.pass_created));
			}
			else if(result.equals("regvc:invalid"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.vc_invalid));
			}
			else if(result.equals("newvc:invalid"))
			{
				// An invalid code for either phone gives the same message.
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.vc_invalid));
			}
			else if(result.equals("vc:verified"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.vc_verified));
			}
			else if(result.equals("p-req:not-exist"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.p_req_not_exist));
			}
			else if(result.equals("req:not-exist"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.req_not_exist));
			}
			else if(result.equals("vc:expired"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.vc_expired));
			}
			else if(result.equals("vc:not-match"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.vc_not_match));
			}
			else if(result.equals("dvc:invalid"))
			{
				UIUtils.alert(RegisterAttachConfirm.this, getString(R.string.dvc_invalid));
			}
			else
			{
				UIUtils.alert(RegisterAttachConfirm.this, result);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Before API 5 the framework never calls onBackPressed, so a first, non-repeated Back
		// press is routed there by hand; super still handles the key afterwards.
		if (android.os.Build.VERSION.SDK_INT < 5
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onBackPressed()
	{
		// Back sends the whole task to the background without finishing this screen; only the
		// on-screen Back button calls finish().
		moveTaskToBack(true);
	}

	@Override
	public void onClick(View v) {
		// Nothing happens while offline. The dialog opens before the switch, so each branch has to
		// dismiss it when it fails.
		if(Utilities.ensureNetworkInternet(this, true))
		{
			mProgressDialog = ProgressDialog .show(this, null, getString(R.string.loading));
			switch(v.getId())
			{
			case R.id.btn_submit:
				btnSubmit.setEnabled(false);
				// GCM registration is attempted only on API 8 or later, and the id is saved only
				// when it is non-empty.
				if(StrUtils.isEmpty(gcmRegId) && isNewVersion)
				{
					gcmRegId = registerGCM();
					if(StrUtils.isNotEmpty(gcmRegId))
						Prefs.setGcmRegId(mPrefs, gcmRegId);
				}
				try {
					String newVC = txtNewVC.getText().toString();
					String regVC = txtRegVC.getText().toString();

					// The device argument is the GCM id on newer versions and ANDROID_ID
					// otherwise.
					String url = RemoteMethods.get(RemoteMethods.ConfirmAttachPhoneNonPass, reqId,
							isNewVersion ? gcmRegId : androidId,
							newVC, regVC, token);
					CallService cs = new CallService("confirm", this);
					cs.execute(new String[] { url });
				} catch (Exception e) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					btnSubmit.setEnabled(true);
				}	
				break;
			case R.id.btn_resend_vcode:
				try {
					// The locale string, for example "en_US", tells the server which language to
					// use.
					String language = getResources().getConfiguration().locale.toString();
					String url = RemoteMethods.get(RemoteMethods.RequestAttachPhone,
							newPhone, regPhone, language);
					CallService cs = new CallService("resend", this);
					cs.execute(new String[] { url });
				} catch (Exception e) {
					// Resend never disables Submit, so a failure here only needs to close the
					// dialog.
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}	
				}
				break;
			}
		}
	}

	// register GCM for services
	public String registerGCM(){
		String gcmRegId = null;
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			gcmRegId = GCMRegistrar.getRegistrationId(this);
			// An empty string means the device is not registered. register works asynchronously,
			// so reading the id right afterwards can still return an empty string, which the
			// caller then does not save.
			if (gcmRegId.equals("")) {
				GCMRegistrar.register(this, Mode.GCM_SENDER_ID);
				gcmRegId = GCMRegistrar.getRegistrationId(this);
				Log.i(TAG, "GCM Reg id is ======>" + gcmRegId);
			} else {
				Log.i(TAG, "GCM Reg id is ======>" + gcmRegId);
			}
		} catch (UnsupportedOperationException e) {
			// When GCM is unsupported or fails, ANDROID_ID stands in, so the method still returns
			// an identifier.
			gcmRegId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		} catch (Exception e) {
			gcmRegId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		}
		
		return gcmRegId;
	}

	/**
	 * The handler is bound to the looper of the thread that builds the activity, and it only
	 * starts a background task, so key generation never blocks that thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message mMessage) {
			switch(mMessage.what){
			case CREATE_KEY:
				new AsyncTask<Object, Object, Void>(){
					@Override
					protected Void doInBackground(Object... params) {
						try{
							Keys keys = CryptoUtils.createKeys();
							String pubkey = keys.pub;
							String prikey = keys.pri;
							// The public key is URL-encoded only once, here. The stored "pub_key"
							// is therefore already safe to put in a URL, while the private key is
							// stored unencoded.
							token = URLEncoder.encode(pubkey, "UTF-8");

							Editor editor = mPrefs.edit();
							editor.putString("pri_key", prikey);
							editor.putString("pub_key", token);
							editor.commit();
						}catch(Exception e){
							// A failure is only logged, so token stays null and the confirm
							// request is sent without a key.
							Log.e(TAG, "err", e);
						}
						return null;
					}
				}.execute();
				break;
			}
			// Returning false lets the Handler's own handleMessage run next; a plain Handler does
			// nothing there.
			return false;
		}

	});
}
