/*
 * Fragment under the More tab that shows a layout for editing a status, with Done and Cancel
 * buttons. A local broadcast receiver keeps isConnected up to date from connection and login
 * events. Done is refused with an alert while disconnected and otherwise returns to the previous
 * screen, as Cancel does. The receiver is registered in onCreateView and unregistered in onDetach.
 */
package com.privotra.thetachat.scr.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.MoreTab;
import com.privotra.thetachat.scr.view.TabbedEditText;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.TabFragment;

public class FacebookScr extends TabFragment implements View.OnClickListener {

	private CheckBox cbChat, cbAway, cbXa, cbDnd;

	public static final String TAG = FacebookScr.class.getSimpleName();
	private ViewGroup mLayout;
	private ITabHost mTabHost;
	private TabbedEditText etStatus;
	private SharedPreferences mPrefs;

	LocalBroadcastManager mLocalBroadcastManager;

	private ServerService mServerService;

	/**
	 * Starts true and changes only in the receiver, so it reflects the last connection event seen
	 * since registration.
	 */
	private boolean isConnected = true;

	public FacebookScr(String previousScrTag) {
		super(previousScrTag);
		this.mTabTag = MoreTab.TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = (ViewGroup) inflater.inflate(R.layout.edit_presence_layout,
				container, false);

		mTabHost = (ITabHost) getActivity();
		// The service is taken from the host only if it has not been set yet.
		if (mServerService == null) {
			mServerService = mTabHost.getService();
		}

		mPrefs = Prefs.get(getActivity());
		etStatus = (TabbedEditText) mLayout.findViewById(R.id.et_status);
		etStatus.setHost(mTabHost, mLayout.findViewById(R.id.gap));
		// The editor action only hides the keyboard, and returning true consumes the event.
		etStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@TargetApi(5)
			public boolean onEditorAction(TextView v, int id, KeyEvent event) {
				etStatus.hideSoftInput();
				return true;
			}
		});
		mLayout.findViewById(R.id.btn_done).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_cancel).setOnClickListener(this);

		mLocalBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction("ccping.login_done");
		filter.addAction("ccping.connect_fail");
		filter.addAction("ccping.lost_connection");
		filter.addAction("ccping.xmpp.conn_success");
		filter.addAction("ccping.xmpp.conn_failed");
		filter.addAction("ccping.server_shutdown");
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);

		return mLayout;
	}

	@Override
	public void onDetach() {
		// The receiver is removed before the superclass detaches.
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
		super.onDetach();
	}

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "action is " + action);
			if (action.equals("ccping.lost_connection")
					|| action.equals("ccping.connect_fail")
					|| action.equals("ccping.xmpp.conn_failed")
					|| action.equals("ccping.server_shutdown")) {
				// Any lost connection, failed connect, failed XMPP connect or server shutdown
				// marks the screen as disconnected.
				isConnected = false;
			} else if (action.equals("ccping.xmpp.conn_success")) {
				isConnected = true;
			} else if (action.equals("ccping.login_done")) {
				// login_done carries an "err" flag; when the flag is missing it counts as success.
				boolean error = intent.getBooleanExtra("err", false);
				isConnected = (!error);
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any button is handled.
		etStatus.hideSoftInput();
		switch (v.getId()) {
		case R.id.btn_done:
			if (!isConnected) {
				UIUtils.alert(getActivity(),
						getString(R.string.connect_server_fail),
						getString(R.string.ok));
				return;
			}
			etStatus.getText().toString().trim();
			onBack();
			break;
		case R.id.btn_cancel:
			onBack();
			break;
		}
	}
}
