/*
 * Hosts the main three-tab screen (contacts, chats, more) in a TabHost paired with a ViewPager
 * through TabsAdapter, and serves as the ITabHost that tab fragments call to switch tabs, show or
 * hide the tab bar, block swiping and reach the ServerService. onCreate starts and binds
 * ServerService; when the binding arrives, a SERVICE_CONNECTED message on mHandler publishes the
 * service to observers of mServiceObserver and marks the user online. Local broadcasts drive one
 * shared loading dialog, and lifecycle callbacks tell the service when to log in, allow
 * disconnects or drop the connection. Contact-provider changes and each onStart start a background
 * resync of the phone address book, and the updatingAddressBook flag keeps a new one from being
 * queued while it is set.
 */
package com.privotra.thetachat.scr;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.db.SysContactDAO;
import com.privotra.thetachat.mgr.ContactManager;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.scr.fragment.StartNewChatSrc;
import com.privotra.thetachat.scr.tab.ChatsTab;
import com.privotra.thetachat.scr.tab.ContactsTab;
import com.privotra.thetachat.scr.tab.MoreTab;
import com.privotra.thetachat.scr.tab.MyTab;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.TabFragment;
import com.privotra.thetachat.widget.TabsAdapter;

import java.util.Observable;

public class MyTabActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener, ITabHost, Handler.Callback {
	TabHost mTabHost;
	TabsAdapter mTabsAdapter;
	/**
	 * Fragment of the visible tab, replaced in onTabChanged and setCurrentFragment and used by
	 * onBackPressed to route the back key.
	 */
	TabFragment mCurTabFragment;
	SharedPreferences mPrefs;

	/**
	 * Static so other screens can read it without an instance; true from onStart or
	 * onResumeFragments until onPause or onDestroy.
	 */
	public static boolean active = false;
	/**
	 * Set in onCreate to match the starting tab, then updated on every tab change.
	 */
	public static boolean onChatsTab = false;
	/**
	 * Used both as the log tag and as the key under which onSaveInstanceState stores the current
	 * tab tag.
	 */
	private static final String TAB = "MyTabActivity_TAB_";

	LocalBroadcastManager mLocalBroadcastManager;
	ViewPager mViewPager;
	ProgressDialog mProgressDialog;
	private ServiceObserver mServiceObserver;

	/**
	 * Message codes for mHandler, dispatched in handleMessage; ADDRESS_BOOK_CHANGE and
	 * CHECK_ADDRESS_BOOK lead to the same resync.
	 */
	private static final int SERVICE_CONNECTED = 0;
	private static final int SHOW_TAB_BAR = 1;
	private static final int NOTIFICATION_BAR = 2;
	private static final int ADDRESS_BOOK_CHANGE = 3;
	private static final int HIDE_LOADING_DELAY = 4;
	private static final int HIDE_TAB_BAR = 5;
	private static final int CHECK_ADDRESS_BOOK = 6;

	/**
	 * Null until the binding completes and again after a disconnect, which is why every lifecycle
	 * method checks it before use.
	 */
	private ServerService mServerService;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAB, "onServiceDisconnected");
			mServerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAB, "onServiceConnected");
			mServerService = ((ServerService.LocalBinder) service)
					.getService();
			// The connected work (observer notification, GCM setup, presence) runs later in
			// handleMessage rather than inside this callback.
			mHandler.sendEmptyMessage(SERVICE_CONNECTED);
		}
	};

	/**
	 * Dismisses any dialog still open before creating a new one, because mProgressDialog keeps
	 * only the latest reference and hideLoading could not reach an older dialog.
	 */
	public void showLoading() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = ProgressDialog.show(this, null,
				getString(R.string.loading));
	}

	/**
	 * Does nothing when no dialog was ever created or the current one is already dismissed.
	 */
	public void hideLoading() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so these loading and connection
	 * broadcasts are also received after a trip to the background.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ccping.lost_connection")) {
				hideLoading();
				// The extra defaults to false, so the alert about a login from another device
				// appears only when the sender sets it to true.
				boolean isConflict = intent.getBooleanExtra("conflict", false);
				if (isConflict) {
					UIUtils.alert(MyTabActivity.this,
							R.string.deactive_by_loggin_another_device);
				}
			} else if (action.equals("ccping.server_shutdown")) {
				hideLoading();
			} else if (action.equals("ccping.connect_fail")
					|| action.equals("ccping.xmpp.conn_success")) {
			} else if (action.equals("ccping.show_loading")) {
				showLoading();
			} else if (action.equals("ccping.hide_loading")) {
				hideLoading();
				// With the delay flag the dialog is hidden now and again after 8000 ms, and
				// setTimeLogin then runs only if the service reports a login; without it,
				// setTimeLogin runs at once when the service is bound.
				boolean isDelay = intent.getBooleanExtra("delay", false);
				if (isDelay) {
					mHandler.sendEmptyMessageDelayed(HIDE_LOADING_DELAY, 8000);
				} else if (mServerService != null) {
					mServerService.setTimeLogin();
				}
			}
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so messages are handled there
	 * through handleMessage.
	 */
	private Handler mHandler = new Handler(this);
	private MyContentObserver contentObserver = new MyContentObserver();

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starting before binding keeps the service running after unbindService in onDestroy;
		// BIND_AUTO_CREATE creates it if needed.
		startService(new Intent(ServerService.class.getName()));
		bindService(new Intent(ServerService.class.getName()),
				mServiceConnection, Context.BIND_AUTO_CREATE);
		setContentView(R.layout.tabhost_layout);

		mPrefs = Prefs.get(this);
		// Read once here; updatePhoneDB passes it to the contact sync and it may be null if no
		// number was stored.
		phoneNo = mPrefs.getString("number", null);

		mServiceObserver = new ServiceObserver();
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost not owned by a TabActivity needs setup() before any tab is added.
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

		// Tab Contacts
		View tabName = getLayoutInflater().inflate(
				R.layout.tab_contacts_layout, null);
		((TextView) tabName.findViewById(R.id.tab_name))
				.setText(getString(R.string.contacts));
		((TextView) tabName.findViewById(R.id.tab_name))
				.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources()
								.getDrawable(R.color.bg_icon_tab_contact),
						null, null);
		// Each tab gets an inflated indicator whose label and top icon are set in code; Chats and
		// More below repeat the same steps with their own layout, text and icon.
		mTabsAdapter.addTab(mTabHost.newTabSpec(ContactsTab.TAG)
				.setIndicator(tabName), ContactsTab.class, null);

		tabName = getLayoutInflater().inflate(R.layout.tab_chats_layout, null);
		((TextView) tabName.findViewById(R.id.tab_name)).setText(getString(R.string.chats));
		((TextView) tabName.findViewById(R.id.tab_name))
				.setCompoundDrawablesWithIntrinsicBounds(null, 
						getResources().getDrawable(R.color.bg_icon_tab_chats),
						null, null);

		mTabsAdapter.addTab(mTabHost.newTabSpec(ChatsTab.TAG).setIndicator(
				tabName), ChatsTab.class, null);

		tabName = getLayoutInflater().inflate(R.layout.tab_more_layout, null);
		((TextView) tabName.findViewById(R.id.tab_name)).setText(getString(R.string.more));
		((TextView) tabName.findViewById(R.id.tab_name))
				.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.color.bg_icon_tab_more),
						null, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec(MoreTab.TAG).setIndicator(
				tabName), MoreTab.class, null);

		// Chats is the tab shown first, so onChatsTab is set to match it.
		mTabHost.setCurrentTabByTag(ChatsTab.TAG);
		onChatsTab = true;

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ccping.lost_connection");
		intentFilter.addAction("ccping.server_shutdown");
		intentFilter.addAction("ccping.connect_fail");
		intentFilter.addAction("ccping.xmpp.conn_success");
		intentFilter.addAction("ccping.show_loading");
		intentFilter.addAction("ccping.hide_loading");
		// Registered with the local broadcast manager, so only broadcasts sent inside this app's
		// process reach the receiver.
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver,
				intentFilter);

		// Observers added here are removed in onDestroy.
		registerPhoneAddressBookChange();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAB, "onStart()");
		active = true;

		if (mPrefs != null) {
			Prefs.setAllowStartService(mPrefs, true);
		}

		// On the first start the binding callback has not run yet, so this is skipped and the
		// SERVICE_CONNECTED branch sends presence instead; on later starts a ready service just
		// goes online and an unready one is allowed to log in again.
		if (mServerService != null) {
			if (mServerService.isReady()) {
				mServerService.sendPresenceOnline();
			} else {
				mServerService.enableLogin();
			}
		}

		Utilities.startFlurry(this);

		// Kiem tra xem address book co duoc update hay ko?
		if (!updatingAddressBook) {
			Log.e(TAB + ":onStart",
					"Start My Tab Activity! Check address book");
			// The flag is raised before posting so a content change arriving meanwhile does not
			// post a second resync; updatePhoneDB clears it when its task finishes.
			updatingAddressBook = true;
			mHandler.sendEmptyMessage(CHECK_ADDRESS_BOOK);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAB, "onStop()");

		// The connection is dropped only when no chat screen is active, so leaving the tabs for
		// ChatScr keeps it open.
		if (mServerService != null && !ChatScr.active) {
			mServerService.setServiceDisconnected();
		}

		Utilities.stopFlurry(this);
	}

	@Override
	public void onDetachedFromWindow() {
		Log.i(TAB, "onDetachedFromWindow");
		super.onDetachedFromWindow();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AutostartService.setWakeUpScreen(true);
		if (mServerService != null) {
			Log.i(TAB, "onRestart(): " + "mServerService.enableLogin(");
			mServerService.enableLogin();
		}
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent data) {
		super.onActivityResult(arg0, arg1, data);
		// data may be null, for example when the launched activity returned no intent; the empty
		// catch keeps this log line from crashing the activity.
		try {
			Log.i(TAB,
					"onActivityResult(): " + arg0 + " / " + arg1 + " / "
							+ data.getAction());
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResumeFragments() {
		active = true;
		super.onResumeFragments();
		AutostartService.setWakeUpScreen(true);

		// A service that is not logged in is allowed to log in; one already logged in is allowed
		// to disconnect again.
		if (mServerService != null) {
			if (!mServerService.isLoggedIn()) {
				mServerService.enableLogin();
			} else {
				mServerService.allowDisconnect(true);
			}
		}

		Log.i(TAB, "onResumeFragments()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAB, "onPause()");
		active = false;
		// Hiding here means no loading dialog stays open while the activity is paused.
		hideLoading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		active = false;
		Log.e(TAB, "onDestroy()");

		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}

		// Undoes each registration made in onCreate; unbinding does not stop the service, since
		// onCreate also started it.
		getContentResolver().unregisterContentObserver(contentObserver);
		mServiceObserver.deleteObservers();
		unbindService(mServiceConnection);
		hideLoading();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			// The catch covers a failure such as mTabHost not being set up when the state is
			// saved.
			outState.putString(TAB, mTabHost.getCurrentTabTag());
		} catch (Exception e) {
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public String getCurrentTabTag() {
		return mTabHost.getCurrentTabTag();
	}

	public TabFragment getCurrentFragment() {
		return mCurTabFragment;
	}

	@Override
	public int getTabViewId(String tabTag) {
		// Compares with the tab classes' simple names and returns 0 for any other tag; for example
		// "ChatsTab" maps to R.id.tab_chats_container.
		int viewId = 0;
		if (tabTag.equals(ContactsTab.class.getSimpleName())) {
			viewId = R.id.tab_contacts_container;
		} else if (tabTag.equals(ChatsTab.class.getSimpleName())) {
			viewId = R.id.tab_chats_container;
		} else if (tabTag.equals(MoreTab.class.getSimpleName())) {
			viewId = R.id.tab_more_container;
		}
		return viewId;
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Before API level 5 the framework has no onBackPressed, so the back key is routed to it
		// by hand; later versions call it themselves.
		if (Build.VERSION.SDK_INT < 5) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				onBackPressed();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// The current tab fragment handles back first, then the tab bar is shown again unless that
		// fragment reports it should stay hidden.
		mCurTabFragment.onBack();
		if (!mCurTabFragment.isHideTab()) {
			triggerTabBar(true);
		}
	}

	@Override
	public void setCurrentFragment(TabFragment fragment) {
		// A null argument leaves the previous fragment current.
		if (fragment != null) {
			mCurTabFragment = fragment;
		}
	}

	@Override
	public Observable getObservable() {
		return mServiceObserver;
	}

	@Override
	public ServerService getService() {
		return mServerService;
	}

	@Override
	public void changeTab(String tabTag) {
		mTabHost.setCurrentTabByTag(tabTag);
	}

	@Override
	public void onTabChanged(String tabId) {
		// The pager's current fragment is only checked for null; the fragment actually made
		// current is looked up by its container id.
		MyTab curTab = (MyTab) mTabsAdapter.getFragment(mViewPager
				.getCurrentItem());
		if (curTab != null) {
			int viewId = getTabViewId(tabId);

			if (mCurTabFragment != null) {
				// The old fragment hears it is leaving before the new one hears it is entering.
				mCurTabFragment.onSwipingOut();
			}

			mCurTabFragment = (TabFragment) getSupportFragmentManager()
					.findFragmentById(viewId);

			mCurTabFragment.onSwipingIn();
		}

		if (tabId.toString() == ChatsTab.TAG) {
			onChatsTab = true;

			if (mLocalBroadcastManager != null) {
				mLocalBroadcastManager
						.sendBroadcast(new Intent("ccping.change_tab")
								.putExtra("tab_name", ChatsTab.TAG));
			}

			// The tab bar is shown only when neither ChatScr nor StartNewChatSrc is active; if
			// ChatScr.active is true this passes false and the bar is hidden.
			hideSoftInput(ChatScr.active || StartNewChatSrc.active ? false
					: true);
		} else {
			onChatsTab = false;

			// Entering More asks for its card to be reloaded through loadAndSendBroadCastVCard.
			if (tabId.toString() == MoreTab.TAG) {
				loadAndSendBroadCastVCard();
			}

			hideSoftInput(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration arg0) {
		super.onConfigurationChanged(arg0);
	}

	public void loadAndSendBroadCastVCard() {
		// Nothing is broadcast while the service is unbound or reports no internet.
		if (mServerService != null && mServerService.isInternetActive()) {
			mLocalBroadcastManager.sendBroadcast(new Intent("ccping.change_tab")
					.putExtra("tab_name", MoreTab.TAG));
		}
	}

	@Override
	public void hideSoftInput(boolean showBar) {
		// Uses the tab host's window token to close the keyboard, then shows or hides the tab bar
		// according to showBar.
		UIUtils.hideSoftInput(this, mTabHost.getWindowToken());
		triggerTabBar(showBar);
	}

	@Override
	public void forceHideTabBar() {
		// A pending SHOW_TAB_BAR message is removed first so it cannot bring the bar back after
		// this hide.
		mHandler.removeMessages(SHOW_TAB_BAR);
		triggerTabBar(false);
	}

	@Override
	public void triggerTabBar(boolean isShow) {
		triggerTabBarWithGap(isShow, null);
	}

	@Override
	public void triggerTabBarWithGap(boolean isShow, View spaceView) {
		if (isShow) {
			findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
			// spaceView is optional; with null only the tab widget changes visibility.
			if (spaceView != null) {
				spaceView.setVisibility(View.VISIBLE);
			}
		} else {
			if (spaceView != null) {
				spaceView.setVisibility(View.GONE);
			}
			findViewById(android.R.id.tabs).setVisibility(View.GONE);
		}
	}

	@Override
	public void disableSwiping(boolean isDisable) {
		// Stops the pager and its parents from intercepting touches for the current gesture;
		// ViewGroup clears this flag at the next ACTION_DOWN.
		mViewPager.requestDisallowInterceptTouchEvent(isDisable);
	}

	@Override
	public void stopSwiping(final boolean stop) {
		// Each call replaces the earlier listener; returning true consumes every touch so the
		// pager cannot swipe, false passes touches through.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return stop;
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SERVICE_CONNECTED:
			// Observable notifies only after setChanged, which is protected, so ServiceObserver
			// exposes setChange and it must run before notifyObservers.
			mServiceObserver.setChange();
			mServiceObserver.notifyObservers(mServerService);
			mServerService.setGCM();
			mServerService.sendPresenceOnline();

			// Without an active internet connection the loading dialog is hidden right away.
			if (!mServerService.isInternetActive()) {
				hideLoading();
			}

			break;

		case SHOW_TAB_BAR:
			triggerTabBar(true);
			break;

		case HIDE_TAB_BAR:
			triggerTabBar(false);
			break;
		case HIDE_LOADING_DELAY:
			hideLoading();

			if (mServerService != null && mServerService.isLoggedIn()) {
				mServerService.setTimeLogin();
			}
			break;

		case ADDRESS_BOOK_CHANGE:
		case CHECK_ADDRESS_BOOK:
			updatePhoneDB();
			break;
		}

		// Returning false lets the Handler run its own handleMessage too, which a plain Handler
		// leaves empty.
		return false;
	}

	private static class ServiceObserver extends Observable {
		/**
		 * Widens access to Observable.setChanged so the activity can mark a change before
		 * notifying.
		 */
		public void setChange() {
			super.setChanged();
		}
	}

	// Handle Change Address Book
	private boolean updatingAddressBook = false;
	private String phoneNo;
	/**
	 * Preference key for whether contacts may be synced; read as false when absent.
	 */
	private static final String SYNC_PREF = "sync";

	private void registerPhoneAddressBookChange() {
		// notifyForDescendants is true, so changes under sub-URIs of the contact and phone URIs
		// also reach contentObserver.
		getContentResolver().registerContentObserver(
				SysContactDAO.getInstance().getContactUri(), true,
				contentObserver);

		getContentResolver().registerContentObserver(
				SysContactDAO.getInstance().getPhoneUri(), true,
				contentObserver);
	}

	private void updatePhoneDB() {
		// Read on the main thread and captured as final so the background task sees a fixed value.
		final boolean allowSyncContact = mPrefs.getBoolean(SYNC_PREF, false);

		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				boolean ret = false;
				// Any exception from the sync becomes false, and the result is otherwise ignored.
				try {
					ret = ContactManager.sys2LocalOnChanged(
							getApplicationContext(), phoneNo, allowSyncContact);
				} catch (Exception e) {
					ret = false;
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the main thread after success or failure, clearing the flag so the next
				// onStart or content change can start another resync.
				updatingAddressBook = false;
			}
		}.execute();
	}

	private class MyContentObserver extends ContentObserver {
		public MyContentObserver() {
			// A null handler means onChange is not posted through a Handler; the work is handed to
			// mHandler instead.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Changes that arrive while a resync is running are dropped, not queued.
			if (!updatingAddressBook) {
				Log.e(TAB + ":onChange", "Address Book Change !!! Call update DB phone");
				updatingAddressBook = true;
				mHandler.sendEmptyMessage(ADDRESS_BOOK_CHANGE);
			}
		}
	}
}
