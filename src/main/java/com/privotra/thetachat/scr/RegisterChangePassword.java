/*
 * Lets the user enter and confirm a new password, then asks the server to change it. When Done is
 * pressed, the current password from the launching intent and the new one are each hashed with
 * SHA-1. A request URL is built from the stored phone number and both hashes and run through
 * CallService. The reply comes back to handleData, which stores the new hash and moves on to
 * RegisterSyncContact on success. On the known failure results it returns to RegisterWelcome.
 */
package com.privotra.thetachat.scr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing JsonCallback lets CallService hand the reply back to handleData along with the
 * command name it was started with.
 */
public class RegisterChangePassword extends Activity implements View.OnClickListener,
		CallService.JsonCallback
{
	protected ProgressDialog mProgressDialog;

	private SharedPreferences mPrefs;
	private String mPhone;
	/**
	 * Kept as a field because the reply arrives later in handleData, which saves this hash only on
	 * success.
	 */
	private String newHash;
	private String mCurPass; // value from entering current password screen;
	private String mNewPass;

	private Button btnDone;
	private Button btnCancel;
	private EditText etNewPass;
	private EditText etConfirmPass;
	/**
	 * Taken from the "login" extra and passed unchanged to RegisterSyncContact.
	 */
	private boolean createNewPass;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_change_password);

		mPrefs = Prefs.get(this);
		// If "number" was never stored this is null, and it is still put into the request URL.
		mPhone = mPrefs.getString("number", null);

		etNewPass = (EditText) findViewById(R.id.et_new_password);
		etConfirmPass = (EditText) findViewById(R.id.et_confirm_new_password);

		btnDone = (Button) findViewById(R.id.btn_done);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		btnDone.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		mCurPass = getIntent().getStringExtra("curPass");
		createNewPass = getIntent().getBooleanExtra("login", false);
	}

	@Override
	public void onClick(View v)
	{
		UIUtils.hideSoftInput(v);

		switch (v.getId())
		{
		case R.id.btn_done:
			mNewPass = etNewPass.getText().toString();
			String mConfirmPass = etConfirmPass.getText().toString();

			// Both boxes must be filled before they are compared; break leaves the switch without
			// sending anything.
			if (StrUtils.isEmpty(mNewPass) || StrUtils.isEmpty(mConfirmPass))
			{
				UIUtils.alert(RegisterChangePassword.this,
						R.string.please_enter_your_password);
				break;
			}

			if (!mNewPass.equals(mConfirmPass))
			{
				UIUtils.alert(RegisterChangePassword.this,
						R.string.confirm_pass_not_match);
				break;
			}

			boolean isConnected = Utilities.ensureNetworkInternet(this, true);
			if (isConnected)
			{
				mProgressDialog = ProgressDialog .show(this, null, getString(R.string.loading));
				// Both buttons stay disabled while the request is running so Done cannot send it
				// twice. handleData or the catch block turns them back on.
				enableButtons(false);

				String curHash = CryptoUtils.toSHA1(mCurPass);
				newHash = CryptoUtils.toSHA1(mNewPass);

				try
				{

					String url = RemoteMethods.get(
							RemoteMethods.RequestChangePass, mPhone, curHash,
							newHash);

					// call service
					CallService cs = new CallService("requestChangePass", this);
					cs.execute(new String[]
					{ url });
				} catch (Exception e)
				{
					// If building the URL or starting the task throws, the screen is restored so
					// the user can try again. No message is shown.
					enableButtons(true);
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
				}
			}

			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	@Override
	public void handleData(String mCmd, JSONObject json) throws JSONException
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
		// Buttons are turned back on before the result is checked, so every outcome leaves the
		// screen usable.
		enableButtons(true);

		if (mCmd.equals("requestChangePass"))
		{
			// getString throws JSONException when "result" is missing, and it passes up to
			// whatever called handleData.
			String result = json.getString("result");

			if (result.equals("success"))
			{
				// Saved only here, so a failed change keeps the old stored key.
				Prefs.saveKey(mPrefs, newHash);

				UIUtils.alert(RegisterChangePassword.this,
						R.string.change_password_success, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								Intent i = new Intent(getBaseContext(),
										RegisterSyncContact.class);
								i.putExtra("login", createNewPass);
								// The new password is passed on under "curPass", the same extra
								// name this screen reads its current password from.
								i.putExtra("curPass", mNewPass);
								startActivity(i);
								finish();
							}
						});
			} else if (result.equals("pass:wrong"))
			{
				UIUtils.alert(RegisterChangePassword.this,
						R.string.current_password_not_correct,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								Intent i = new Intent(getBaseContext(),
										RegisterWelcome.class);
								// CLEAR_TOP removes any activities above an existing
								// RegisterWelcome in the task.
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							}
						});
			} else if (result.equals("p:not-exist"))
			{
				UIUtils.alert(RegisterChangePassword.this,
						R.string.registered_phone_not_existed,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								Intent i = new Intent(getBaseContext(),
										RegisterWelcome.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							}
						});
			} else if (result.equals("pass:not-created"))
			{
				UIUtils.alert(RegisterChangePassword.this, R.string.pass_not_created,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								Intent i = new Intent(getBaseContext(),
										RegisterWelcome.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							}
						});
			} else
			{
				// Any other result only shows a failure message and keeps this screen open so the
				// user can retry.
				UIUtils.alert(RegisterChangePassword.this,
						R.string.change_password_failed);
			}
		}
	}

	private void enableButtons(boolean mBoo)
	{
		btnDone.setEnabled(mBoo);
		btnCancel.setEnabled(mBoo);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Starts the analytics session with onStart; onStop ends it.
		Utilities.startFlurry(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Utilities.stopFlurry(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Runs only on API levels below 5, where the framework does not call onBackPressed on its
		// own.
		if (android.os.Build.VERSION.SDK_INT < 5
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			// Take care of calling this method on earlier versions of
			// the platform where it doesn't exist.
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		// This will be called either automatically for you on 2.0
		// or later, or by the code above on earlier versions of the
		// platform.
		moveTaskToBack(true);
	}
}
