/*
 * Collects the phone number the user already registered, a country code from CountrySelector plus
 * typed digits, and asks the server to attach to it the new number passed in the launching intent.
 * Clicking Next checks length and network, shows a loading dialog, disables the button and runs a
 * CallService request under the command "attachPhone". handleData receives the JSON reply through
 * the JsonCallback interface, clears the dialog, re-enables the button, then opens
 * RegisterAttachConfirm with the request id and both numbers or alerts about the result code. The
 * hardware back key moves the task to the background, while the on-screen back button finishes the
 * activity.
 */
package com.privotra.thetachat.scr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.scr.view.CountrySelector;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.util.SettingMode;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAttach extends Activity implements CallService.JsonCallback,
		View.OnClickListener {
	private Button btnNext;
	protected CountrySelector countrySelector;
	protected EditText txtCode, txtNumber, txtNewPhone;
	/**
	 * onCreate reads code and number into locals of the same names; these fields are filled in
	 * onClick.
	 */
	private String number, code, newPhone, regPhone;
	protected ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_attach);

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		txtNewPhone = (EditText) findViewById(R.id.register_attach_newPhone);
		txtCode = (EditText) findViewById(R.id.register_attach_regPhoneCode);
		txtNumber = (EditText) findViewById(R.id.register_attach_regPhone);

		String code = getIntent().getStringExtra("code");
		String number = getIntent().getStringExtra("number");

		// The new number is the intent's code and number joined, e.g. "44" and "7700900123" give
		// "447700900123", shown as "+447700900123".
		newPhone = code + number;
		txtNewPhone.setText("+" + newPhone);
		countrySelector = new CountrySelector(this);
		// Wires the country list and the code field together; onActivityResult forwards results to
		// the selector so a chosen country updates the code.
		countrySelector.setup(R.id.countries, R.id.register_attach_regPhoneCode);
		txtCode.setText(code);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before API level 5 back is routed to onBackPressed here, and the event still goes on to
		// super.
		if (Build.VERSION.SDK_INT < 5) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onBackPressed() {
		// Moves the whole task to the background instead of finishing, so the screen stays as it
		// was.
		moveTaskToBack(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enabled on resume so the user can try again after returning from the confirm screen.
		btnNext.setEnabled(true);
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
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Every result is passed to the country selector, whatever the request code.
		countrySelector.onSelected(arg0, arg1, arg2);
	}

	@Override
	public void onClick(View v) {
		code = countrySelector.getCode();
		// A null code ignores the click with no message.
		if (code == null) {
			return;
		}

		number = txtNumber.getText().toString();

		// Checks the length of the raw text, so "1234567" (seven characters) is rejected.
		if (number.length() < 8) {
			UIUtils.alert(this, getString(R.string.invalid_phone_number_length));
		} else if (Utilities.ensureNetworkInternet(this, true)) {
			btnNext.setEnabled(false);
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.loading));

			regPhone = code + number;

			switch (v.getId()) {
			case R.id.btn_next: {
				try {
					// The locale string, such as "en_US", goes to the server as the language.
					String lang = getResources().getConfiguration().locale
							.toString();
					String url = RemoteMethods.get(
							RemoteMethods.RequestAttachPhone, newPhone,
							regPhone, lang);
					// The command name is echoed back to handleData, which acts only on
					// "attachPhone".
					CallService cs = new CallService("attachPhone", this);
					cs.execute(url);

				} catch (Exception e) {
					// Restores the button and dialog that handleData would otherwise reset.
					btnNext.setEnabled(true);
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void handleData(String cmd, JSONObject data) throws JSONException {
		// The dialog and button are reset before parsing, so a missing key, which makes data.get
		// throw JSONException, still leaves the screen usable.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		btnNext.setEnabled(true);
		if (cmd.equals("attachPhone")) {
			String result = data.get("result").toString();

			if (result.equals("success")) {
				String reqId = data.get("reqId").toString();
				String action = data.get("action").toString();

				// Only the "confirm" action moves on; a success with any other action leaves the
				// user on this screen.
				if (action.equals("confirm")) {
					Intent inConfirm = new Intent(this,
							RegisterAttachConfirm.class);
					// The extra "path" value is read and forwarded only in dev mode.
					if (SettingMode.isOndev()) {
						String path = data.get("path").toString();
						inConfirm.putExtra("path", path);
					}
					inConfirm.putExtra("reqId", reqId);
					inConfirm.putExtra("newPhone", newPhone);
					inConfirm.putExtra("regPhone", regPhone);
					startActivity(inConfirm);
				}
			} else if (result.equals("new:existed")) {
				UIUtils.alert(this, getString(R.string.new_phone_existed));
			} else if (result.equals("reg:not-exist")) {
				UIUtils.alert(this,
						getString(R.string.registered_phone_not_existed));
			} else if (result.equals("reg:invalid")) {
				UIUtils.alert(this, getString(R.string.invalid_registered_phone));
			} else if (result.equals("new:invalid")) {
				UIUtils.alert(this, getString(R.string.invalid_new_phone));
			} else {
				// An unknown result string is shown to the user as it is.
				UIUtils.alert(this, result);
			}

		}
	}
}
