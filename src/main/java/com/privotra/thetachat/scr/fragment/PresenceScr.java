/*
 * Screen for editing the user's own presence: a status text and four checkboxes that act as one
 * choice among chat, away, do-not-disturb and extended away. onCreateView takes the service from
 * the hosting activity and reads the saved presence from preferences before filling the fields. A
 * local broadcast receiver follows connection events, keeps an isConnected flag and reloads the
 * fields from preferences on each event. Done sends the trimmed status and chosen mode to the
 * service and goes back, but only while connected; Cancel just goes back.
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

import org.jivesoftware.smack.packet.Presence;

public class PresenceScr extends TabFragment implements View.OnClickListener {
	public static final String TAG = PresenceScr.class.getSimpleName();
	
	private ViewGroup mLayout;
	private ITabHost mTabHost;
	private TabbedEditText etStatus;
	private CheckBox cbChat;
	private CheckBox cbAway;
	private CheckBox cbDnd;
	private CheckBox cbXa;
	private SharedPreferences mPrefs;
	private ServerService mServerService;
	/**
	 * Starts true so Done works before any connection broadcast arrives; only the receiver changes
	 * it.
	 */
	private boolean isConnected = true;
	
	/**
	 * With no arguments, the previous screen tag is the More container id joined with MoreScr.TAG,
	 * and the screen belongs to the More tab.
	 */
	public PresenceScr(){
		super(R.id.tab_more_container+MoreScr.TAG);
		mTabTag = MoreTab.TAG;
	}
	
	public PresenceScr(String previousScrTag,String tab){
		super(previousScrTag);
		// A null tab falls back to the More tab.
		mTabTag = tab==null?MoreTab.TAG:tab;
	}
	
	LocalBroadcastManager mLocalBroadcastManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = (ViewGroup) inflater.inflate(R.layout.edit_presence_layout,
				container, false);
		
		// The hosting activity must implement ITabHost; the service and preferences have to be in
		// place before updateView reads the saved presence.
		mTabHost = (ITabHost) getActivity();
		mServerService = mTabHost.getService();
		mPrefs = Prefs.get(getActivity());
			
		etStatus = (TabbedEditText) mLayout.findViewById(R.id.et_status);
		cbChat = (CheckBox) mLayout.findViewById(R.id.cb_available);
		cbAway = (CheckBox) mLayout.findViewById(R.id.cb_away);
		cbDnd = (CheckBox) mLayout.findViewById(R.id.cb_dnd);
		cbXa = (CheckBox) mLayout.findViewById(R.id.cb_xa);
		
		// Must come after the views are found, since updateView writes into etStatus and the
		// checkboxes.
		updateView();
				
		etStatus.setHost(mTabHost, mLayout.findViewById(R.id.gap));
		// Any editor action only hides the keyboard and returns true to consume it, so nothing is
		// sent until Done is pressed.
		etStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@TargetApi(5)
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				etStatus.hideSoftInput();
				return true;
			}
		});
		
		cbChat.setOnClickListener(this);
		cbAway.setOnClickListener(this);
		cbDnd.setOnClickListener(this);
		cbXa.setOnClickListener(this);
		mLayout.findViewById(R.id.btn_done).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_cancel).setOnClickListener(this);
		
		//register local brodcast
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("ccping.login_done");
		filter.addAction("ccping.connect_fail");
		filter.addAction("ccping.lost_connection");
		filter.addAction("ccping.server_shutdown");
		filter.addAction("ccping.xmpp.conn_success");
		filter.addAction("ccping.current_user_change_presence");
		
		// Unregistering first keeps a second onCreateView from registering the same receiver
		// twice; LocalBroadcastManager ignores a receiver that is not registered.
		mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
		
		return mLayout;
	}	
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Null when onCreateView never ran, so there is nothing to unregister.
		if(mLocalBroadcastManager != null){
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}
	
	@Override
	public void onClick(View v) {
		etStatus.hideSoftInput();
		
		switch (v.getId()) {
		case R.id.cb_available:
			setCheck(cbChat);
			break;
			
		case R.id.cb_away:
			setCheck(cbAway);
			break;
			
		case R.id.cb_dnd:
			setCheck(cbDnd);
			break;
			
		case R.id.cb_xa:
			setCheck(cbXa);
			break;
			
		case R.id.btn_done:
			// While disconnected, Done only shows an alert and the screen stays open with the
			// user's edits intact.
			if(!isConnected){
				UIUtils.alert(getActivity()
						, getString(R.string.connect_server_fail)
						, getString(R.string.ok));
			}else{
				String status = etStatus.getText().toString().trim();
				Presence.Mode mode = getMode();
				// The receiver is removed before the change is sent, so no later broadcast can
				// call updateView on this closing screen.
				mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
				mServerService.changeStatus(status, mode);
				onBack();	
			}
			break;
			
		case R.id.btn_cancel:
			onBack();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Reads the saved presence rather than the screen, so any unsaved edits in the text field and
	 * checkboxes are overwritten each time it runs.
	 */
	private void updateView(){
		Presence presence = Prefs.getPresence(mPrefs);
		String status = presence.getStatus();
		etStatus.setText(status);
		
		// An id that matches none of the four boxes leaves all of them unchecked.
		int checkBoxId = UIUtils.statusCheckBox(presence.getMode());
		setChecked(checkBoxId);
	}
	
	private void setChecked(int id){
		cbChat.setChecked(id==R.id.cb_available);
		cbAway.setChecked(id==R.id.cb_away);
		cbDnd.setChecked(id==R.id.cb_dnd);
		cbXa.setChecked(id==R.id.cb_xa);
	}
	
	/**
	 * The first checked box wins, in the order chat, away, dnd, xa; with only cbDnd checked the
	 * result is dnd, and with none checked it is available.
	 */
	private Presence.Mode getMode(){
		return cbChat.isChecked() ? Presence.Mode.chat : 
			cbAway.isChecked() ? Presence.Mode.away : 
				cbDnd.isChecked() ? Presence.Mode.dnd : 
					cbXa.isChecked() ? Presence.Mode.xa : Presence.Mode.available;
	}
	
	/**
	 * Clears all four and then checks the clicked one, so exactly one stays checked even when the
	 * user taps the box that was already checked.
	 */
	private void setCheck(CheckBox cb){
		cbChat.setChecked(false);
		cbAway.setChecked(false);
		cbDnd.setChecked(false);
		cbXa.setChecked(false);
		cb.setChecked(true);
	}
	
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "action is " + action);
			// Lost connection, failed connect and server shutdown clear the flag; connect success,
			// login and own presence change set it; any other action leaves it unchanged. The
			// fields are reloaded in every case.
			if (action.equals("ccping.lost_connection")
					|| action.equals("ccping.connect_fail")
					|| action.equals("ccping.server_shutdown")) {
				isConnected = false;
			}

			else if (action.equals("ccping.xmpp.conn_success")
					|| action.equals("ccping.current_user_change_presence")
					|| action.equals("ccping.login_done")) {
				isConnected = true;
			}

			PresenceScr.this.updateView();
		}
	};
}
