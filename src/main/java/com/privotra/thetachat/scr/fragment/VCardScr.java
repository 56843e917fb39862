/*
 * Edits the user's profile card in a tab: a one-time user ID, an invitation code, and first and
 * last name. onCreateView fills the fields from preferences through updateView, starts a
 * background vCard load, and registers a local receiver that toggles readOnly on connection
 * events. Done in onClick reads and validates the fields into shared fields. It then either saves
 * the names directly, or first sends an addUserId or updateInviteCode request through CallService.
 * The server reply arrives in handleData under that command name, which updates preferences and
 * then calls saveVCard. A successful save leaves the screen through onBack.
 */
package com.privotra.thetachat.scr.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.MoreTab;
import com.privotra.thetachat.scr.view.TabbedEditText;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.CryptoUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.TabFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class VCardScr extends TabFragment implements
		View.OnClickListener, CallService.JsonCallback {
	public static final String TAG = VCardScr.class.getSimpleName();
	private ViewGroup mLayout;
	private ProgressDialog mProgressDialog;
	private ITabHost mTabHost;
	/**
	 * Holds the most recent name-saving task created by saveVCard.
	 */
	private AsyncTask<Object, Object, Boolean> doInBackground;
	private ServerService mServerService;
	private SharedPreferences mPrefs;
	/**
	 * newUserId, invCode, fName and lName are captured when Done is pressed and read again later
	 * in handleData, after the asynchronous server reply.
	 */
	private String userId, invCode, newUserId, fName, lName;
	/**
	 * True once preferences hold a non-empty user_id, or once addUserId succeeds. It decides which
	 * path Done takes.
	 */
	private boolean hasUserId;
	private boolean readOnly;
	private TabbedEditText etUserId, etInvCode, etFname, etLname;
	LocalBroadcastManager mLocalBroadcastManager;

	// Switches the screen to read-only while the server connection is down
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "action is " + action);
			// The three failure actions force read-only, conn_success clears it, and login_done
			// follows its "err" extra, which defaults to false. In every case updateView then
			// reloads all fields from preferences.
			if (!action.equals("ccping.lost_connection")
					&& !action.equals("ccping.connect_fail")
					&& !action.equals("ccping.server_shutdown")) {
				if (action.equals("ccping.xmpp.conn_success")) {
					readOnly = false;
				} else if (action.equals("ccping.login_done")) {
					readOnly = intent.getBooleanExtra("err", false);
				}
			} else {
				readOnly = true;
			}
			updateView();
		}
	};

	public VCardScr() {
		// The previous-screen tag is built from the More container id plus MoreScr.TAG, and the
		// screen belongs to the More tab.
		super(R.id.tab_more_container + MoreScr.TAG);
		mTabTag = MoreTab.TAG;
	}

	public VCardScr(String previousScrTag, String tab) {
		super(previousScrTag);
		// A null tab falls back to the More tab.
		mTabTag = tab == null ? MoreTab.TAG : tab;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mLayout = (ViewGroup) inflater.inflate(R.layout.edit_vcard_layout,
				container, false);
		// The hosting activity must implement ITabHost, or this cast throws.
		mTabHost = (ITabHost) getActivity();
		mServerService = mTabHost.getService();
		etUserId = (TabbedEditText) mLayout.findViewById(R.id.et_user_id);
		etInvCode = (TabbedEditText) mLayout
				.findViewById(R.id.et_invitation_code);
		etFname = (TabbedEditText) mLayout.findViewById(R.id.et_first_name);
		etLname = (TabbedEditText) mLayout.findViewById(R.id.et_last_name);
		// Fields show stored preferences at once, before any server reply.
		updateView();
		// Without a service, no load is attempted and only the stored values appear.
		if (mServerService != null) {
			AsyncTask<Object, Object, Boolean> a = new AsyncTask<Object, Object, Boolean>() {
				@Override
				protected Boolean doInBackground(Object... params) {
					try {
						mServerService.loadVCard();
					} catch (Exception e) {
						Log.i(TAG, "Can not load Vcard");
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(final Boolean result) {
					// The fields are refreshed only when loadVCard returned without throwing.
					if (result) {
						updateView();
					}
				}
			};
			a.execute();
		}
		etUserId.setHost(mTabHost, mLayout.findViewById(R.id.gap));
		etInvCode.setHost(mTabHost, mLayout.findViewById(R.id.gap));
		etFname.setHost(mTabHost, mLayout.findViewById(R.id.gap));
		etLname.setHost(mTabHost, mLayout.findViewById(R.id.gap));

		// The IME action on the last field only hides the keyboard; returning true consumes the
		// action.
		etLname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			@TargetApi(5)
			public boolean onEditorAction(final TextView v, final int actionId,
										  final KeyEvent event) {
				etLname.hideSoftInput();
				return true;
			}
		});
		mLayout.findViewById(R.id.btn_help).setOnClickListener(VCardScr.this);
		mLayout.findViewById(R.id.btn_help1).setOnClickListener(VCardScr.this);
		mLayout.findViewById(R.id.btn_cancel).setOnClickListener(VCardScr.this);
		mLayout.findViewById(R.id.btn_done).setOnClickListener(VCardScr.this);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction("ccping.login_done");
		filter.addAction("ccping.connect_fail");
		filter.addAction("ccping.lost_connection");
		filter.addAction("ccping.server_shutdown");
		filter.addAction("ccping.xmpp.conn_success");
		// Unregistering first keeps a repeated onCreateView from registering the same receiver
		// twice.
		mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
		return mLayout;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// onCreateView may never have run, leaving the manager null.
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		etFname.hideSoftInput();
		etLname.hideSoftInput();
		switch (v.getId()) {
			case R.id.btn_done:
				// While read-only, Done shows an alert and sends nothing.
				if (readOnly) {
					UIUtils.alert(getActivity(),
							getString(R.string.connect_server_fail),
							getString(R.string.ok));
					break;
				}
				newUserId = ((EditText) mLayout.findViewById(R.id.et_user_id))
						.getText().toString().trim();
				invCode = ((EditText) mLayout
						.findViewById(R.id.et_invitation_code)).getText()
						.toString().trim();
				fName = ((EditText) mLayout.findViewById(R.id.et_first_name))
						.getText().toString().trim();
				lName = ((EditText) mLayout.findViewById(R.id.et_last_name))
						.getText().toString().trim();
				// Both names are required; the user ID and invitation code may be empty.
				if (StrUtils.isNotEmpty(fName) && StrUtils.isNotEmpty(lName)) {
					if (mServerService != null
							&& mServerService.isLoggedIn()) {
						showLoading();
						if (hasUserId) {
							// "***" is the placeholder updateView shows for a stored invite code.
							// It means the code is unchanged, so only the names are saved. Any
							// other value, including empty, is sent as the new code.
							if (invCode.equals("***")) {
								saveVCard(fName, lName);
							} else {
								updateInviteCode();
							}
						} else {
							if (StrUtils.isNotEmpty(newUserId)) {
								// matches needs the whole string to consist of lowercase letters,
								// digits, hyphen, underscore, parentheses or square brackets. For
								// example "bob_1" passes, while "Bob" or "a b" fails.
								if (!newUserId.matches("^[-a-z0-9_()\\[\\]]+")) {
									UIUtils.alert(
											getActivity(),
											R.string.invalid_user_id,
											R.string.note_for_user_id);

									// showLoading already ran before this check, so the dialog
									// must be closed here.
									if (mProgressDialog != null
											&& mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
									}
								} else {
									addUserId();
								}
							} else {
								saveVCard(fName, lName);
							}
						}
					} else {
						// No loading dialog is shown on this path.
						UIUtils.alert(getActivity(),
								getString(R.string.cannot_connect_server));
					}
				} else {
					hideLoading();
					UIUtils.alert(getActivity(),
							getString(R.string.please_fill_your_details));
				}
				break;
			case R.id.btn_cancel:
				onBack();
				break;
			case R.id.btn_help:
				UIUtils.alert(getActivity(), R.string.note_for_user_id);
				break;
			case R.id.btn_help1:
				UIUtils.alert(getActivity(), R.string.note_for_invitation_code);
				break;

			default:
				break;
		}
	}

	private void updateInviteCode() {
		// Uses the stored user ID from preferences, not the field. If encoding fails, the raw
		// value is kept.
		String mUserId = userId;
		try {
			mUserId = URLEncoder.encode(mUserId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String url;
		// A non-empty code is sent as its SHA-1 hash. An empty code sends "", and handleData
		// records that as no invite code.
		if (StrUtils.isNotEmpty(invCode)) {
			String hashInvCode = CryptoUtils.toSHA1(invCode);
			url = RemoteMethods.get(RemoteMethods.UpdateInviteCode,
					mServerService.getAccountUserBareJid(), mUserId,
					mServerService.getKey(), hashInvCode);
		} else {
			url = RemoteMethods.get(RemoteMethods.UpdateInviteCode,
					mServerService.getAccountUserBareJid(), mUserId,
					mServerService.getKey(), "");
		}
		CallService cs = new CallService("updateInviteCode", this);
		cs.execute(new String[]{url});
	}

	private void addUserId() {
		// onClick only calls this with a non-empty newUserId. The null branch just saves the
		// names.
		if (newUserId != null) {
			String mUserId = newUserId;
			try {
				// Only the URL gets the encoded form; handleData later stores the plain newUserId
				// through Prefs.setHaveUserId.
				mUserId = URLEncoder.encode(mUserId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			String url;
			if (StrUtils.isNotEmpty(invCode)) {
				String hashInvCode = CryptoUtils.toSHA1(invCode);
				url = RemoteMethods.get(RemoteMethods.AddUserId,
						mServerService.getAccountUserBareJid(), mUserId,
						mServerService.getKey(), hashInvCode);
			} else {
				url = RemoteMethods.get(RemoteMethods.AddUserId,
						mServerService.getAccountUserBareJid(), mUserId,
						mServerService.getKey(), "");
			}
			CallService cs = new CallService("addUserId", this);
			cs.execute(new String[]{url});
		} else {
			saveVCard(fName, lName);
		}
	}

	private void saveVCard(final String fName, final String lName) {
		// Shows the dialog again; handleData reaches here after hideLoading.
		showLoading();
		doInBackground = new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				return mServerService.saveVCard(fName, lName);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				hideLoading();
				if (result) {
					onBack();
				} else {
					UIUtils.alert(getActivity(),
							getString(R.string.cannot_update_your_name_plz_try_again));
				}
			}
		};
		// The task was created just above, so it is still pending and runs.
		if (doInBackground.getStatus() != AsyncTask.Status.RUNNING) {
			doInBackground.execute();
		}
	}

	public void showLoading() {
		// Only one dialog is referenced at a time; any earlier one is closed first.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = ProgressDialog.show(getActivity(), null,
				getString(R.string.loading));
	}

	public void hideLoading() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Reloads every field from preferences, replacing any text being typed. Any exception is
	 * swallowed, leaving the fields as they were.
	 */
	private void updateView() {
		try {
			if (mPrefs == null) {
				mPrefs = Prefs.get((Activity) mTabHost);
			}
			userId = mPrefs.getString("user_id", null);
			hasUserId = StrUtils.isNotEmpty(userId);
			// Only a flag is stored for the invite code, so the field shows "***" or stays empty.
			Boolean invCode = mPrefs.getBoolean("have_invite_code", false);
			String fName = mPrefs.getString("first_name", null);
			String lName = mPrefs.getString("last_name", null);
			etUserId.setText(userId);
			// The user ID can be entered only while none is stored.
			etUserId.setEnabled(!hasUserId);
			etInvCode.setText(invCode ? "***" : "");
			etFname.setText(fName);
			etLname.setText(lName);
		} catch (Exception ex) {
		}
	}

	@Override
	public void handleData(String mCmd, JSONObject json) throws JSONException {
		hideLoading();
		if (mCmd.equals("updateInviteCode")) {
			// A reply without "result" throws JSONException out of this method.
			if (json.get("result").toString().equals("success")) {
				if (mPrefs == null) {
					mPrefs = Prefs.get((Activity) mTabHost);
				}
				boolean hasSet = StrUtils.isNotEmpty(invCode);
				if (etInvCode != null) {
					// After a successful update the field shows the "***" placeholder, so pressing
					// Done again does not send it as a new invite code.
					etInvCode.setText(hasSet ? "***" : "");
				}
				Prefs.setHaveInviteCode(mPrefs, hasSet);
				// The names captured at Done are saved only after the invite code succeeded. On
				// failure nothing is saved.
				saveVCard(fName, lName);
			} else {
				UIUtils.alert(getActivity(), R.string.cannot_update_invitation_code);
			}
		} else if (mCmd.equals("addUserId")) {
			String result = json.get("result").toString();
			if (result.equals("success")) {
				if (mPrefs == null) {
					mPrefs = Prefs.get((Activity) mTabHost);
				}
				// Later Done presses now take the invite-code path and lock the user ID field.
				hasUserId = true;
				if (etUserId != null) {
					etUserId.setEnabled(!hasUserId);
				}
				boolean hasSetInvCode = StrUtils.isNotEmpty(invCode);
				if (etInvCode != null) {
					etInvCode.setText(hasSetInvCode ? "***" : "");
				}
				// Stores the plain new user ID and whether an invite code was sent in one call.
				Prefs.setHaveUserId(mPrefs, newUserId, hasSetInvCode);
				saveVCard(fName, lName);
			} else {
				// Known server result strings map to specific messages; any other result shows the
				// generic add-user-ID failure.
				if (result.equals("Cannot Connect To Server")) {
					UIUtils.alert(getActivity(),
							R.string.connect_server_fail);
				} else if (result.equals("Method Not Allow")) {
					UIUtils.alert(getActivity(),
							R.string.connect_server_fail_405);
				} else if (result.equals("p:wrong-password")) {
					UIUtils.alert(getActivity(), R.string.wrong_password);
				} else if (result.equals("p:no-jid")) {
					UIUtils.alert(getActivity(), R.string.empty_jid);
				} else if (result.equals("p:invalid-jid")) {
					UIUtils.alert(getActivity(), R.string.invalid_jid);
				} else if (result.equals("p:no-userid")) {
					UIUtils.alert(getActivity(), R.string.empty_userid);
				} else if (result.equals("p:invalid-userid")) {
					UIUtils.alert(getActivity(), R.string.invalid_userid);
				} else if (result.equals("s:userid-username-exists")) {
					UIUtils.alert(getActivity(), R.string.userid_or_username_exists);
				} else if (result.equals("s:server-error")) {
					UIUtils.alert(getActivity(), R.string.server_error);
				} else if (result.equals("p:invalid-invitecode")) {
					UIUtils.alert(getActivity(), R.string.invalid_invitation_code);
				} else {
					UIUtils.alert(getActivity(), R.string.cannot_add_your_user_id);
				}
			}
		}
	}

}
