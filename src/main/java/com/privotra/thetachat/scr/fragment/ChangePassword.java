/*
 * Lets a user change their account password and, if the server says none exists yet, create one
 * through a verification code. The Done button checks that the fields are filled in and match,
 * then sends SHA-1 hashes of the current and new passwords. A "pass:not-created" reply offers
 * createNewPasswordForExistingPhone, which asks for a request id. It then hides the
 * current-password field and Done, and shows the code field and the Create button. The Create
 * button sends that id, the code and the new hash. A "success" reply from either request stores
 * the new hash in the preferences and in the service, then goes back.
 */
package com.privotra.thetachat.scr.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.MoreTab;
import com.privotra.thetachat.scr.view.TabbedEditText;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.service.CallService.JsonCallback;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.TabFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends TabFragment implements View.OnClickListener {

	/**
	 * Static, so every instance shares it. It is set only by a successful creation request, and
	 * the Create branch does nothing while it is still null.
	 */
	private static String reqId;

	public static final String TAG = ChangePassword.class.getSimpleName();
	private TabbedEditText etCurPass, etNewPass, etConfirmPass, etVeriCode;
	private Button btnDone, btnCreate;
	private ViewGroup mLayout;
	private ServerService mServerService;
	private SharedPreferences mPrefs;

	public ChangePassword() {
		super(R.id.tab_more_container + MoreScr.TAG);
		mTabTag = MoreTab.TAG;
	}

	public ChangePassword(String previousScrTag) {
		super(previousScrTag);
		mTabTag = MoreTab.TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = (ViewGroup) inflater.inflate(R.layout.change_password_layout, container, false);
		final ITabHost mTabHost = (ITabHost) getActivity();
		mPrefs = Prefs.get(getActivity());
		// The service is taken from the hosting activity only if this instance does not hold one
		// yet. The cast assumes the activity implements ITabHost.
		if( mServerService == null )
			mServerService = ((ITabHost)getActivity()).getService() ;
			
		btnDone = (Button) mLayout.findViewById(R.id.btn_done);
		btnDone.setOnClickListener(this);
		mLayout.findViewById(R.id.btn_cancel).setOnClickListener(this);
		
		etCurPass = ((TabbedEditText) mLayout.findViewById(R.id.et_current_password));
		etNewPass = ((TabbedEditText) mLayout.findViewById(R.id.et_new_password));
		etConfirmPass = ((TabbedEditText) mLayout.findViewById(R.id.et_confirm_new_password));
		etVeriCode = ((TabbedEditText) mLayout.findViewById(R.id.et_verification_code));
		btnCreate = (Button) mLayout.findViewById(R.id.btn_create);
		btnCreate.setOnClickListener(this);
		
		// Every field is tied to the host and to the same gap view.
		etCurPass.setHost(mTabHost, mLayout.findViewById(R.id.gap));
		etNewPass.setHost(mTabHost, mLayout.findViewById(R.id.gap));
		etConfirmPass.setHost(mTabHost, mLayout.findViewById(R.id.gap));
		etVeriCode.setHost(mTabHost, mLayout.findViewById(R.id.gap));
		
		// The code field is INVISIBLE, so it keeps its space, while Create is GONE. Both appear
		// only after a successful creation request.
		etVeriCode.setVisibility(View.INVISIBLE);
		btnCreate.setVisibility(View.GONE);

		return mLayout;
	}
	
	@Override
	public void onClick(View v) {
		
		// Each of the four fields closes its soft keyboard before any button is handled, Cancel
		// included.
		if(etConfirmPass != null) etConfirmPass.hideSoftInput();
		if(etCurPass != null) etCurPass.hideSoftInput();
		if(etNewPass != null) etNewPass.hideSoftInput();
		if(etVeriCode != null) etVeriCode.hideSoftInput();
		
		switch (v.getId()) {
		case R.id.btn_cancel: {
			onBack();
			break;
		}
		case R.id.btn_done: {

			final String curPass = etCurPass.getText().toString();
			final String newPass = etNewPass.getText().toString();
			final String confirmPass = etConfirmPass.getText().toString();

			// Any empty field stops here with an alert. The next check runs only when all three
			// are filled in.
			if (StrUtils.isEmpty(curPass) || StrUtils.isEmpty(newPass) || StrUtils.isEmpty(confirmPass)) {
				UIUtils.alert(getActivity(), R.string.please_fill_your_details);
				break;
			}
			if (!newPass.equals(confirmPass)) {
				UIUtils.alert(getActivity(), R.string.confirm_pass_not_match);
				break;
			}

			// Only SHA-1 hashes of the passwords go into the request URL, never the plain text.
			final String curHash = CryptoUtils.toSHA1(curPass);
			final String newHash = CryptoUtils.toSHA1(newPass);

			// The request is sent only when the service exists, has internet and reports ready.
			// Otherwise the user sees a connection-failure alert.
			if (mServerService != null && mServerService.isInternetActive() && mServerService.isReady()) {
				final ProgressDialog mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
				final String url = RemoteMethods.get(RemoteMethods.RequestChangePass, mServerService.getAccountNo(),
						curHash, newHash);
				CallService cs = new CallService("requestChangePass", new JsonCallback() {

					@Override
					public void handleData(String mCmd, JSONObject json) throws JSONException {
						// The dialog is closed before the result is read. If the reply has no
						// "result" key, getString throws JSONException from the callback.
						if (mProgressDialog != null && mProgressDialog.isShowing() == true)
							mProgressDialog.dismiss();
						String result = json.getString("result");
						if (result.equals("success")) {

							// The new hash is saved to the preferences first, then passed to the
							// service if one is held. The back navigation waits until the success
							// alert is clicked.
							Prefs.saveKey(mPrefs, newHash);
							if (mServerService != null)
								mServerService.updateNewPassword(newHash);
							UIUtils.alert(getActivity(), R.string.change_password_success,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											onBack();
										}
									});
						}
						else if (result.equals("pass:wrong")) {
							UIUtils.alert(getActivity(), R.string.current_password_not_correct);
						}
						else if (result.equals("p:not-exist")) {
							UIUtils.alert(getActivity(), R.string.registered_phone_not_existed, false);
						}
						else if (result.equals("pass:not-created")) {
							// Only this reply leads to password creation. "Yes" starts the
							// verification request, and "No" just closes the dialog.
							UIUtils.alert(getActivity(), R.string.pass_not_created_do_you_want_to_create_password, true,
									R.string.yes, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											createNewPasswordForExistingPhone();
										}
									}, R.string.no, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
						}
						else
							UIUtils.alert(getActivity(), R.string.change_password_failed);
					}
				});
				cs.execute(url);
			}
			else {
				UIUtils.alert(getActivity(), R.string.connect_server_fail);
			}

			break;
		}
		case R.id.btn_create:
			final String veriCode = etVeriCode.getText().toString();
			final String newPassword = etNewPass.getText().toString();
			final String confirmPassword = etConfirmPass.getText().toString();

			// All three fields must be filled in, and the two password entries must match, before
			// anything is sent.
			if (!StrUtils.isEmpty(veriCode) && !StrUtils.isEmpty(newPassword) && !StrUtils.isEmpty(confirmPassword)) {
				if (!newPassword.equals(confirmPassword))
					UIUtils.alert(getActivity(), R.string.confirm_pass_not_match);
				else {
					if (reqId == null)
						break;

					final String hash = CryptoUtils.toSHA1(newPassword);
					if (mServerService != null && mServerService.isInternetActive() && mServerService.isReady()) {
						final ProgressDialog mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
						// The request carries the stored request id, the typed code, the SHA-1 of
						// the new password and the flag true.
						final String url = RemoteMethods.get(RemoteMethods.ConfirmRequestForCreatingOrForgotPass, reqId,
								veriCode, hash, true);
						CallService cs = new CallService("requestChangePass", new JsonCallback() {

							@Override
							public void handleData(String mCmd, JSONObject json) throws JSONException {
								if (mProgressDialog != null && mProgressDialog.isShowing() == true)
									mProgressDialog.dismiss();
								String result = json.getString("result");
								// Success is handled the same way as a successful change: the hash
								// is saved to the preferences and the service, then the screen
								// goes back once the alert is clicked.
								if (result.equals("success")) {
									Prefs.saveKey(mPrefs, hash);
									if (mServerService != null)
										mServerService.updateNewPassword(hash);
									UIUtils.alert(getActivity(), R.string.change_password_success,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													onBack();
												}
											});
								}
								else if (result.equals("p:not-exist")) {
									UIUtils.alert(getActivity(), R.string.registered_phone_not_existed, false);
								}
								else
									UIUtils.alert(getActivity(), R.string.create_password_failed);
							}
						});
						cs.execute(url);
					}
					else {
						UIUtils.alert(getActivity(), R.string.connect_server_fail);
					}
				}
			}
			else {
				UIUtils.alert(getActivity(), R.string.please_fill_your_details);
			}
			
			break;
		}
	}
	
	private void createNewPasswordForExistingPhone() {
		// This request needs the service to be logged in, not ready as the other two requests do.
		// It sends the account number with the flag true.
		if (mServerService != null && mServerService.isInternetActive() && mServerService.isLoggedIn()) {
			final String url = RemoteMethods.get(RemoteMethods.RequestForCreatingOrForgotPass, mServerService.getAccountNo(),
					true);
			
			final ProgressDialog mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
			CallService cs = new CallService("requestCreatingPass", new JsonCallback() {

				@Override
				public void handleData(String mCmd, JSONObject json) throws JSONException {
					if (mProgressDialog != null && mProgressDialog.isShowing() == true)
						mProgressDialog.dismiss();
					String result = json.getString("result");
					if (result.equals("success")) {
						// On success the screen switches from change mode to create mode, and then
						// the request id from the reply is stored for the Create button.
						etCurPass.setVisibility(View.INVISIBLE);
						btnDone.setVisibility(View.GONE);
						etVeriCode.setVisibility(View.VISIBLE);
						btnCreate.setVisibility(View.VISIBLE);
						reqId = json.getString("reqId");
					}
					else if (result.equals("p:invalid")) {
						UIUtils.alert(getActivity(), R.string.invalid_registered_phone);
					}
					else if (result.equals("p:not-exist")) {
						UIUtils.alert(getActivity(), R.string.registered_phone_not_existed);
					}
					else if (result.equals("pass:created"))
						UIUtils.alert(getActivity(), R.string.pass_created);
					else
						UIUtils.alert(getActivity(), result);
				}
			});
			cs.execute(url);
		}
		else {
			UIUtils.alert(getActivity(), R.string.connect_server_fail);
		}
	}
}
