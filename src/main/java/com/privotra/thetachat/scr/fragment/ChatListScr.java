package com.privotra.thetachat.scr.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RoomLine;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.GuestDAO;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.RoomDAO;
import com.privotra.thetachat.db.SecuredTalkDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.mgr.SecuredChat;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.ChatsTab;
import com.privotra.thetachat.scr.tab.ContactsTab;
import com.privotra.thetachat.scr.view.TabbedEditText;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.ContactUtils;
import com.privotra.thetachat.util.DateUtils;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.widget.AbstractListBuilder;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.SearchableAdapter;
import com.privotra.thetachat.widget.TabFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.jivesoftware.smack.packet.Presence;

public class ChatListScr extends TabFragment implements View.OnClickListener, Observer {
	public static final String TAG = ChatListScr.class.getSimpleName();
	BuddyList mBuddyList;
	ViewGroup mLayout;
	private ITabHost mTabHost;
	private TabbedEditText mEditTextSearch;
	private SharedPreferences mPrefs;
	
	private ImageView imageStatusConnectivity;
	private int imageStatus = R.drawable.offline_status;
	LocalBroadcastManager mLocalBroadcastManager;
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateStatusConnectivity();
			String action = intent.getAction();
			if (action.equals("ccping.user_status_change")) {
				mBuddyList.userStatusChanged(intent);
			} else if (action.equals("ccping.user_status_clear")) {
				String strJid = intent.getStringExtra("JID");
				mBuddyList.clearStatus(strJid);
			} else if (action.equals("ccping.talk_count_decrease")){
				int talkId = intent.getIntExtra("talk_id", 0);
				int count = intent.getIntExtra("talk_count", 0);
				mBuddyList.updateTalkCount(talkId, count);
			} else if (action.equals("ccping.receive_message")) {
				String message = intent.getStringExtra("MESSAGE");
				int talkId = intent.getIntExtra("talk_id", 0);
				long lastTime = intent.getLongExtra("Time", 0);
				int lastType = intent.getIntExtra("type", 0);
				boolean carbon = intent.getBooleanExtra("carbon", false);
				boolean send_out = intent.getBooleanExtra("send_out", false);
				boolean enableCount = true;
				if (carbon && send_out){
					enableCount = false;
				}
				String jidMember = intent.getStringExtra("JID");
				if (jidMember != null && mServerService!= null && mServerService.getTimeLogin() < 1){
					enableCount = false;
				}
				mBuddyList.insertOrUpdate(talkId, lastType, lastTime, message, enableCount);
			} else if (action.equals("ccping.clear_count")) {
				int talkId = intent.getIntExtra("talk_id", 0);
				mBuddyList.clearCount(talkId);
			} else if (action.equals("ccping.rm_chat")) {
				int talkId = intent.getIntExtra("talk_id", 0);
				mBuddyList.removeItem(talkId);
				mBuddyList.refresh();
			} else if (action.equals("ccping.secured.rm_chat")) {
				String thread = intent.getStringExtra("thread");
				mBuddyList.setDisabled(thread);
				mBuddyList.refresh();
			} else if (action.equals("ccping.room_exit")) {
				mBuddyList.refresh();
			} else if (action.equals("ccping.room_created")) {
				String message = getString(R.string.joined_room);
				int talkId = intent.getIntExtra("talk_id", 0);
				long lastTime = DateUtils.nowTime();
				int lastType = 0;
				mBuddyList.insertOrUpdate(talkId, lastType, lastTime, message, false);
			} else if (action.equals("ccping.transfer.incoming")){
				mBuddyList.refresh();
			} else if (action.equals("ccping.setup_done")
					|| action.equals("ccping.xmpp.conn_success")
					|| action.equals("ccping.login_done")
					|| action.equals("ccping.lost_connection")
					|| action.equals("ccping.connect_fail")
					|| action.equals("ccping.xmpp.conn_failed")
					|| action.equals("ccping.server_shutdown")) {
				// connection changes only update the status icon above
			}  else if (action.equals("ccping.refresh_chatlist")) {
				mBuddyList.refresh();
			}  else if (action.equals("ccping.message_removed")) {
				mBuddyList.refresh();
			}  else if (action.equals("ccping.refresh_chatscreen")) {
				mBuddyList.refreshLastMsg();
			}  else if (action.equals("ccping.contact_load")) {
				boolean error = intent.getBooleanExtra("err", false);
				if (error == false) {
					Log.e(TAG + ":onReceive",
							"Receive action. CONTACT_LOAD with error is False ! Call mContactsList.refreshView()");
					mBuddyList.refreshView();
				}
			}  else if (action.equals("ccping.close_chat_screen_done")) {
				if (newChat == true) {
					newChat = false;
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Log.e("AFTER CLOSE CHAT SCREEN DONE", "Start new CHAT SCREEN");
							loadingChat(Jid,group,encrypt);
						}
					}, 200);
				}
			} else if (action.equals("ccping.message_expired")) {
				int talkId = intent.getIntExtra("talk_id", 0);
				boolean updateTalk = intent.getBooleanExtra("update_talk", false);
				if (talkId > 0 && updateTalk) {
					mBuddyList.checkLastMessageOfTalk(talkId);
				}
			} else if (action.equals("ccping.hide_loading")) {
				if (mPrefs == null) {
					mPrefs = Prefs.get(mServerService);
				}
				try {
					boolean alreadyGet = mPrefs.getBoolean("get_last_20_messages", false);
					if (!alreadyGet) {
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mBuddyList.refresh();
							}
						}, 20000);
					}
				} catch (Exception e) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mBuddyList.refresh();
						}
					}, 20000);
				}
			} else if (action.equals("ccping.update_guest_name")) {
				String username = intent.getStringExtra("username");
				String userId = intent.getStringExtra("user_id");
				if (mBuddyList != null) {
					mBuddyList.updateTalkName(username, userId);
				}
			}else if (action.equals("ccping.update_lock_all_secure_chat") || action.equals("ccping.update_lock_secure_chat")) {
				if (mBuddyList != null) {
					mBuddyList.refreshView();
				}
			} 
		}

	};
	private String Jid;
	private boolean group;
	private boolean encrypt;
	private boolean newChat = false;
	Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			
			}
			return false;
		}
	});
	private ServerService mServerService = null;

	public ChatListScr() {
		super(null);
		mTabTag = ChatsTab.TAG;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Long startTime = DateUtils.nowTime();
		mTabHost = (ITabHost) getActivity();
		mLayout = (ViewGroup) inflater.inflate(R.layout.chat_list_layout, container, false);
		mLayout.findViewById(R.id.btn_edit).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_clear).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_multi_chat).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_start_secure_chat).setOnClickListener(this);

		imageStatusConnectivity = (ImageView) mLayout.findViewById(R.id.status_connection);
		imageStatusConnectivity.setImageResource(imageStatus);
		mEditTextSearch = (TabbedEditText) mLayout.findViewById(R.id.search);
		mEditTextSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mBuddyList.filtData(s.toString());
			}
		});
		mEditTextSearch.setHost(mTabHost, mLayout.findViewById(R.id.gap));
		mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				mEditTextSearch.hideSoftInput();
				return false;
			}
		});

		final SecuredChat.Callback onSubmit = new SecuredChat.Callback() {

			@Override
			public void handle(TalkLine talk, String pass) {
				if (!ChatScr.active) {
					ChatScr chatBox = new ChatScr(talk.target);
					if (pass != null) {
						mServerService.addSecureThread(talk.thread, pass, 0);
						if (mBuddyList != null){
							mBuddyList.refreshView();
						}
					}
					chatBox.setSecure(talk.thread, pass, (talk.securedTalk != null) ? talk.securedTalk.type : 0);
					launch(chatBox);
				}
			}
		};

		passBox = new SecuredChat.PasswordBox(getActivity(), onSubmit, onSubmit);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction("ccping.hide_loading");
		filter.addAction("ccping.message_expired");
		filter.addAction("ccping.user_status_change");
		filter.addAction("ccping.user_status_clear");
		filter.addAction("ccping.receive_message");
		filter.addAction("ccping.transfer.incoming");
		filter.addAction("ccping.setup_done");
		filter.addAction("ccping.room_exit");
		filter.addAction("ccping.rm_chat");
		filter.addAction("ccping.secured.rm_chat");
		filter.addAction("ccping.room_created");
		filter.addAction("ccping.change_tab");
		filter.addAction("ccping.setup_done");
		filter.addAction("ccping.xmpp.conn_success");
		filter.addAction("ccping.login_done");
		filter.addAction("ccping.lost_connection");
		filter.addAction("ccping.connect_fail");
		filter.addAction("ccping.xmpp.conn_failed");
		filter.addAction("ccping.server_shutdown");
		filter.addAction("ccping.refresh_chatlist");
		filter.addAction("ccping.refresh_chatscreen");
		filter.addAction("ccping.contact_load");
		filter.addAction("ccping.clear_count");
		filter.addAction("ccping.close_chat_screen_done");
		filter.addAction("ccping.message_removed");
		filter.addAction("ccping.talk_count_decrease");
		filter.addAction("ccping.update_guest_name");
		filter.addAction("ccping.update_lock_all_secure_chat");
		filter.addAction("ccping.update_lock_secure_chat");
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
			mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
		}

		mBuddyList = new BuddyList(getActivity().getBaseContext(), mLayout);
		mBuddyList.build();
		mServerService = mTabHost.getService();

		if (mServerService != null) {
			mBuddyList.refresh();
			updateStatusConnectivity();
		} else {
			((ITabHost) getActivity()).getObservable().addObserver(this);
		}

		setHasOptionsMenu(false);
		Long endTime = DateUtils.nowTime();
		Log.e(TAG + ":onCREate", "total time: " + (endTime - startTime));
		return mLayout;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDetach() {
		Log.i(TAG, "onDetach");
		super.onDetach();
		if (mLocalBroadcastManager != null)
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data != null) {
			mTabHost.getObservable().deleteObserver(this);
			mServerService = (ServerService) data;
			mBuddyList.refresh();
		}
	}

	private void showItemActions(final TalkLine talk) {
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.select_an_option);

		if (talk.contact != null && talk.contact.getUsername() != null && talk.contact.getUsername().equals("admin")){
			CharSequence[] items = { getString(R.string.delete_conversation) };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						if (ChatScr.active) {
							Toast.makeText(getActivity(), R.string.cannot_delete_this_conversation, Toast.LENGTH_SHORT).show();
							return;
						}
						deleteTalk(talk);
						break;
					}
					dialog.dismiss();
				}
			});
		} else {
			CharSequence[] items = { getString(talk.groupChat() ? R.string.view_group_info : R.string.view_contact_info), getString(R.string.delete_conversation) };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						if (talk.groupChat()) {
							if (!ChatScr.active) {
								launch(new RoomInfoScr(getTag(), talk.target));
							}
						} else {
							((ITabHost) getActivity()).changeTab(ContactsTab.TAG);
							mLocalBroadcastManager.sendBroadcast(new Intent("ccping.view_contact_info").putExtra("JID", talk.contact.getJid()));
						}
						break;
					case 1:
						if (ChatScr.active) {
							Toast.makeText(getActivity(), R.string.cannot_delete_this_conversation, Toast.LENGTH_SHORT).show();
							return;
						}
						deleteTalk(talk);
						break;
					default:
						break;
					}
					dialog.dismiss();
				}
			});
		}
		builder.show();
	}

	private void deleteTalk(final TalkLine talk) {
		final ProgressDialog mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
		new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object... params) {
				Boolean success;
				try {
					if (talk.groupChat()) {
						mServerService.leaveRoomAndDeleteDB(talk.target);
					} else {
						mServerService.deleteTalk(talk);
					}
					mServerService.cancelNotificationID();
					success = true;
				} catch (Exception e) {
					success = false;
				}
				return success;
			}

			protected void onPostExecute(Object result) {
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					if (result.equals(true)) {
						if (mBuddyList !=null){
							mBuddyList.removeItem(talk.id);
						}
						Toast.makeText(getActivity(), R.string.delete_conversation_successfully, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), R.string.an_error_occured_during_deleting_conversation, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear:
			mEditTextSearch.hideSoftInput();
			mEditTextSearch.setText(null);
			break;
		case R.id.btn_edit:
			if (!ChatScr.active) {
				mEditTextSearch.hideSoftInput();
				launch(new ChatListEditScr(getTag(), mBuddyList.getData()));
			}
			break;
		case R.id.btn_multi_chat:
			if (!ChatScr.active) {
				mEditTextSearch.hideSoftInput();
				launch(new StartNewChatSrc(R.id.tab_chats_container+TAG, null));
			}
			break;
		case R.id.btn_start_secure_chat:
			if (!ChatScr.active) {
				mEditTextSearch.hideSoftInput();
				if (mServerService != null && mServerService.isReady()) {
					launch(new StartNewChatSrc(R.id.tab_chats_container+TAG, null, true));
				} else {
					UIUtils.alert(getActivity(), R.string.you_are_in_offline_mode);
				}
			}
			break;
		}
	}

	public void updateStatusConnectivity() {
		if (mServerService != null) {
			imageStatus = mServerService.isLoggedIn() ? R.drawable.online_status : R.drawable.offline_status;
			imageStatusConnectivity.setImageResource(imageStatus);
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		updateStatusConnectivity();		
		handleMsgNotificationBar();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	private SecuredChat.PasswordBox passBox;

	private class BuddyList extends AbstractListBuilder<TalkLine> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Filter.FilterListener {

		private static final int COUNT = 7;
		private static final int DATE = 3;
		private static final int DIS_ICON = 6;
		private static final int ICON = 0;
		private static final int KEY = 4;
		private static final int MESG = 2;
		private static final int MESG_ICON = 5;
		private static final int NAME = 1;
		private ListView mListView;
		private String mFilterStr;
		private Filter mFilter;
		private final Set<Integer> mDeleting = new HashSet<Integer>();
		private static final int threshold = 0;
		private static final int DV_WEB = 8;
		private static final int DV_COMPUTER = 9;
		private static final int DV_PHONE = 10;

		public BuddyList(Context context, ViewGroup parent) {
			super(context, parent);
		}

		@Override
		public void notifyDataChange() {
			try {
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
			filtData(mFilterStr);
		}

		@Override
		public void notifyScrollView(boolean up) {

		}

		public void filtData(final String filterText) {
			if (filterText == null || filterText.length() >= threshold) {
				mFilterStr = filterText;
				mFilter.filter(mFilterStr);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onFilterComplete(int count) {
			if (count > 0) {
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter.notifyDataSetInvalidated();
			}
		}

		@Override
		public void setResource(Object res) {

		}

		@Override
		public void refresh() {
			super.refresh();
		}

		public void refreshView() {
			notifyDataChange();
			super.refresh();
		}

		private void updateTalkCount(int talkId, int count) {
			synchronized (mData) {
				for (int i = 0; i < mData.size(); i++) {
					TalkLine talk = mData.get(i);
					if (talk.id == talkId) {
						talk.count = count;
						notifyDataChange();
						break;
					}
				}
			}
		}

		private void updateTalkName(String username, String userId) {
			synchronized (mData) {
				for (int i = 0; i < mData.size(); i++) {
					TalkLine talk = mData.get(i);
					if (talk.target.startsWith(username) && talk.userType == 1) {
						if (StrUtils.isNotEmpty(userId)) {
							talk.contact.setUserId(userId);
							talk.displayName = userId;
						} else {
							talk.displayName = "+" + talk.contact.getPhoneNo();
						}
						notifyDataChange();
					}
				}
			}
		}

		private void insertOrUpdate(int talkId, int lastType, long lastTime, String lastMsg, boolean enableCount) {
			synchronized (mData) {
				for (int i = 0; i < mData.size(); i++) {
					TalkLine talk = mData.get(i);
					if (talk.id == talkId) {
						talk.lastMsg = lastMsg;
						talk.lastTime = lastTime;
						talk.lastType = lastType;
						talk.count = enableCount ? talk.count + 1 : talk.count;
						if (i > 0) {
							mData.remove(i);
							mData.add(0, talk);
						}
						notifyDataChange();
						return;
					}
				}
				if (talkId > 0) {
					addItem(talkId);
				} else {
					Log.wtf("ChatListScr:addItem", "could not find talk id [" + talkId + "] / " + lastMsg);
				}
			}
		}

		private void clearCount(int talkId) {
			synchronized (mData) {
				for (int i = 0; i < mData.size(); i++) {
					TalkLine talk = mData.get(i);
					if (talk.id == talkId) {
						talk.count = 0;
						notifyDataChange();
						break;
					}
				}
			}
		}

		public void addItem(int talkId) {
			TalkLine talk = TalkDAO.getTalkById(mCtx, talkId);
			if (talk != null) {
				if (talk.singleChat()) {
					Contact contact = ContactDAO.getContactByPhoneNo(mCtx, talk.name);
					populateInfo(talk, contact);
				} else {
					populateInfo(talk, null);
				}
				mData.add(0, talk);
				notifyDataChange();
			} else {
				Log.wtf(TAG, "could not find talk id [" + talkId + "]");
			}
		}

		public void removeItem(int talkId) {
			Iterator<TalkLine> iter = mData.iterator();
			TalkLine talk;
			while (iter.hasNext()) {
				talk = iter.next();
				if (talk.id == talkId) {
					iter.remove();
				}
			}
			notifyDataChange();
		}

		public void setDisabled(String thread) {
			Iterator<TalkLine> iter = mData.iterator();
			TalkLine talk;
			while (iter.hasNext()) {
				talk = iter.next();
				if (talk.thread != null && talk.thread.equals(thread)) {
					String message = getString(R.string.the_conversation_with) + " " + talk.displayName + getString(R.string.has_been_removed_by_your_friend) + " "+getString(R.string.it_become_readonly_now);
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					if (talk.securedTalk != null) {
						talk.securedTalk.status = 1;
						notifyDataChange();
					}
					break;
				}
			}
		}

		public void checkLastMessageOfTalk(int talkId) {
			Iterator<TalkLine> iter = mData.iterator();
			TalkLine talk;
			while (iter.hasNext()) {
				talk = iter.next();
				if (talk.id == talkId) {
					talk.lastMsg = "";
					talk.lastType = 14;
					notifyDataChange();
					break;
				}
			}
		}

		@Override
		protected void buildLayout(ViewGroup parent) {
			mListView = (ListView) parent.findViewById(android.R.id.list);
			mAdapter = new SearchableAdapter<TalkLine>(this, true);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);
			mFilter = ((SearchableAdapter<TalkLine>) mAdapter).getFilter();
		}

		private void populateInfo(TalkLine talk, Map<String, Contact> contactUMap, Map<String, Contact> guestMap, Map<String, RoomLine> roomMap) {
			try {
				if (talk.singleChat()) {
					boolean isAdmin = false;
					JidUtils.Jid jid = JidUtils.parse(talk.target);
					if (jid != null) {
						Contact contact = contactUMap.get(jid.luser);
						if (contact ==  null){ // Phai la Guest
							contact = guestMap.get(jid.luser);
							if (contact ==  null){ 
								contact = new Contact();
								contact.setCCPing(true);
								contact.setName(getString(R.string.getting_user_info));
								contact.setPhoneNo(jid.lresource);
								contact.setUsername(jid.luser);
								contact.userType = 1;
								if (contact.getUsername().equals("admin")) {
									isAdmin = true;
								} else {
									GuestDAO.addGuest(mCtx, contact);
									mServerService.updateInfoGuestList();
								}
								
							}else {
								if (StrUtils.isNotEmpty(contact.getUserId())) {
									contact.setName(contact.getUserId());
								} else {
									mServerService.updateInfoGuestList();
								}
							}
							talk.contact = contact;
						} else {
							contact.userType = 0;
							talk.contact = contact;
						}
						if (isAdmin == false && talk.contact != null) {
							isAdmin = talk.contact.getUsername().equals("admin");
						}
						if (isAdmin) {
							talk.displayName = getString(R.string.ccping_customer_service);
							talk.userType = 0;
						} else {
							talk.userType = talk.contact.userType;
							talk.displayName = talk.contact.getShortNameOrNull();
							if (talk.displayName == null) {
								if (StrUtils.isNotEmpty(talk.contact.getUserId())) {
									talk.displayName = talk.contact.getUserId(); 
								} else {
									talk.displayName = "+" + talk.contact.getPhoneNo(); 
								}
							}
							if (talk.thread != null) {
								talk.securedTalk = SecuredTalkDAO.getTalk(mCtx, talk.thread);
							}
						}
					} else {
						Log.e(TAG, "cannot parse target " + talk.target);
					}
				} else {
					talk.userType = 2;
					RoomLine line = roomMap.get(talk.target);
					if (line != null) {
						talk.displayName = line.name;
						if (line.readOnly) {
							talk.status = 1;
						} else if (!ContactUtils.checkMember(getActivity(), line)) {
							talk.status = 1;
						}
					} else {
						Log.e(TAG + ":popularInfo", "cannot get info group: " + talk.target);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void populateInfo(final TalkLine talk, Contact single) {
			try {
				if (talk.singleChat()) {
					boolean isAdmin = false;
					if (single ==  null) {
						JidUtils.Jid jid = JidUtils.parse(talk.target);
						if (jid == null) {
							Log.e(TAG, "cannot parse target " + talk.target);
							return;
						} else {
							Contact contact = ContactDAO.getContactByUsername(mCtx, jid.luser);
							if (contact != null){	// Phai la contact				
								contact.userType = 0;
								talk.contact = contact;
								// update target
								talk.target = jid.bareJid+"/"+contact.getPhoneNo();
								talk.name = contact.getPhoneNo();
								TalkDAO.updateTalkTarger(mCtx, talk);
							} else {// Phai la Guest
								contact = GuestDAO.getContactByUsername(mCtx, jid.luser);
								if (contact ==  null) {
									contact = new Contact();
									contact.setCCPing(true);
									contact.setName(getString(R.string.getting_user_info));
									contact.setPhoneNo(jid.lresource);
									contact.setUsername(jid.luser);
									contact.userType = 1;
									if (contact.getUsername().equals("admin")) {
										isAdmin = true;
									} else {
										GuestDAO.addGuest(mCtx, contact);
										mServerService.updateInfoGuestList();
									} 
								} else {
									if (StrUtils.isNotEmpty(contact.getUserId())) {
										contact.setName(contact.getUserId());
									} else {
										mServerService.updateInfoGuestList();
									}
								}
								talk.contact = contact;
							}	
						}
					} else {
						single.userType = 0;
						talk.contact = single;
					} 
					if (isAdmin == false && talk.contact != null) {
						isAdmin = talk.contact.getUsername().equals("admin");
					}
					if (isAdmin) {
						talk.displayName = getString(R.string.ccping_customer_service);
						talk.userType = 0;
					} else {
						talk.userType = talk.contact.userType;
						boolean showUserId = talk.contact.getPriorityUserId() > 0 && StrUtils.isNotEmpty(talk.contact.getUserId());
						talk.displayName = showUserId ? talk.contact.getUserId() : talk.contact.getShortNameOrNull();
						if (talk.displayName == null) {
							if (StrUtils.isNotEmpty(talk.contact.getUserId())) {
								talk.displayName = talk.contact.getUserId(); 
							} else {
								talk.displayName = "+" + talk.contact.getPhoneNo(); 
							}
						}
						if (talk.thread != null) {
							talk.securedTalk = SecuredTalkDAO.getTalk(mCtx, talk.thread);
						}
					}
				} else {
					talk.userType = 2;
					RoomLine line = RoomDAO.getRoomByJid(mCtx, talk.target);
					if (line != null) {
						talk.displayName = line.name;
						if (line.readOnly) {
							talk.status = 1;
						} else if (!ContactUtils.checkMember(getActivity(), line)) {
							talk.status = 1;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected List<TalkLine> buildData() {
			Long populateStart = null;
			Long startTime = DateUtils.nowTime();
			Map<String, Contact> contactUMap = ContactDAO.indexByUsername(mCtx); // User com type =0
			Map<String, Contact> guestMap = GuestDAO.indexByUsername(mCtx); // User not in contact, get on fly
			Map<String, RoomLine> roomMap = RoomDAO.indexByRoomJid(mCtx);
			List<TalkLine> talks = TalkDAO.getTalks(mCtx);
			populateStart = DateUtils.nowTime();
			for (int i = 0; i < talks.size(); i++) {
				TalkLine talk = talks.get(i);
				populateInfo(talk, contactUMap, guestMap, roomMap);
			}
			Log.e("ChatListScr:timeDate", "TIme PopulateInfo Talks : "+(DateUtils.nowTime() - populateStart));
			Collections.sort(talks, new Comparator() {
				public int compare(Object ob1, Object ob2) {
					TalkLine t1 = (TalkLine) ob1;
					TalkLine t2 = (TalkLine) ob2;
					long delta = t2.lastTime - t1.lastTime;
					if (delta < 0) {
						return -1;
					} else if (delta > 0) {
						return 1;
					} else {
						return 0;
					}

				}
			});
			Log.e("ChatListScr:timeDate", "Total Time Build Data: "+(DateUtils.nowTime() - startTime));
			return talks;
		}

		public void refreshLastMsg() {
			Long startTime = DateUtils.nowTime();
			Log.d(TAG + ":refreshLastMsg", "Start refreshLastMsg");
			List<TalkLine> talks = mData;
			for (int i = 0; i < talks.size(); i++) {
				TalkLine talk = talks.get(i);
				if (getActivity() != null && talk != null) {
					MsgInfo lastItem = HistoryDAO.getLastItem(getActivity(), talk.id);
					if (lastItem != null) {
						talk.lastJid = lastItem.bareJid + "/" + lastItem.contactNo;
						talk.lastMsg = lastItem.msgBody;
						talk.lastTime = lastItem.time;
						talk.lastType = lastItem.type;
					}
					if (mServerService != null) {
						TalkDAO.updateLastMessage(mServerService, talk);
					}
				}
			}
			Collections.sort(talks, new Comparator() {
				public int compare(Object ob1, Object ob2) {
					TalkLine t1 = (TalkLine) ob1;
					TalkLine t2 = (TalkLine) ob2;
					long delta = t2.lastTime - t1.lastTime;
					if (delta < 0) {
						return -1;
					} else if (delta > 0) {
						return 1;
					} else {
						return 0;
					}

				}
			});
			notifyDataChange();
			Log.e(TAG + ":refreshLastMsg", "total time build: " + (DateUtils.nowTime() - startTime));
		}

		@Override
		public View buildViewHolder(int type) {
			return mLayoutInflater.inflate(R.layout.chat_list_item, null, false);
		}

		@Override
		public List<View> buildViewHolderContent(View base, int type) {
			List<View> views = new ArrayList<View>();
			views.add(base.findViewById(R.id.icon));
			views.add(base.findViewById(R.id.name));
			views.add(base.findViewById(R.id.mesg));
			views.add(base.findViewById(R.id.date));
			views.add(base.findViewById(R.id.chat_icon));
			views.add(base.findViewById(R.id.mesg_icon));
			views.add(base.findViewById(R.id.dis_con));
			views.add(base.findViewById(R.id.count_messages));
			views.add(base.findViewById(R.id.ic_dv_web)); 
			views.add(base.findViewById(R.id.ic_dv_computer)); 
			views.add(base.findViewById(R.id.ic_dv_phone));
			return views;
		}

		protected synchronized void clearStatus(String strJid) {
			if (strJid != null) {
				JidUtils.Jid jid = JidUtils.parse(strJid);
				if (jid != null) {
					boolean notiy = false;
					for (TalkLine talk : mData) {
						if (talk.singleChat()) {
							if (jid != null && talk.target.contains(jid.bareJid)) {
								Log.e(TAG + ":clearStatus", talk.target + " == " + jid.bareJid);
								talk.setOnline(false, null);
								notiy = true;
							}
						}
					}
					if (notiy) {
						notifyDataChange();
					}
				}
			}

		}

		protected synchronized void userStatusChanged(Intent intent) {
			String strJid = intent.getStringExtra("JID");
			JidUtils.Jid jid = JidUtils.parse(strJid);
			for (TalkLine talk : mData) {
				if (talk.singleChat()) {
					if (jid != null && talk.target.contains(jid.bareJid)) { 
						try {
							if(mServerService.isInternetActive()){
								Presence p = mServerService.getPresenceFull(talk.target);
								if (p != null && p.isAvailable()) {
									talk.setOnline(true, p);
								} else {
									talk.setOnline(false, null);
								}
							} else {
								talk.setOnline(false, null);
							}
						} catch (Exception e) {
							if (talk !=null){
								talk.setOnline(false, null);
							}
						}
					}
				} else { 
					talk.setOnline(false, null);
				}
			}
			notifyDataChange();
		}

		@Override
		public void buildViewHolderContentData(int pos, List<View> views, List<TalkLine> data) {
			if (data != null && data.size() > 0) {

				TalkLine talk = data.get(pos);
				TextView nameView = (TextView) views.get(NAME);
				ImageView mesgIcon = (ImageView) views.get(MESG_ICON);
				TextView mesg = (TextView) views.get(MESG);

				if (StrUtils.isNotEmpty(talk.displayName)) {
					nameView.setText(talk.displayName.trim());
				} else {
					nameView.setText(R.string.no_name);
				}
				boolean disabled = talk.status == 1;
				((View) nameView.getParent()).setBackgroundColor(talk.singleChat() ? (disabled ? Color
								.parseColor("#500099CC") : 0) : 0);
				views.get(DIS_ICON).setVisibility((disabled) ? View.VISIBLE : View.GONE);

				TextView countView = (TextView) views.get(COUNT);
				boolean notCount = talk.count == 0;
				String count = String.valueOf(talk.count);
				countView.setVisibility(notCount ? View.GONE : View.VISIBLE);
				countView.setText(count);
				countView.setTextColor(Color.WHITE);

				countView.setBackgroundResource(R.drawable.bg_count);

				if (talk.singleChat() && talk.statusNotReady()) {
					if(mServerService.isInternetActive()){
						Presence p = mServerService.getPresenceFull(talk.target);
						if (p != null && p.isAvailable()) {
							talk.setOnline(true, p);
						} else {
							talk.setOnline(false, null);
						}
					} else {
						talk.setOnline(false, null);
					}
				}
				if (talk.isEncrypted()) {
					if (talk.securedTalk != null) {
						mesgIcon.setImageResource(R.drawable.ic_lock_tiny);
						mesg.setText(talk.securedTalk.title);
					} else if (mDeleting.add(talk.id)) {
						deleteTalk(talk);
					}
				} else {
					int msgIconId = UIUtils.chatResId(talk.lastType);
					int msgTextId = UIUtils.chatTextId(talk.lastType, true);
					mesgIcon.setImageResource(msgIconId);
					if (msgTextId > 0) {
						mesg.setText(msgTextId);
					} else {
						mesg.setText(UIUtils.getSmiledText(mCtx, talk.lastMsg, 35));
					}
				}
				if (talk.lastTime != 0) {
					((TextView) views.get(DATE)).setText(DateUtils.toFullDate(mCtx, talk.lastTime));
				} else {
					((TextView) views.get(DATE)).setText("");
				}

				int targetIconId = ContactUtils.getAvatarId(talk.userType);
				ImageView iconView = (ImageView) views.get(ICON);
				iconView.setImageResource(targetIconId);
				ImageView maskIcon = (ImageView) views.get(KEY);
				maskIcon.setVisibility(View.GONE);
				if (talk.isEncrypted()) {
					maskIcon.setVisibility(View.VISIBLE);
					maskIcon.setImageResource(mServerService.isTalkUnLocked(talk.thread) ? R.drawable.ic_unlock_tiny
							: R.drawable.ic_lock_tiny);
				} else {
					maskIcon.setVisibility(View.GONE);
				}
				nameView.setTextColor(talk.isOnline() ? Color.GREEN : Color.WHITE);
				ImageView ic_web = (ImageView) views.get(DV_WEB);
				ImageView ic_computer = (ImageView) views.get(DV_COMPUTER);
				ImageView ic_phone = (ImageView) views.get(DV_PHONE);
				if (talk.isOnline() && talk.singleChat()){
					ic_web.setVisibility(talk.isOnlineWeb()?View.VISIBLE:View.GONE);
					ic_computer.setVisibility(talk.isOnlineComputer()?View.VISIBLE:View.GONE);
					ic_phone.setVisibility(talk.isOnlinePhone()?View.VISIBLE:View.GONE);
				} else {
					ic_web.setVisibility(View.GONE);
					ic_computer.setVisibility(View.GONE);
					ic_phone.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mEditTextSearch.hideSoftInput();
			final TalkLine talk = (TalkLine) ((Adapter) parent.getAdapter()).getItem(position);
			if (mServerService != null && !talk.isEncrypted())
				TalkDAO.resetCount(mServerService, talk);
			mTabHost.triggerTabBar(false);
			if (talk.groupChat()) {
				if (!ChatScr.active) {
					launch(ChatScr.MUC(talk.target));
				} else {
					Log.e(TAG + ":groupChat", "Chat Screen is active! DONT LAUNCH MUC CHATBOX");
				}
			} else {
				if (talk.isEncrypted()) {
					if (talk.securedTalk != null) {
						String pass = mServerService.getPassUnlockThread(talk.thread);
						if (pass != null) {
							if (!ChatScr.active) {
								ChatScr chatBox = new ChatScr(talk.target);
								if (pass!= null){
									mServerService.addSecureThread(talk.thread, pass, 0); 
								}
								chatBox.setSecure(talk.thread, pass, talk.securedTalk.type);
								launch(chatBox);
							}
						} else {
							mTabHost.hideSoftInput(true);
							passBox.showUp(talk);
						}
					} else {
						deleteTalk(talk);
					}
				} else {
					if (!ChatScr.active) {
						ChatScr chatBox = new ChatScr(talk.target);
						launch(chatBox);
					} else {
						Log.e(TAG + ":SINGLE", "Chat Screen is active! DONT LAUNCH CHATBOX");
					}
				}
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (ChatScr.active) {
				mTabHost.triggerTabBar(false);
			} else {
				mEditTextSearch.hideSoftInput();
				final TalkLine talk = (TalkLine) ((Adapter) parent.getAdapter()).getItem(position);
				showItemActions(talk);
			}
			return true;
		}
	}

	private AlertDialog.Builder builder;

	private void handleMsgNotificationBar() {
		if(mServerService != null){
			Intent resultIntent = getActivity().getIntent();
			Jid = resultIntent.getStringExtra("notification_jid");
			group = resultIntent.getBooleanExtra("notification_group", false);
			encrypt = resultIntent.getBooleanExtra("notification_encrypt", false);
			if (Jid != null && mServerService.isShowMsgNotification()) {
				mServerService.cancelNotificationID();
				if (!ChatScr.active) {
					loadingChat(Jid,group,encrypt);
				} else {
					// Close ChatScreen
					newChat = true;
					if (mLocalBroadcastManager != null) mLocalBroadcastManager.sendBroadcast(new Intent("ccping.close_chat_screen"));
				}
			}
		}
	}
	
	private void loadingChat (String Jid,boolean group,boolean encrypt){
		if (group) {
			launch(ChatScr.MUC(Jid));
		} else {
			if (encrypt) {
				String username = Prefs.getUser(getActivity());
				List<TalkLine> talks = TalkDAO.getTalks(getActivity(), username);
				for (int i = 0; i < talks.size(); i++) {
					TalkLine talk = talks.get(i);
					if (talk.isEncrypted() && talk.target.equals(Jid)) {
						ChatScr chatBox = new ChatScr(talk.target);
						chatBox.setSecure(talk.thread, null, talk.type_thread);
						launch(chatBox);
						MyTabActivity.active = true;
						break;
					}
				}
			} else {
				launch(new ChatScr(Jid));
			}
		}
		MyTabActivity.active =true;
	}
}
