/*
 * Shows one conversation, either a one-to-one talk or a group room, as a fragment inside the chats
 * tab. onCreateView resolves the talk for mTarget through the service and builds the inner MsgList
 * over the stored history. It then wires MediaHandler and ChatEditor to the layout and fills the
 * header from the contact or room record. While the fragment is resumed, a local broadcast
 * receiver routes service events into MsgList, which keeps messages, date breakers and at most one
 * trailing typing line in mData; these events cover new messages, state and ack changes,
 * transfers, connectivity, typing and expiry. Work that must wait for layout, such as scrolling,
 * list notifications and read receipts, is posted to mHandler as message codes. onResume registers
 * the receiver and re-enters the talk, and onPause/onDestroy leave it and reset counters.
 */
package com.privotra.thetachat.scr.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.thetachat.beans.Actions;
import com.privotra.thetachat.beans.AttachInfo;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.beans.RoomLine;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.DbProvider;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.RoomDAO;
import com.privotra.thetachat.db.SecuredTalkDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.mgr.ChatEditor;
import com.privotra.thetachat.mgr.MediaHandler;
import com.privotra.thetachat.mgr.SecuredChat;
import com.privotra.thetachat.scr.AutostartService;
import com.privotra.thetachat.scr.ContactChooser;
import com.privotra.thetachat.scr.MyTabActivity;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.ChatsTab;
import com.privotra.thetachat.scr.tab.ContactsTab;
import com.privotra.thetachat.scr.view.ChatEditText;
import com.privotra.thetachat.scr.view.PullToRefreshListView;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.util.AndroidUtils;
import com.privotra.thetachat.util.ContactUtils;
import com.privotra.thetachat.util.DateUtils;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;
import com.privotra.thetachat.widget.AbstractListBuilder;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.MultiLayoutAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mTalk, mService, mSecuredChat, msgListBuilder and mTabTag are not declared in this class, so
 * they are inherited from ChatBox; both the outer fragment and the inner MsgList read and write
 * them.
 */
public class ChatScr extends ChatBox implements View.OnClickListener {
	public static final String	TAG							= ChatScr.class.getSimpleName();
	/**
	 * Message codes for mHandler; the values only need to differ from each other, and 4 is not
	 * handled by the switch.
	 */
	private static final int	SCROLL_DOWN					= 0;
	private static final int	SCROLL_UP					= 1;
	private static final int	REFRESH_LIST				= 2;
	private static final int	DATA_NOTIFY					= 3;
	private static final int	SCROLL_DOWN_AND_SENT_READ_RECEIPT = 6;
	private static final int	REFRESH_COMPLETE			= 5;
	/**
	 * Static, so it is shared by every ChatScr instance; sendMessageReadReceipt and the last-seen
	 * callback check it, and it is set in onCreateView and onResume and cleared in onPause or when
	 * onResume finds no talk.
	 */
	public static boolean		active						= false;
	/**
	 * Flipped by the ACTION_SCREEN_ON and ACTION_SCREEN_OFF broadcasts; read receipts are only
	 * sent while it is true.
	 */
	public static boolean		screenOn;

	private ITabHost			mTabHost;
	private EditText			txtMsg;
	public ChatEditor			mEditor;
	public ViewGroup			mLayout;

	private boolean				roomOwner, roomMember;
	private ProgressDialog		mProgressDialog;

	public MsgList				msgList;
	private RoomLine			roomLine;

	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * typeThread and mThread are filled by setSecure before the view is built; a non-empty mThread
	 * shows the lock button and both are passed to findOrCreateTalk.
	 */
	public int					typeThread = 0;
	public String				mThread;
	/**
	 * Resource part of the target JID, set only for single chats; used as the number for call and
	 * SMS and for the "+number" fallback name.
	 */
	private String				mContactNo;

	private ImageView			imageStatusConnectivity;
	/**
	 * Set from the room record in populateRoom and from connectivity broadcasts; while true,
	 * populateStatus skips the last-seen request.
	 */
	private boolean				readOnly;

	/**
	 * Holds the drawable id currently shown by imageStatusConnectivity, recomputed on each
	 * connectivity broadcast.
	 */
	private int					imageStatus	= R.drawable.offline_status;

	public MediaHandler			mediaHandler;
	/**
	 * MsgList.refresh scrolls to the top when this is true and to the bottom otherwise.
	 */
	private boolean				isLoadAll;
	/**
	 * Draft text from setMessage; onResume copies it into the input box whenever it is non-empty.
	 */
	private String				message;
	public boolean				inGroup;
	/**
	 * Set by MsgList item click and long click and then read by showItemActions and its dialog
	 * callbacks, so the dialog acts on the last touched row.
	 */
	MsgInfo selectedItem;
	/**
	 * When still null at onCreateView, the bare layout is returned with nothing wired, which is
	 * what the no-argument constructor produces.
	 */
	public String				mTarget	= null;
	/**
	 * Last-seen request started in populateStatus; onDestroy cancels it if one was created.
	 */
	private CallService			cs;
	/**
	 * Page size for the first history load in buildData and for each older page fetched by
	 * getRefreshTask.
	 */
	public static final int LIMIT = 10;

	/**
	 * Handler.Callback runs on the looper of the thread that builds the fragment, which lets
	 * receiver and AsyncTask code defer list work with delays; returning false lets the Handler's
	 * own empty handleMessage run as well.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// msgList is still null after an early return from onCreateView, so posted messages
			// that arrive then are dropped.
			if (msgList != null) {
				switch (msg.what) {
					case SCROLL_DOWN:
						msgList.scrollTo(false);
						break;
					case SCROLL_UP:
						msgList.scrollTo(true);
						break;
					case REFRESH_LIST:
						msgList.refresh();
						break;
					case DATA_NOTIFY:
						msgList.notifyDataChange();
						break;
					case REFRESH_COMPLETE:
						msgList.mListView.onRefreshComplete();
						break;
					// Group talks only scroll, because read receipts are sent for single chats
					// only; with no talk, nothing is done.
					case SCROLL_DOWN_AND_SENT_READ_RECEIPT:
						if (mTalk != null) {
							if (mTalk.groupChat()) {
								msgList.scrollTo(false);
							} else {
								msgList.sendMessageReadReceipt();
								msgList.scrollTo(false);
							}
						}
						break;
					default:
						break;
				}
			}
			return false;
		}
	});
	
	/**
	 * Leaves mTarget null, so onCreateView shows an empty layout; the previous screen tag is the
	 * container id's digits followed by ChatListScr.TAG.
	 */
	public ChatScr() {
		super(R.id.tab_chats_container + ChatListScr.TAG);
		mTabTag = ChatsTab.TAG;
	}

	public ChatScr(String previousScrTag, String target) {
		super(previousScrTag);
		mTarget = target;
		mTabTag = ChatsTab.TAG;
	}

	/**
	 * inGroup must be set before onCreateView, because it decides between the room and contact
	 * branches and keeps mContactNo null for rooms.
	 */
	public static ChatScr MUC(String target) {
		ChatScr frag = new ChatScr(R.id.tab_chats_container + ChatListScr.TAG, target);
		frag.inGroup = true;
		return frag;
	}

	public ChatScr(String target) {
		this(R.id.tab_chats_container + ChatListScr.TAG, target);
	}

	/**
	 * Must run before onCreateView so that mThread and typeThread reach findOrCreateTalk and the
	 * SecuredChat exists when the lock button is initialised.
	 */
	public void setSecure(String thread, String password, int type) {
		mThread = thread;
		typeThread = type;
		mSecuredChat = new SecuredChat(password, type);
	}

	public void setMessage(String Message) {
		message = Message;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both flags are set before the early return, so an empty screen also counts as active.
		ChatScr.active = true;
		screenOn = true;
		Log.i(TAG, "onCreateView");
		Long startTime = DateUtils.nowTime();
		mLayout = (ViewGroup) inflater.inflate(R.layout.chat_layout, container, false);
		if (mTarget == null) {
			return mLayout;
		}
		// A null listener clears any click handler on the chat box container.
		mLayout.findViewById(R.id.chat_box).setOnClickListener(null);
		mTabHost = (ITabHost) getActivity();
		mService = mTabHost.getService();
		// The initial online/offline icon reflects the login state at creation; later changes
		// arrive through connectivity broadcasts.
		imageStatus = mService.isLoggedIn() ? R.drawable.online_status : R.drawable.offline_status;
		imageStatusConnectivity = (ImageView) mLayout.findViewById(R.id.status_connection);
		imageStatusConnectivity.setImageResource(imageStatus);
		JidUtils.Jid jid = JidUtils.parse(mTarget);
		if (!inGroup) {
			mContactNo = jid.lresource;
		}

		// Returns the talk shared with the service; every later step reads mTalk, so nothing below
		// may run if this fails.
		mTalk = mService.findOrCreateTalk(mTarget, mThread, typeThread, mContactNo, inGroup);
		boolean encrypedEnabled = StrUtils.isNotEmpty(this.mThread);

		ImageButton lock = (ImageButton) mLayout.findViewById(R.id.btn_enc);
		ImageView	image = (ImageView) mLayout.findViewById(R.id.icon);

		lock.setVisibility(encrypedEnabled ? View.VISIBLE : View.GONE);
		// With no SecuredChat, the lock button still shows whenever mThread is non-empty but is
		// never initialised here.
		if (mSecuredChat != null) {
			mSecuredChat.init(this, lock, image);
		}
		UIUtils.setChatBackground(getActivity(), mLayout.findViewById(R.id.bg_chat_screen));

		// msgList is also stored in the inherited msgListBuilder so ChatBox can reach the same
		// list; build() runs buildLayout and buildData.
		msgList = new MsgList(getActivity(), mLayout);
		msgListBuilder = msgList;
		msgList.build();

		mLayout.findViewById(R.id.btn_chat_more).setOnClickListener(this);
		mediaHandler = new MediaHandler(this);
		mediaHandler.prepareChat(mLayout, msgList);
		// Input starts read-only when the service is not logged in, until a login or connect
		// broadcast clears it.
		mediaHandler.setReadOnly(!mService.isLoggedIn());
		mEditor = new ChatEditor(this, mService);
		mEditor.onInit(mLayout);
		mEditor.onEdit(false);
		if (mTalk.singleChat()) {
			Contact contact =  ContactUtils.findOrSetGuest(getActivity(), jid);
			// A contact without a username cannot be shown; the alert's button deletes the talk
			// and goes back, and the early return leaves mLocalBroadcastManager null, so onResume
			// registers no receiver.
			if (contact.getUsername() == null) {
				UIUtils.alert(getActivity(),  R.string.cannot_get_contact_info, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mService != null) {
							mService.deleteTalk(mTalk);
						}
						onBack();
					}
				}, false);
				return mLayout;
			}

			mTalk.contact = contact;
			// An admin contact is shown with a fixed name and icon, userType forced to 0, and
			// sending, timer, status and pull-to-refresh disabled.
			if (mTalk.contact.isAdmin()) {
				mTalk.contact.userType = 0;
				image.setBackgroundResource(R.drawable.ic_user);
				((TextView) mLayout.findViewById(R.id.name)).setText(R.string.ccping_customer_service);
				mLayout.findViewById(R.id.btn_timer).setVisibility(View.GONE);
				mLayout.findViewById(R.id.btn_media).setEnabled(false);
				mLayout.findViewById(R.id.btn_send).setEnabled(false);
				mLayout.findViewById(R.id.txt_msg).setEnabled(false);
				mLayout.findViewById(R.id.icon).setOnClickListener(null);
				mLayout.findViewById(R.id.status_image).setVisibility(View.GONE);
				mLayout.findViewById(R.id.info).setVisibility(View.GONE);
				msgList.setPullToRefresh(false);
			}else {
				mLayout.findViewById(R.id.btn_timer).setVisibility(View.VISIBLE);
				mLayout.findViewById(R.id.btn_timer).setOnClickListener(this);
				setTimerImage();
				int avatarId ;
				if (mTalk.contact.userType == 0) {
					avatarId = R.drawable.ic_user;
				} else {
					avatarId = R.drawable.ic_anonymous;
				}
				image.setBackgroundResource(avatarId);
				// Tapping the avatar opens contact info only in a non-secured chat.
				if (mSecuredChat == null) {
					image.setOnClickListener(this);
				}
				// Example: with no short name and mContactNo "12345", shortName is "+12345"; since
				// mContactNo equals jid.lresource here, the alias lookup below runs and replaces
				// it when ContactDAO has a non-empty name.
				String shortName =  StrUtils.isNotEmpty(contact.getShortNameOrNull()) ? contact.getShortNameOrNull() : "+" + mContactNo;
				if (shortName.equals("+" + jid.lresource)) {
					String aliasName = ContactDAO.getNameByUsername(getActivity(), mService.getAccountNo(), jid.luser);
					shortName = (StrUtils.isEmpty(aliasName)) ? shortName : aliasName;
				}
				((TextView) mLayout.findViewById(R.id.name)).setText(shortName.trim());
				// Null means "this talk's own contact", so populateStatus skips the JID filter and
				// reads presence for mTalk.target.
				populateStatus(null);
			}

		} else {
			// populateRoom returns false and shows its own alert when no room row exists for
			// mTarget; the rest of setup is then skipped.
			if (!populateRoom(false)) {
				return mLayout;
			}
			mLayout.findViewById(R.id.btn_timer).setVisibility(View.VISIBLE);
			mLayout.findViewById(R.id.btn_timer).setOnClickListener(this);
			setTimerImage();
		}

		txtMsg = (ChatEditText) mLayout.findViewById(R.id.txt_msg);
		// The list refresh is posted rather than run, so it executes after onCreateView returns.
		mHandler.sendEmptyMessage(REFRESH_LIST);
		// Obtained only here, so resetTalkCount's broadcast and registerReceiver do nothing until
		// this line has run.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		resetTalkCount();
		closeMenuOpts();
		setHasOptionsMenu(true);
		Log.e(TAG, "onCreate view time tottally: " + (DateUtils.nowTime() - startTime));
		return mLayout;
	}

	
	/**
	 * Called from every onResume; unregistering first keeps the receiver registered once instead
	 * of once per resume.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ccping.amazon_client_exception");
		filter.addAction("ccping.amazon_service_exception");
		filter.addAction("ccping.file_size_limit");
		filter.addAction("ccping.wake_up_locked_screen");
		filter.addAction("ccping.unlock_secure_chat");
		filter.addAction("ccping.message_expired");
		filter.addAction("ccping.message_expiring");
		filter.addAction("ccping.close_chat_screen");
		filter.addAction("ccping.link_not_found");
		filter.addAction("ccping.receive_message");
		filter.addAction("ccping.message_state_change");
		filter.addAction("ccping.ack_state_change");
		filter.addAction("ccping.transfer.incoming");
		filter.addAction("ccping.transfer.progress");
		filter.addAction("ccping.user_status_change");
		filter.addAction("ccping.bg:changed");
		filter.addAction("ccping.room_exit");
		filter.addAction("ccping.secured.rm_chat");
		filter.addAction("ccping.login_done");
		filter.addAction("ccping.setup_done");
		filter.addAction("ccping.lost_connection");
		filter.addAction("ccping.connect_fail");
		filter.addAction("ccping.xmpp.conn_success");
		filter.addAction("ccping.xmpp.conn_failed");
		filter.addAction("ccping.server_shutdown");
		filter.addAction("ccping.change_tab");
		filter.addAction("ccping.message_offline_queue_full");
		filter.addAction("ccping.get_messages_done");
		filter.addAction("ccping.no_more_messages");
		filter.addAction("ccping.message_removed");
		filter.addAction("ccping.chat_state");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("ccping.refresh_chatscreen");
		filter.addAction("ccping.update_guest_name");
		filter.addAction("ccping.contact_load");
		filter.addAction("ccping.update_lock_secure_chat");
		
		
		if(mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
			mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
		}
	}
	
	/**
	 * Runs for every local broadcast in the filter; most branches assume msgList and mTalk exist,
	 * which holds because registration needs mTalk and onCreateView to have reached its end.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			// A missing talk_id reads as 0 and is accepted; ack state changes pass even for other
			// talks because updateAckState matches by packet id and ignores unknown ids.
			int talkId = intent.getIntExtra("talk_id", 0);
			if(talkId > 0 && mTalk.id !=  talkId && !action.equals("ccping.ack_state_change")) {
				// ignore events that belong to another conversation
				return;
			}

			if (action.equals("ccping.receive_message")) {
				// Rebuilds the message from the extras the service put in the intent; absent
				// extras take the defaults given here, such as 0 and false.
				MsgInfo msg = new MsgInfo();
				msg.msgBody = intent.getStringExtra("MESSAGE");
				msg.id = intent.getLongExtra("msg_id", 0);
				msg.pid = intent.getStringExtra("msg_pid");
				msg.type = intent.getIntExtra("type", 0);
				msg.time = intent.getLongExtra("Time", 0);
				msg.extra = intent.getStringExtra("data");
				msg.carbon = intent.getBooleanExtra("carbon", false);
				msg.sendOut = intent.getBooleanExtra("send_out", false);
				msg.msgState = intent.getIntExtra("msg_state", 0);
				msg.option = intent.getIntExtra("option", 0);
				msg.typeExpiry = intent.getStringExtra("type_expiry");
				msg.timeWaitExpiry = intent.getStringExtra("time_wait_expiry");
				msg.setThread(intent.getStringExtra("thread"));
				msg.setVer(intent.getIntExtra("ver_thread", 0));
				msg.setIV(intent.getStringExtra("iv_message"));
				msg.setHMAC(intent.getStringExtra("hmac_message"));
				// Group messages need a sender; a missing JID or the literal "null/null" drops the
				// message instead of adding a row without one.
				if (inGroup) {
					String fromJid = intent.getStringExtra("JID");
					if(fromJid != null && !fromJid.equals("null/null")) {
						JidUtils.Jid jid = JidUtils.parse(fromJid);
						if (jid != null) {
							msg.bareJid = jid.bareJid;
							msg.contactNo = jid.lresource;
						}
					}else {
						Log.e(TAG + ":RECEIVE_MESSAGE", "fromJid is null/null ==== msg:" + msg);
						return;
					}
				}
				// addItem removes any trailing typing line, may insert a date breaker, and
				// schedules a scroll plus read receipt; the unread count is then cleared since the
				// user is looking at the talk.
				msgList.addItem(msg);
				resetTalkCount();
			} else if (action.equals("ccping.message_state_change")) {
				final long msgId = intent.getLongExtra("msg_id", -1);
				final int state = intent.getIntExtra("msg_state", 0);
				// Applied after 200 ms, posted to mHandler so the change lands after any pending
				// addItem for the same message.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						msgList.updateItem(msgId, state);
					}
				}, 200);

			} else if (action.equals("ccping.ack_state_change")) {
				final String msgPId = intent.getStringExtra("msg_pid");
				final int state = intent.getIntExtra("msg_state", 0);
				if(msgPId != null) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							msgList.updateAckState(msgPId, state);

						}
					}, 200);
				}

			} else if (action.equals("ccping.transfer.incoming")) {
				// The attachment row is rebuilt from the history row's extra data; sendOut picks
				// an outgoing or incoming attach line.
				long msgId = Actions.getMsgId(intent);
				String transfer = HistoryDAO.getExtra(getActivity(), msgId);
				String attName = intent.getStringExtra("att_name");
				int attType = intent.getIntExtra("att_type", -1);
				boolean sendOut = intent.getBooleanExtra("send_out", false);
				long time = intent.getLongExtra("Time", 0);
				int state = intent.getIntExtra("msg_state", 0);
				Log.i(TAG, "add transfer line -> (" + msgId + " : " + attName + " )");

				MsgInfo newLine;
				if (sendOut) {
					newLine = MsgInfo.attachOut(attName, time);
				} else {
					newLine = MsgInfo.attachIn(attName, time);
				}
				newLine.extra = transfer;
				newLine.type = attType;
				newLine.state = state;
				msgList.addItem(newLine.withId(msgId));
			} else if (action.equals("ccping.transfer.progress")) {
				// Forwards transfer status and progress to the row with that id; IV and HMAC are
				// stored only when the transfer reaches state 5.
				long msgId = Actions.getMsgId(intent);
				int status = intent.getIntExtra("status", -1);
				double progress = intent.getDoubleExtra("progress", 0);
				String IV = intent.getStringExtra("iv_message");
				String HMAC = intent.getStringExtra("hmac_message");
				Log.i(TAG, "transfer in Progress -> (" + msgId + " : " + status + " : " + progress);
				msgList.updateItem(msgId, status, progress,IV,HMAC);
			} else if (action.equals("ccping.lost_connection") || action.equals("ccping.connect_fail") || action.equals("ccping.xmpp.conn_failed") || action.equals("ccping.server_shutdown")) {// neu ngat ket noi thi view o
				// che do tat
				readOnly = true;
				// Locks media input and shows the offline icon on every kind of disconnect.
				mediaHandler.setReadOnly(readOnly);
				imageStatus = R.drawable.offline_status;
				imageStatusConnectivity.setImageResource(imageStatus);
			} else if (action.equals("ccping.login_done") || action.equals("ccping.setup_done") || action.equals("ccping.xmpp.conn_success")) {
				// A successful login or connect unlocks input unless the intent carries err=true.
				readOnly = intent.getBooleanExtra("err", false);
				mediaHandler.setReadOnly(readOnly);
				imageStatus = readOnly ? R.drawable.offline_status : R.drawable.online_status;
				imageStatusConnectivity.setImageResource(imageStatus);
				if(msgList != null) {
					// Pending read receipts are flushed on reconnect, only for single chats or
					// when no talk is set.
					if (!readOnly && (mTalk == null || mTalk.singleChat())) {
						msgList.sendMessageReadReceipt();
					}
				}

			} else if (action.equals("ccping.user_status_change")) {
				String jid = intent.getStringExtra("JID");
				populateStatus(jid);
			} else if (action.equals("ccping.user_status_clear")) {
				String jid = intent.getStringExtra("JID");
				populateStatus(jid);
			} else if (action.equals("ccping.bg:changed")) {
				UIUtils.setChatBackground(getActivity(), mLayout.findViewById(R.id.bg_chat_screen));

			} else if (action.equals("ccping.room_exit")) {
				String roomJid = intent.getStringExtra("target");
				// Only an exit from this room re-reads the room; populateRoom(true) shows a toast
				// instead of an alert when membership is gone.
				if (roomJid.equals(mTalk.target)) {
					populateRoom(true);
				}
				msgList.notifyDataChange();
			} else if (action.equals("ccping.secured.rm_chat")) {
				String thread = intent.getStringExtra("thread");
				// Marks the secured talk's status as 1 when the peer removed the conversation with
				// this thread.
				if (mTalk.thread != null && mTalk.thread.equals(thread)) {
					String message = "The conversation with " + mTalk.displayName + " has been removed by your friend. It become 'readonly' now";
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					mTalk.securedTalk.status = 1;
				}
				msgList.notifyDataChange();
			} else if (action.equals("ccping.change_tab")) {
				// Leaving or switching tabs first sends a "not composing" state so the peer's
				// typing line goes away.
				if (mTalk != null && mService != null)
					mService.setChatStateComposing(false, mTalk.groupChat(), mTalk.target, mTalk.thread);
				String tabName = intent.getStringExtra("tab_name");
				if(tabName.equals(ChatsTab.TAG)) {
					mService.cancelNotificationID();
					if(msgList != null) {
						msgList.sendMessageReadReceipt();
					}
				}
			} else if (action.equals("ccping.message_offline_queue_full")) {
				msgList.notifyDataChange();
				UIUtils.alert(getActivity(), R.string.alert_offline_queue_full_message);
			} else if (action.equals("ccping.get_messages_done")) {
				if(msgList != null) {
					// A fresh AsyncTask is created each time because one instance can run only
					// once; it loads the next LIMIT messages after mCount.
					msgList.getRefreshTask().execute();
				}

			} else if (action.equals("ccping.no_more_messages")) {
				// Ends the pull-to-refresh spinner either with an error alert or with the "no
				// previous message" label.
				boolean err = intent.getBooleanExtra("err", false);
				if(msgList != null) {
					if (err) {
						msgList.mListView.onRefreshComplete();
						UIUtils.alert(getActivity(), R.string.cannot_get_prev_message);
					} else { 
						msgList.mListView.onRefreshComplete(true, R.string.no_prev_message);

					}
				}

			} else if (action.equals("ccping.message_removed")) {
				msgList.refreshView();
			} else if (action.equals("ccping.link_not_found")) {
				UIUtils.alert(getActivity(), R.string.incorrect_download_link);
			} else if (action.equals("ccping.file_size_limit")) {
				// file_attach_type defaults to 6 when absent; the alert offers the alternate
				// upload path in mediaHandler with the same file.
				final String filepath = intent.getStringExtra("file_path");
				final int attachType = intent.getIntExtra("file_attach_type", 6);
				String alert = getString(R.string.file_size_must_be_less_than_size_limit_do_you_want_to_send_via_Dropbox_instead,
						"5MB");
				UIUtils.alert(getActivity(), alert, true , R.string.via_dropbox, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(mediaHandler != null){
							mediaHandler.uploadFileViaDropbox(filepath, attachType);
						}
						dialog.dismiss();
					}
				}, R.string.cancel, null);
			} else if (action.equals("ccping.amazon_client_exception")) {
				UIUtils.alert(getActivity(), R.string.amazon_client_error);
			} else if (action.equals("ccping.amazon_service_exception")) {
				UIUtils.alert(getActivity(), R.string.amazon_service_error);
			} else if (action.equals("ccping.close_chat_screen")) {
				onBack();
			} else if (action.equals("ccping.chat_state")) {
				// Exceptions from parsing are swallowed, so a malformed typing event is ignored.
				try {
					String from = intent.getStringExtra("target");
					String threadId = intent.getStringExtra("thread");
					boolean isTyping = intent.getBooleanExtra("is_typing", false);
					boolean inGroup = intent.getBooleanExtra("in_group", false);
					handleChatState(from, threadId, isTyping, inGroup);
				} catch (Exception e) {}

			} else if (action.equals("ccping.message_expired")) {
				// Only positive ids are used; setExpired turns the row into type 14.
				long msgId = intent.getLongExtra("msg_id", -1);
				if(msgId > 0){
					msgList.setExpired(msgId);
				}
			} else if (action.equals("ccping.message_expiring")) {
				long msgId = intent.getLongExtra("msg_id", 0);
				String typeExpiry = intent.getStringExtra("type_expiry");
				String timeWaitExpiry = intent.getStringExtra("time_wait_expiry");
				long timeSent = intent.getLongExtra("Time", 0);
				long timeDeliver = intent.getLongExtra("time_deliver", 0);
				long timeRead = intent.getLongExtra("time_read", 0);
				boolean isExpiring = intent.getBooleanExtra("is_expiring", false);

				// Expiry timing updates need both a positive id and a wait time; zero times in the
				// intent keep the row's existing values.
				if(msgId > 0 && timeWaitExpiry != null) {
					msgList.setExpiring(msgId, isExpiring, typeExpiry, timeWaitExpiry, timeSent, timeDeliver, timeRead);
				}

			} else if (action.equals("ccping.unlock_secure_chat")) {
				// Unlocking a secured chat or waking the screen flushes read receipts, which
				// sendMessageReadReceipt holds back while the chat is locked or the screen is off.
				if(msgList != null) {
					msgList.sendMessageReadReceipt();
				}

			} else if (action.equals("ccping.wake_up_locked_screen")) {
				if(msgList != null) {
					msgList.sendMessageReadReceipt();
				}

			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
			} else if (action.equals("ccping.refresh_chatscreen")) {
				if(msgList != null) {
					msgList.refreshView();
				}

			}else if (action.equals("ccping.update_guest_name")) {
				String username = intent.getStringExtra("username");
				String user_id = intent.getStringExtra("user_id");
				// Matches by prefix of the talk target and applies only to talks with userType 1;
				// an empty user id falls back to "+phone".
				if(mTalk != null && mTalk.target.startsWith(username)){
					if(mTalk.userType == 1){
						if(StrUtils.isNotEmpty(user_id)){
							mTalk.contact.setUserId(user_id);
							Log.e(TAG, "set Text View to : " + user_id);
							((TextView)mLayout.findViewById(R.id.name)).setText(user_id);
						}else{
							((TextView)mLayout.findViewById(R.id.name)).setText("+" +mTalk.contact.getPhoneNo());
						}
					}
				}
			} else if (action.equals("ccping.contact_load")){
				// A successful contact load may turn a guest into a known contact, which
				// checkUpdateContactGuest applies to the header.
				boolean error = intent.getBooleanExtra("err", false);
				if(!error) {
					Log.e(TAG + ":onReceive", "Receive action. CONTACT_LOAD with error is False");
					checkUpdateContactGuest();
				}
			}else  if(action.equals("ccping.update_lock_secure_chat")) {
				// A lock event for this talk's thread turns clear-text display off; unlock events
				// are ignored here.
				String thread = intent.getStringExtra("secure_thread");
				boolean locked = intent.getBooleanExtra("locked", true);
				if(locked) {
					if(mTalk != null && mTalk.thread != null && mTalk.thread.equals(thread)) {
						if(mSecuredChat != null) {
							mSecuredChat.setClearText(false);
						}
					}
				}
			}
		}

	};

	/**
	 * Reads the room by mTarget, derives ownership and membership, and fills the header; returns
	 * false only when the room row is missing.
	 */
	private boolean populateRoom(boolean isRoomExit) {
		Long startTime = DateUtils.nowTime();
		roomLine = RoomDAO.getRoomByJid(getActivity(), mTarget);
		if (roomLine == null) {
			// The alert with delete-and-back is shown only on first load; on a room-exit event a
			// missing room just returns false.
			boolean show = isRoomExit == false ?true : false;
			if (show) {
				UIUtils.alert(getActivity(), R.string.cannot_get_room_info, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mService != null) {
							mService.deleteTalk(mTalk);
						}
						onBack();
					}
				}, false);
			}
			return false;
		}

		// Xac minh thang nay co trong nhom ko
		if (roomLine.readOnly) {
			// A read-only room record makes the user neither owner nor member; otherwise read-only
			// follows lack of membership.
			roomOwner = roomMember = false;
			readOnly = roomLine.readOnly;
		} else {
			roomOwner = ContactUtils.checkOwner(getActivity(), roomLine);
			roomMember = ContactUtils.checkMember(getActivity(), roomLine);
			readOnly = !roomMember;
		}

		// Neu Room exit thi thong bao
		if (!roomMember) {
			if (isRoomExit) {
				Toast.makeText(getActivity(), R.string.one_of_your_account_have_been_forcely_exited_from_this_conversation, Toast.LENGTH_LONG).show();
			}
		}

		// Media buttons follow membership, so a non-member can read but not send attachments.
		mediaHandler.setRight(roomMember);
		((TextView) mLayout.findViewById(R.id.name)).setText(roomLine.name.trim());
		mLayout.findViewById(R.id.icon).setBackgroundResource(R.drawable.ic_group);
		mLayout.findViewById(R.id.icon).setOnClickListener(this);
		((TextView) mLayout.findViewById(R.id.info)).setText(DateUtils.toDate(getActivity(), mTalk.lastTime));
		Log.e(TAG, "populateRoom time tottaly: " + (DateUtils.nowTime() - startTime));
		return true;
	}
	
	/**
	 * Encrypted talks reset their unread count only while clear text is shown, so a locked chat
	 * keeps its count; other talks always reset and broadcast clear_count with the talk id.
	 */
	public void resetTalkCount() {
		if (mService != null && mTalk != null ) {
			if (mTalk.isEncrypted()){
				if(mSecuredChat != null && mSecuredChat.clearText){
					TalkDAO.resetCount(mService, mTalk);
					if(mLocalBroadcastManager != null){
						mLocalBroadcastManager.sendBroadcast(new Intent("ccping.clear_count").putExtra("talk_id", mTalk.id));
					}
				}
			} else {
				TalkDAO.resetCount(mService, mTalk);
				if(mLocalBroadcastManager != null){
					mLocalBroadcastManager.sendBroadcast(new Intent("ccping.clear_count").putExtra("talk_id", mTalk.id));
				}
			}
		}
	}

	@Override
	public void notifyChanged() {
		if(msgList != null) {
			msgList.notifyDataChange();
		}

	}

	/**
	 * Notifies the adapter and then rebuilds the list data from history.
	 */
	public void notifyChatEditor() {
		if(msgList != null) {
			msgList.notifyDataChange();
			msgList.refreshView();
		}
	}

	public List<MsgInfo> getData() {
		return msgList.getData();
	}

	@Override
	public void addLine(MsgInfo msg) {
		msgList.addItem(msg);
	}

	/**
	 * Every action first asks mediaHandler to reveal hidden content and does nothing when it
	 * refuses.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.icon:
				if(!mediaHandler.askReveal()) {
					return;
				}
				UIUtils.hideSoftInput(txtMsg);
				// For a single chat, contact info is shown by switching to the contacts tab and
				// broadcasting the contact's JID; rooms open RoomInfoScr.
				if (mTalk.singleChat()) {
					mTabHost.changeTab(ContactsTab.TAG);
					mLocalBroadcastManager.sendBroadcast(new Intent("ccping.view_contact_info").putExtra("JID" ,mTalk.contact.getJid()));
				} else if (inGroup) {
					launch(new RoomInfoScr(getTag(), mTarget));
				}
				break;
			case R.id.btn_timer:
				if(!mediaHandler.askReveal()) {
					return;
				}
				if (inGroup) {
					showGroupTimerSettings();
				}else {
					showSingleTimerSettings();
				}break;
			case R.id.btn_chat_more:
				if(!mediaHandler.askReveal()) {
					return;
				}
				if (txtMsg != null) {
					UIUtils.hideSoftInput(txtMsg);
				}
				// Closing before opening resets the options menu to a known state.
				closeMenuOpts();
				openMenuOpts();
				break;
		}
	}

	/**
	 * Maps typeExpiry 1 to 9 to timer icons; 0 or any other value keeps the plain toggle color.
	 */
	private int backgroundTimerResource() {
		int resource =  R.color.bg_button_timer_toogle;
		switch (mTalk.typeExpiry) {
			case 1:
				resource = R.drawable.ic_timer_sent_60;
				break;
			case 2:
				resource = R.drawable.ic_timer_sent_180;
				break;
			case 3:
				resource = R.drawable.ic_timer_sent_300;
				break;
			case 4:
				resource = R.drawable.ic_timer_read_60;
				break;
			case 5:
				resource = R.drawable.ic_timer_read_180;
				break;
			case 6:
				resource = R.drawable.ic_timer_read_300;
				break;
			case 7:
				resource = R.drawable.ic_time_delivery_60;
				break;
			case 8:
				resource = R.drawable.ic_time_delivery_180;
				break;
			case 9:
				resource = R.drawable.ic_time_delivery_300;
				break;
			default:
				break;
		}
		return resource;
	}

	private void showGroupTimerSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Group choices map to typeExpiry 7, 8, 9 and 0: for example typeExpiry 8 selects index 1,
		// 0 selects index 3, and picking index 0 stores 7.
		builder.setSingleChoiceItems(R.array.group_type_expiry, mTalk.typeExpiry == 0 ? 3 : mTalk.typeExpiry - 7, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTalk.typeExpiry = (which == 3) ? 0 : which + 7;
				TalkDAO.updateTypeExpiry(mService, mTalk);
				setTimerImage();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void showSingleTimerSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Single-chat choices map to typeExpiry 1 to 6 and 0: for example typeExpiry 4 selects
		// index 3, 0 selects index 6, and picking index 2 stores 3.
		builder.setSingleChoiceItems(R.array.single_type_expiry, mTalk.typeExpiry == 0 ? 6 : mTalk.typeExpiry - 1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTalk.typeExpiry = (which == 6) ? 0 : which + 1;
				TalkDAO.updateTypeExpiry(mService, mTalk);
				setTimerImage();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void setTimerImage() {
		mLayout.findViewById(R.id.btn_timer).setBackgroundResource(backgroundTimerResource());
	}

	/**
	 * Types 11 and 14 only allow local removal; other messages offer copy, forward, local remove
	 * and, for sent messages, delete everywhere, with the option index matching the switch cases.
	 */
	private void showItemActions(final MsgInfo msgInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.select_an_option);
		if (msgInfo.type == 11 || msgInfo.type == 14) {
			String[] options = { getString(R.string.remove_local) };
			builder.setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if(!mediaHandler.askReveal()) { return; }
					msgList.delById(selectedItem);
					dialog.dismiss();
				}
			});
		} else {
			String[] options = selectedItem.sendOut ? new String[] { getString(R.string.copy),  getString(R.string.forward), getString(R.string.remove_local), getString(R.string.delete_everywhere) } : new String[] { getString(R.string.copy), getString(R.string.forward), getString(R.string.remove_local) };
			builder.setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if(!mediaHandler.askReveal()) {
						return;
					}
					switch (item) {
						case 0:
							// Copy is refused for options 1 and 2 and for types 7, 8, 10, 11 and
							// 14, and for an empty body.
							if(msgInfo.option == 1 || msgInfo.option == 2 || msgInfo.type == 7 || msgInfo.type == 8 || msgInfo.type == 11 || msgInfo.type == 14 || msgInfo.type == 10){
								UIUtils.alert(getActivity(), "Copy action is not supported for this mesage !");
							}else {
								String copyText = selectedItem.getMsgBody();
								if(TextUtils.isEmpty(copyText)){
									UIUtils.alert(getActivity(), "Copy action is not supported for this mesage !");
									return;
								}

								// In a secured chat the stored body is ciphertext, so it is
								// decrypted with the scheme the SecuredChat reports before
								// copying.
								if (mSecuredChat != null){
									if (mSecuredChat.isNewVersion()) {
										copyText = mSecuredChat.decryptV2(copyText,selectedItem.getIV(), selectedItem.getHMAC());
									} else {
										copyText = mSecuredChat.decryptV0(copyText);
									}
								}
								AndroidUtils.setPrimaryClip(getActivity(), copyText);
							}
							break;
						case 1:
							if(mService != null) {
								// Disconnects are held off while the chooser is open;
								// onActivityResult re-enables them, and request code 10 routes the
								// choice to mEditor.onForward.
								mService.allowDisconnect(false);
							}
							Intent intent = new Intent(getActivity(), ContactChooser.class);
							intent.putExtra("target", 1);
							intent.putExtra("ccping_only", true);
							startActivityForResult(intent, 10);
							break;
						case 2:
							msgList.delById(selectedItem);
							break;
						case 3:
							// Delete everywhere needs network and a logged-in service; otherwise
							// it alerts or does nothing, and the dialog is still dismissed.
							if (Utilities.ensureNetworkInternet(getActivity(), true)) {
								if (!mService.isLoggedIn()) {
									UIUtils.alert(getActivity(), R.string.connect_server_fail);
									break;
								} else {
									msgList.delMessageEveryWhere(selectedItem);
								}
							}
							break;
					}
					dialog.dismiss();
				}
			});
		}
		builder.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The fragment replaces itself so it is rebuilt with the new configuration.
		UIUtils.replaceFragement(getActivity(), this, this);
	}

	/**
	 * Inflates the group or single menu and enables items from the current room roles or contact.
	 */
	@Override
	public void updateMenuOptions(Menu menu) {
		int id = R.menu.chat_screen_menu;
		if (inGroup) {
			id = R.menu.chat_group_screen_menu;
		}
		getActivity().getMenuInflater().inflate(id, menu);

		if (inGroup) {
			if (menu == null) {
				return;
			}
			menu.findItem(R.id.btn_add).setEnabled(roomOwner);
			menu.findItem(R.id.btn_info).setEnabled(roomMember);
			menu.findItem(R.id.btn_exit_n_delete).setEnabled(mService.isReady() ? roomMember : false);
		} else {
			if (menu == null || mTalk == null || mTalk.contact == null) {
				return;
			}
			// Call and SMS are disabled for the admin contact and for contacts with a positive
			// priority user id.
			boolean enable = false;
			if (mTalk.contact.isAdmin()) {
				enable = false;
			} else if (mTalk.contact.getPriorityUserId() > 0) {
				enable = false;
			} else {
				enable = true;
			}
			menu.findItem(R.id.btn_call).setEnabled(enable);
			menu.findItem(R.id.btn_sms).setEnabled(enable);
			menu.findItem(R.id.btn_info).setEnabled(!mTalk.contact.isAdmin());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Menu actions also wait for mediaHandler to reveal content; a refusal reports the item as
		// unhandled.
		if(!mediaHandler.askReveal()) {
			return result;
		}
		if (inGroup) {
			switch (item.getItemId()) {
				case R.id.btn_add:
					if(mService != null) {
						mService.allowDisconnect(false);
					}
					Intent intent = new Intent(getActivity(), ContactChooser.class);
					intent.putExtra("target", 1);
					intent.putExtra("ccping_only", true);
					// Request code 6 comes back through onActivityResult to addContactToGroup.
					startActivityForResult(intent, 6);
					result = true;
					break;
				case R.id.btn_edit:
					mEditor.onEdit(true);
					result = true;
					break;
				case R.id.btn_info:
					launch(new RoomInfoScr(getTag(), mTarget));
					mTabHost.triggerTabBar(true);
					result = true;
					break;
				case R.id.btn_exit_n_delete:
					// Leaving needs a ready service; the talk row is deleted and rm_chat broadcast
					// before going back.
					if (mService.isReady()) {
						mService.leaveRoomAndDeleteDB(mTarget);
						TalkDAO.deleteByTalkId(getActivity(), mTalk.id);
						mLocalBroadcastManager.sendBroadcast(new Intent("ccping.rm_chat").putExtra("talk_id", mTalk.id));
						onBack();
						roomOwner = roomMember = false;
					} else {
						UIUtils.alert(getActivity(), R.string.connect_server_fail);
					}
					result = true;
					break;
				default:
					result = super.onOptionsItemSelected(item);
					break;
			}
		} else {
			switch (item.getItemId()) {
				case R.id.btn_edit:
					mEditor.onEdit(true);
					result = true;
					break;
				case R.id.btn_info:
					((ITabHost) getActivity()).changeTab(ContactsTab.TAG);
					mLocalBroadcastManager.sendBroadcast(new Intent("ccping.view_contact_info").putExtra("JID" ,mTalk.contact.getJid()));
					result = true;
					break;
				case R.id.btn_call:
					if(isTelephonyEnabled(getActivity())){
						UIUtils.startCall(getActivity(), mContactNo);
						result = true;
					}else {
						UIUtils.alert(getActivity(), R.string.telephony_programming_is_not_available);
					}

					break;
				case R.id.btn_sms:
					UIUtils.startSMS(getActivity(), mContactNo);
					result = true;
					break;
				default:
					result = super.onOptionsItemSelected(item);
					break;
			}
		}
		return result;
	}

	/**
	 * Telephony counts as available only when a TelephonyManager exists and the SIM is ready.
	 */
	private boolean isTelephonyEnabled(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-enabled first, for every result, undoing allowDisconnect(false) before the chooser
		// was started.
		if(mService != null) {
			mService.allowDisconnect(true);
		}
		// Request code 5 updates the location even when the result is cancelled.
		if (requestCode == 5) {
			mService.updateNewLocation();
		}
		if (resultCode == Activity.RESULT_CANCELED || mediaHandler == null) {
			return;
		}
		if(data != null) {
			Log.i(TAG, "onActivityResult::" + data.toString() + " " + data.getType());
		}
		if (resultCode == Activity.RESULT_OK) {
			// Request codes: 0 contact, 1 location, 2 photo, 3 camera, 6 add group member, 10
			// forward one message, 11 forward several.
			switch (requestCode) {
				case 2:
					if(data != null) {
						mediaHandler.onPhoto(data);
					}
					break;
				case 3:
					mediaHandler.onCamera();
					break;
				case 0:
					if(data != null) {
						mediaHandler.onContact(data);
					}
					break;
				case 1:
					if(data != null) {
						mediaHandler.onLocation(data);
					}
					break;
				case 6:
					if (data != null && inGroup) {
						// The loading dialog is opened once and reused; addContactToGroup
						// dismisses it on every exit path, and it is dismissed here when the
						// contact id is unknown.
						if (mProgressDialog == null || !mProgressDialog.isShowing()) {
							mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading)); 
						}
						int contactId = data.getIntExtra("contact_id", -1);
						Contact contact = ContactDAO.getContact(getActivity(), contactId);
						if (contact != null) {
							addContactToGroup(contact);
						} else {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
						}
					}
					break;
				case 10:
					if(data != null) {
						mEditor.onForward(data);
					}
					break;

				case 11:
					if(data != null) {
						mEditor.onForwardAll(data);
					}
					break;
			}
		}
	}

	/**
	 * Checks run in this order: missing contact, adding oneself, already a member; each alerts and
	 * dismisses the loading dialog before returning.
	 */
	private void addContactToGroup(final Contact contact) {
		if (inGroup) {
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading)); 
			}
			if (contact == null) {
				UIUtils.alert(getActivity(), getString(R.string.error_number_already_existed));
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				return;
			} else if (contact.getPhoneNo().equals(mService.getAccountNo())) {
				UIUtils.alert(getActivity(), getString(R.string.error_add_yourself));
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				return;
			}
			// The room row is reloaded when populateRoom has not stored one yet.
			if (roomLine == null) {
				roomLine = RoomDAO.getRoomByJid(getActivity(), mTarget);
			}
			List<JidUtils.Jid> memList = roomLine.getMembers();
			for (JidUtils.Jid member : memList) {
				if (member.luser.equals(contact.getUsername())) {
					UIUtils.alert(getActivity(), R.string.error_number_already_existed);
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					return;
				}
			}

			// The network call runs off the main thread; onPostExecute refreshes the list only
			// when the service returns added members, then always dismisses the dialog.
			new AsyncTask<Object, Object, List<JidUtils.Jid>>() {
				@Override
				protected List<JidUtils.Jid> doInBackground(Object... params) {
					List<JidUtils.Jid> jidList = new ArrayList<JidUtils.Jid>();
					jidList.add(ContactUtils.toJid(contact));
					return mService.addMembers(mTalk.target, jidList);
				}

				@Override
				protected void onPostExecute(List<JidUtils.Jid> result) {

					if (!result.isEmpty()) {
						if(msgList != null) {
							msgList.refreshView();
						}
					} else {
						Log.e(TAG + ":AddMember", "Error: No new member is added!");
					}

					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				};
			}.execute();
		}
	}

	/**
	 * Group members currently typing, one entry per bare JID, used to build the combined typing
	 * line.
	 */
	private List<MsgInfo> msgListChatState	= new ArrayList<MsgInfo>();

	/**
	 * Turns a typing event into a typing line (type 12) for this talk; group events are matched by
	 * room JID, single events by the contact's JID; errors are swallowed.
	 */
	private void handleChatState(String from, String threadId, boolean isTyping, boolean inGroup) {
		try {
			MsgInfo msg = new MsgInfo();
			msg.type = 12;
			msg.showTyping = isTyping;
			msg.inGroup = inGroup;

			if (inGroup) {
				JidUtils.Jid jidFrom = JidUtils.mucParse(from);
				if (mTalk != null && jidFrom != null && jidFrom.roomJid != null && jidFrom.roomJid.equals(mTalk.target)) {
					Contact contact =  ContactUtils.findOrSetTemp(getActivity(), jidFrom);
					msg.bareJid = jidFrom.bareJid;
					msg.contactNo = jidFrom.lresource;
					msg.iconDevice = getDeviceByResource(jidFrom.lresExtend);
					// Long names are cut for display: a name over 15 characters keeps its first 11
					// plus "..", so a 16-character name becomes 13 characters.
					msg.shortName = contact.getShortName().length() > 15 ? contact.getShortName().substring(0, 11) + ".." : contact.getShortName();
					if (isTyping) {
						boolean alreadyAdd = false;
						for (MsgInfo info : msgListChatState) {
							if (info.bareJid.equals(msg.bareJid)) {
								alreadyAdd = true;
								break;
							}
						}

						// A new typist is appended and the line is rebuilt from all names, for
						// example "Ann, Bob, " cut at the last comma to "Ann, Bob" and followed by
						// the singular or plural typing string.
						if (!alreadyAdd) {
							msgListChatState.add(msg);
							String text = "";
							for (MsgInfo info : msgListChatState) {
								text += info.shortName + ", ";
							}
							if (!StrUtils.isEmpty(text)) {
								text = text.substring(0, text.lastIndexOf(","));
								String text1 = text + " " + (msgListChatState.size() == 1 ? getString(R.string.is_typing) : getString(R.string.are_typing));

								MsgInfo newMsgTyping = new MsgInfo(text1, isTyping, inGroup);
								// The device icon is shown only when exactly one member is typing;
								// -1 means none.
								newMsgTyping.iconDevice = msgListChatState.size() == 1 ? msgListChatState.get(0).iconDevice : -1;

								// If the text does not fit the measuring view, it is replaced by a
								// count such as "3" plus the users-typing string.
								if (isTooLarge(text1)) {
									text1 = msgListChatState.size() + " " + getString(R.string.users_are_typing);
								}
								newMsgTyping.msgBody = text1;
								if(msgList != null) {
									msgList.addTyping(newMsgTyping);
								}


							} else {
								if(msgList != null) {
									msgList.removeTyping();
								}
							}
						}

					} else {
						// Only a member that was listed changes anything; the line is rebuilt from
						// the remaining typists or removed when none remain.
						boolean removed = false;
						for (MsgInfo info : msgListChatState) {
							if (info.bareJid.equals(msg.bareJid)) {
								msgListChatState.remove(info);
								removed = true;
								break;
							}
						}
						if (!removed) {
							return;
						}
						
						String text = "";
						for (MsgInfo inf : msgListChatState) {
							text += inf.shortName + ", ";
						}
						
						if (!StrUtils.isEmpty(text)) {
							text = text.substring(0, text.lastIndexOf(","));
							String text1 = text + " " + getString(R.string.is_typing);

							MsgInfo newMsgTyping = new MsgInfo(text1, isTyping, inGroup);
							newMsgTyping.iconDevice = msgListChatState.size() == 1 ? msgListChatState.get(0).iconDevice : -1;
							
							if (isTooLarge(text1)) {
								text1 = msgListChatState.size() + " " + getString(R.string.users_are_typing);
							}
							newMsgTyping.msgBody = text1;
							if(msgList != null) {
								msgList.addTyping(newMsgTyping);
							}
						} else {
							if(msgList != null) {
								msgList.removeTyping();
							}
						}
					}
				}
			} else {
				JidUtils.Jid jidFrom = JidUtils.parse(from);
				// Single chats accept events only from a JID contained in the contact's JID; the
				// name is cut like group names only when the full line would not fit.
				if (jidFrom != null && mTalk.contact != null && mTalk.contact.getJid().contains(jidFrom.bareJid)) {
					msg.bareJid = jidFrom.bareJid;
					msg.contactNo = jidFrom.lresource;
					msg.iconDevice = getDeviceByResource(jidFrom.lresExtend);
					msg.shortName = mTalk.contact.getShortName();
					String smallMsg = msg.shortName + " " + getString(R.string.is_typing);
					if (isTooLarge(smallMsg)) {
						msg.shortName = mTalk.contact.getShortName().length() > 15 ? mTalk.contact.getShortName().substring(0, 11) + ".." : mTalk.contact.getShortName();
					}

					msg.msgBody = " " + msg.shortName + " " + getString(R.string.is_typing);

					// Smack 3.2.1 gives every chat message a thread; only a "t-" one is a secured chat.
					if (threadId != null && threadId.startsWith("t-")) {
						// A "t-" thread shows typing only when this talk has a secured talk and
						// SecuredTalkDAO reports a status other than -1 for that thread.
						if (mTalk.securedTalk != null && threadId.startsWith("t-") && mService != null && SecuredTalkDAO.getStatus(mService, threadId) != -1) {
							if (isTyping) {
								if(msgList != null) {
									msgList.addTyping(msg);
								}
							} else {
								if(msgList != null) {
									msgList.removeTyping();
								}
							}
						}
					} else {
						if (isTyping) {
							if(msgList != null) {
								msgList.addTyping(msg);
							}
						} else {
							if(msgList != null) {
								msgList.removeTyping();
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Picks a device icon from the first 20 characters of the resource; -1 means no icon.
	 */
	private int getDeviceByResource(String resource) {
		int iconDevice = -1;
		if (resource != null) {
			String extend = resource.substring(0, 20);
			if (extend.contains("iph") || extend.contains("adr")) {
				iconDevice = R.drawable.phone;
			} else if (extend.contains("pcw") || extend.contains("mac")) {
				iconDevice = R.drawable.computer;
			} else if (extend.contains("web")) {
				iconDevice = R.drawable.web;
			}
		}
		return iconDevice;
	}

	/**
	 * Refreshes the header presence for a single chat, or clears a group member's typing line when
	 * that member goes offline; a non-null jidFrom restricts it to that sender.
	 */
	private void populateStatus(String jidFrom) {
		try {
			if (mTalk != null) {
				Long startTime = DateUtils.nowTime();
				if (mTalk.singleChat()) {
					if (jidFrom != null) {
						JidUtils.Jid jid = JidUtils.parse(jidFrom);
						// Presence changes for other users are ignored.
						if (!mTarget.contains(jid.bareJid)) {
							return;
						}
					}

					Presence presence = mService.getPresence(mTalk.target);
					boolean online = presence != null && presence.isAvailable();
					ImageView icon = (ImageView) mLayout.findViewById(R.id.status_image);
					icon.setVisibility(online ? View.VISIBLE : View.GONE);

					if (online) {
						int statusResId = UIUtils.statusResId(presence.getMode());
						icon.setBackgroundResource(statusResId);
						if (StrUtils.isEmpty(presence.getStatus())) {
							int statusTextId = UIUtils.statusTextId(presence.getMode());
							if (statusTextId != 0) {
								((TextView) mLayout.findViewById(R.id.info)).setText(statusTextId);
							}
						} else {
							String status = presence.getStatus();
							// These two status texts are compared case-insensitively and shown as
							// the chat mode instead of raw text.
							if (status.toUpperCase().equals("Replaced by new connection xmpp".toUpperCase()) || status.toUpperCase().equals("Replaced by new connection".toUpperCase())) {
								icon.setBackgroundResource(R.drawable.chat);
								((TextView) mLayout.findViewById(R.id.info)).setText(R.string.mode_chat);
							} else {
								((TextView) mLayout.findViewById(R.id.info)).setText(" " + presence.getStatus());
							}
						}
					} else {
						((TextView) mLayout.findViewById(R.id.info)).setText(R.string.offline);
						// An offline contact cannot be typing, so any typing line is removed.
						if(msgList != null) {
							msgList.removeTyping();
						}

						// The last-seen lookup runs only with a ready service and writable chat;
						// its callback writes the header only if the contact is still offline and
						// the screen is still active.
						if (mService.isReady() && readOnly == false) {			
							// lay last seen
							new AsyncTask<String, String, Object>() {
								@Override
								protected Object doInBackground(String... params) {
									String url = RemoteMethods.get(RemoteMethods.GetLastPresenceOfUser, mTalk.contact.getUsername());
									cs = new CallService("", new CallService.JsonCallback() {

										@Override
										public void handleData(String mCmd, JSONObject json) throws JSONException {
											try {
												if (json.getString("result").equals("success")) {
													String lastTime = json.getString("lastseen");	
													String time = DateUtils.toFullDate(getActivity(), lastTime);
													Presence presence = mService.getPresence(mTalk.target);
													boolean online = presence != null && presence.isAvailable();
													if (!online && active) {
														((TextView) mLayout.findViewById(R.id.info)).setText(time != null ? getString(R.string.last_seen) + " " + time : getString(R.string.offline));
													}
												} else if (mLayout != null && active == true) {
													((TextView) mLayout.findViewById(R.id.info)).setText(R.string.offline);
												}
											} catch (Exception e) {}

										}
									});
									cs.execute(url);

									return null;
								}
							}.execute();
						} else {
							icon.setVisibility(View.VISIBLE);
							icon.setBackgroundResource(R.drawable.offline);
							((TextView) mLayout.findViewById(R.id.info)).setText(R.string.offline);
						}
					}
				} else if (mTalk.groupChat() && jidFrom != null) {
					// An offline sender who is listed as a room member is passed to
					// handleChatState as a stop-typing event, with the room JID prefixed so
					// mucParse can split it.
					JidUtils.Jid jid = JidUtils.parse(jidFrom);
					Presence presence = mService.getPresence(jidFrom);
					boolean online = presence != null && presence.isAvailable();
					if (online) {
						return;
					}
					RoomLine room = RoomDAO.getRoomByJid(getActivity() , mTarget);
					if (room != null) {
						List<JidUtils.Jid> memList = room.getMembers();
						boolean joinedGroup = false;
						for (JidUtils.Jid member : memList) {
							if (member.bareJid.equals(jid.bareJid)) {
								joinedGroup = true;
								break;
							}
						}
						if (joinedGroup) {
							handleChatState(mTarget + "/" + jidFrom, null, false, true);
						}
					}
				}
				Log.e(TAG, "populateStatus time tottaly: " + (DateUtils.nowTime() - startTime));
			}
		} catch (Exception e) {}
	}

	/**
	 * Clears focus and hides the keyboard while the user swipes.
	 */
	public void onSwiping() {
		txtMsg.clearFocus();
		UIUtils.hideSoftInput(txtMsg);
	}

	@Override
	public void onBack() {
		// Back first closes the emoticon panel; only when it is hidden does it reset counts and
		// leave the screen.
		if (mediaHandler != null && mediaHandler.showEmo()) {
			mediaHandler.hideEmoticon();
		} else {
			resetTalkCount();
			super.onBack();
		}
	}

	/**
	 * Registers the receiver, clears notifications, re-enters the talk and stops the secured
	 * auto-lock timer; without a talk it only clears the active flag and shows the tab bar.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ChatScr.active = true;
		if (!MyTabActivity.onChatsTab) {
			if (mTabHost != null) {
				mTabHost.triggerTabBar(true);
			}
		}
		if (mTalk != null ) {
			try {
				registerReceiver();
				if (StrUtils.isNotEmpty(message)) {
					txtMsg.setText(message);
				}
				if (mService != null) {
					mService.cancelNotificationID();
					mService.back2Talk(mTalk.id);
					mService.markDropBoxLinked();
					mService.setScreenOn(true);

					if (mTalk != null && mTalk.isEncrypted()) {
						mService.setTimeAutoLock(mTalk.thread, 0);
					}
				}
				if (txtMsg != null) {
					UIUtils.hideSoftInput(txtMsg);
				}
				if (mHandler != null) {
					// After 450 ms the list scrolls down and, for a single chat, sends read
					// receipts once layout has settled.
					mHandler.sendEmptyMessageDelayed(SCROLL_DOWN_AND_SENT_READ_RECEIPT, 450);
				}

			} catch (Exception e) {}
		} else {
			ChatScr.active = false;
			((ITabHost) getActivity()).triggerTabBar(true);
		}
	}

	/**
	 * For an encrypted talk, the pause time is stored as the auto-lock start before the service
	 * leaves the talk.
	 */
	@Override
	public void onPause() {
		active = false;
		if (mService != null) {
			if (mTalk != null && mTalk.isEncrypted()) {
				mService.setTimeAutoLock(mTalk.thread, DateUtils.nowTime());
			}
			mService.leaveTalk();
		}

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Unregisters the receiver and resets counts the same way as resetTalkCount, then closes the
	 * secured chat, media handler and any last-seen request.
	 */
	@Override
	public void onDestroy() {
		if(mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
			if (mService != null  && mTalk != null) {
				if (mTalk.isEncrypted()) {
					if(mSecuredChat != null && mSecuredChat.clearText){
						TalkDAO.resetCount(mService, mTalk);
						if(mLocalBroadcastManager != null){
							mLocalBroadcastManager.sendBroadcast(new Intent("ccping.clear_count").putExtra("talk_id", mTalk.id));
						}
					}
				} else {
					TalkDAO.resetCount(mService, mTalk);
					if(mLocalBroadcastManager != null){
						mLocalBroadcastManager.sendBroadcast(new Intent("ccping.clear_count").putExtra("talk_id", mTalk.id));
					}
				}
			}
		}
		if (mSecuredChat != null) {
			mSecuredChat.close();
		}
		if (mediaHandler != null) {
			mediaHandler.onDestroy();
		}
		super.onDestroy();
		if (mTabHost != null) {
			mTabHost.triggerTabBar(true);
		}

		if (cs != null) {
			cs.cancel(true);
		}
	}

	/**
	 * Broadcasts close_chat_screen_done after the fragment is detached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if(mLocalBroadcastManager != null) {
			mLocalBroadcastManager.sendBroadcast(new Intent("ccping.close_chat_screen_done"));
		}
	}

	/**
	 * Sends the local typing state for this talk to the peer or room.
	 */
	public void setChatStateComposing(boolean isTyping) {
		if (mService != null && mTalk != null)
			mService.setChatStateComposing(isTyping, mTalk.groupChat(), mTalk.target, mTalk.thread);
	}

	/**
	 * Measures the text with the paint of the getWidth view; before that view is measured its
	 * width is 0, so any text counts as too large.
	 */
	public boolean isTooLarge(String newText) {
		boolean isTooLarge = false;
		if (mLayout != null) {
			TextView text = ((TextView) mLayout.findViewById(R.id.getWidth));
			float textWidth = text.getPaint().measureText(newText);
			if (textWidth >= text.getMeasuredWidth()) {
				isTooLarge = true;
			}
		}
		return isTooLarge;
	}

	/**
	 * Runs for guest contacts (userType 1) only; once the contact lookup returns a non-guest, the
	 * talk adopts it and the header gets the user icon and the resolved name.
	 */
	private void checkUpdateContactGuest() {
		if (mLayout != null && !inGroup && mTalk != null && mTalk.contact != null && mTalk.contact.userType == 1 && !mTalk.contact.isAdmin()) {
			JidUtils.Jid jid = JidUtils.parse(mTarget);
			Contact contact = ContactUtils.findOrSetGuest(getActivity(), jid);
			if (contact != null && contact.userType != 1) {
				mTalk.contact = contact;
				String shortName = StrUtils.isNotEmpty(contact.getShortNameOrNull()) ? contact.getShortNameOrNull() : "+" + mContactNo;
				if (shortName.equals("+" + jid.lresource)) {
					String aliasName = ContactDAO.getNameByUsername(getActivity(), mService.getAccountNo(), jid.luser);
					shortName = (StrUtils.isEmpty(aliasName)) ? shortName : aliasName;
				}
				((ImageView) mLayout.findViewById(R.id.icon)).setBackgroundResource(R.drawable.ic_user);
				((TextView) mLayout.findViewById(R.id.name)).setText(shortName.trim());
			}
		}
	}

	/**
	 * Builds the message list over the inherited mData and mAdapter; mutating methods lock mData
	 * while changing it and then notify the adapter or post to mHandler.
	 */
	@SuppressWarnings("unchecked")
	public class MsgList extends AbstractListBuilder<MsgInfo> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		private PullToRefreshListView	mListView;
		/**
		 * Number of history messages held, used as the offset for the next older page; time
		 * breakers and typing lines are not counted.
		 */
		private int						mCount	= 0;

		public MsgList(Context context, ViewGroup content) {
			super(context, content);
		}

		public void notifyDataChange() {
			mAdapter.notifyDataSetChanged();
		}

		public void notifyScrollView(boolean up) {
			// Scrolling is delayed 220 ms so it runs after the adapter has redrawn.
			mHandler.sendEmptyMessageDelayed(up ? SCROLL_UP : SCROLL_DOWN, 220);
		}

		@Override
		public void setResource(Object res) {}

		public void setPullToRefresh(boolean pullToRefresh) {
			mListView.setPullToRefreshEnabled(pullToRefresh);
		}

		/**
		 * Loads LIMIT messages older than the mCount already shown; on an empty page the spinner
		 * is closed here only when the internet is down, otherwise a later broadcast closes it.
		 */
		private AsyncTask<String, String, List<MsgInfo>> getRefreshTask() {
			return new AsyncTask<String, String, List<MsgInfo>>() {
				@Override
				protected List<MsgInfo> doInBackground(String... params) {
					return mService.getMessages(mTalk, mCount, LIMIT);
				}
				@Override
				protected void onPostExecute(List<MsgInfo> result) {
					super.onPostExecute(result);
					final List<MsgInfo> list = result;
					if (list.size() > 0) {
						addFirst(list);
						mListView.onRefreshComplete(false, null);
					} else if ((mService == null ||  !mService.isInternetActive())) {
						mListView.onRefreshComplete(false, null);
					}
				}
			};
		}

		/**
		 * Sets up the pull-to-refresh list, where a pull loads the next older page, and routes
		 * item clicks back to this builder.
		 */
		@Override
		protected void buildLayout(ViewGroup content) {
			Long startTime = DateUtils.nowTime();
			mListView = (PullToRefreshListView) content.findViewById(android.R.id.list);
			mListView.setScrollContainer(true);
			mListView.setDivider(null);
			mListView.setDividerHeight(10);
			mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					getRefreshTask().execute();
				}
			});
			mAdapter = new MultiLayoutAdapter<MsgInfo>(this);
			mListView.setAdapter(mAdapter);
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Every scroll state change redraws all visible rows.
					mListView.invalidateViews();
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);
			Log.e("ChatScr:Time", "buildLayout: " + (DateUtils.nowTime() - startTime));

		}

		/**
		 * Used for the first load; refreshView reloads without scrolling.
		 */
		@Override
		public void refresh() {
			super.refresh();
			mHandler.sendEmptyMessageDelayed(isLoadAll ? SCROLL_UP : SCROLL_DOWN, 290);
		}

		public void refreshView() {
			super.refresh();
		}

		@Override
		public int getViewTypeCount() {
			// Must cover every value getItemViewType returns, which is 0 to 13.
			return 14;
		}

		/**
		 * Chooses the row layout and stores it on the entry: breaker 0, typing 11, types 7, 8, 11
		 * and 14 use the done-attach layout, 5 voice, 6 and 15 image, 10 layouts 12 and 13, other
		 * attachments done or pending by state 5, text 1 or 2; outgoing rows take the even or
		 * lower-numbered right variant.
		 */
		@Override
		public int getItemViewType(int position) {
			MsgInfo entry = getData().get(position); 
			if (entry.isTimeBreak()) {
				entry.viewType = 0;
			} else if (entry.isTypingLine()) {
				entry.viewType = 11;
			} else if (entry.type == 7 || entry.type == 8 || entry.type == 11 || entry.type == 14) {
				entry.viewType = entry.isSendOut() ? 6 : 5;
			} else if (entry.type == 5) {
				entry.viewType = entry.isSendOut() ? 8 : 7;
			} else if (entry.type == 6) {
				entry.viewType = entry.isSendOut() ? 10  : 9;
			} else if(entry.type == 10) {
				entry.viewType = entry.isSendOut() ? 13  : 12;
			} else if(entry.type == 15) {
				entry.viewType = entry.isSendOut() ? 10  : 9;
			} else if (DbProvider.History.Type.isAttach(entry.type)) {
				if (entry.state == 5) {
					entry.viewType = entry.isSendOut() ? 6 : 5;
				} else {
					entry.viewType = entry.isSendOut() ? 4 : 3;
				}
			} else {
				entry.viewType = entry.isSendOut() ? 1 : 2;
			}
			return entry.viewType;
		}

		/**
		 * An empty list always needs a breaker; otherwise the date of the last row is compared
		 * with the new time.
		 */
		public boolean shouldBreakTime(long timeNow) {
			List<MsgInfo> list = getData();
			if (list != null && !list.isEmpty()) {
				MsgInfo entry = list.get(list.size() - 1);
				return DateUtils.isDiffDate(entry.getTime(), timeNow);
			}
			return true;
		}

		/**
		 * Removes a trailing typing line first so the new message lands below real content, then
		 * adds a date breaker when the day changed.
		 */
		public void addItem(MsgInfo msg) {
			synchronized (mData) {
				if (!mData.isEmpty()) {
					MsgInfo entry = mData.get(mData.size() - 1);
					if (entry.isTypingLine()) {
						mData.remove(entry);
					}
				}
				if (shouldBreakTime(msg.getTime())) {
					mData.add(MsgInfo.breaker(msg.getTime()));
				}
				mCount++;
				mData.add(msg);
				mAdapter.notifyDataSetChanged();
				mHandler.sendEmptyMessageDelayed(SCROLL_DOWN_AND_SENT_READ_RECEIPT, 500);
			}
		}

		/**
		 * Replaces any existing typing line so at most one sits at the end of the list.
		 */
		public void addTyping(MsgInfo msg) {
			synchronized (mData) {
				if (!mData.isEmpty()) {
					MsgInfo entry = mData.get(mData.size() - 1);
					if (entry.isTypingLine()) {
						mData.remove(entry);
					}
				}
				mData.add(msg);
			}
			mAdapter.notifyDataSetChanged();
			mHandler.sendEmptyMessageDelayed(SCROLL_DOWN, 200);
		}

		/**
		 * Removes only a typing line that is the last row; anything else stays.
		 */
		public void removeTyping() {
			synchronized (mData) {
				if (!mData.isEmpty()) {
					MsgInfo entry = mData.get(mData.size() - 1);
					if (entry.isTypingLine()) {
						mData.remove(entry);
						mAdapter.notifyDataSetChanged();
					}
				}
			}

		}

		/**
		 * Older messages are inserted at index 0 one by one, so the last element of the page ends
		 * at the top; the old top breaker is removed first, a breaker is added above the current
		 * top whenever the day changes, and one final breaker is added for the new top.
		 */
		public void addFirst(List<MsgInfo> list) {
			synchronized (mData) {
				
				if (!mData.isEmpty()) {
					MsgInfo entry = mData.get(0);
					if (entry.isTimeBreak()) {
						mData.remove(0);
					}
				}
				String msgids = "";
				for (int i = 0; i < list.size(); i++) {
					MsgInfo se = list.get(i);
					if (!mData.isEmpty()) {
						MsgInfo rs = mData.get(0);
						if (DateUtils.isDiffDate(rs.time, se.time)) {
							mData.add(0, MsgInfo.breaker(rs.getTime()));
						}
					}

					// Collects packet ids of received messages that are not yet state 7, not
					// expired and have a pid, joined by ";".
					if(!(se.msgState == 7) && !se.isMessageExpired() && se.pid != null && !se.sendOut){
						msgids += se.pid + ";";
					}
					mCount++;
					mData.add(0, se);
				}
				if (!mData.isEmpty()) {
					MsgInfo rs = mData.get(0);
					mData.add(0, MsgInfo.breaker(rs.getTime()));
				}
				if(!StrUtils.isEmpty(msgids)){
					msgids = msgids.substring(0, msgids.length() - 1);
					if(mService != null && mTalk != null && !mTalk.groupChat()){
						// Only when the read state is sent successfully are the same messages set
						// to state 7 with a read time; expiry starts when typeExpiry is "r".
						boolean result = mService.sendMessageStateRead(mTalk.target, msgids, mTalk.thread);
						if(result){
							for(MsgInfo info : list){
								if(info.msgState == 7 || info.isMessageExpired() || info.pid == null || info.sendOut)
									continue;
								info.msgState = 7;
								info.timeRead = DateUtils.nowTime();
								info.isExpiring = info.typeExpiry != null && info.typeExpiry.equals("r");
								HistoryDAO.updateMsgState(mService, info.id, info.msgState, -1, info.timeRead, info.isExpiring);
							}
							if(mService != null){
								mService.refreshListExpiry();
							}
						}
					}
				}

			}
			mAdapter.notifyDataSetChanged();

			// Scrolls up after loading older messages so the new page is in view.
			mHandler.sendEmptyMessageDelayed(SCROLL_UP, 200);
		}

		/**
		 * Sends a read state for every unread received message, but only in a single chat that is
		 * unlocked, active, on screen and on the chats tab; a group message in the data stops it.
		 */
		public void sendMessageReadReceipt(){
			try {
				if(mSecuredChat != null && mSecuredChat.clearText == false)
					return;
				if(mTalk != null && mTalk.groupChat())
					return;
				synchronized (mData) {
					if(mService != null && screenOn && MyTabActivity.onChatsTab && active && AutostartService.isWakeUpScreen()){
						if(!mData.isEmpty() && mService != null && mService.isLoggedIn()) {
							List<MsgInfo> tempList = new ArrayList<MsgInfo>();
							String msgids = "";
							for (MsgInfo info : mData) {
								if (info.inGroup) {
									return;
								}
								if(info.msgState != 7 && !info.isMessageExpired() && info.pid != null && !info.sendOut){
									msgids += info.pid + ";";

									tempList.add(info);
								}
							}

							if(!StrUtils.isEmpty(msgids)) {
								msgids = msgids.substring(0, msgids.length() - 1);
								if (mService != null && mTalk != null && !mTalk.groupChat()) {
									// If sending fails, nothing is marked, so the next call
									// retries the same ids.
									if (!mService.sendMessageStateRead(mTalk.target, msgids, mTalk.thread)) {
										return;
									}
									for (MsgInfo info : tempList) {
										if (info.msgState != 7 && !info.isMessageExpired() && info.pid != null && !info.sendOut) {
											info.msgState = 7;
											info.timeRead = DateUtils.nowTime();
											info.isExpiring = info.typeExpiry != null && info.typeExpiry.equals("r");
											HistoryDAO.updateMsgState(mService, info.id, info.msgState, -1, info.timeRead, info.isExpiring);
										}
									}
									mAdapter.notifyDataSetChanged();
									mService.refreshListExpiry();
								}
							}
						} else {
							// messages not loaded yet: try again later
							if(mData.isEmpty()){
								// With no data loaded yet, it retries through the handler after
								// 1500 ms.
								mHandler.sendEmptyMessageDelayed(SCROLL_DOWN_AND_SENT_READ_RECEIPT, 1500);
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Group messages are only marked cleared in history, while single-chat messages are
		 * deleted through the service; the talk's last message is recomputed in both cases.
		 */
		public void delById(MsgInfo item) {
			synchronized (mData) {
				if (mTalk.groupChat()) {
					HistoryDAO.setMessageClearById(mService, item.id);
				} else {
					mService.deleteListMessageIds(mTalk, item.pid);
					mService.deleteMessage(item.id, item.pid);
				}
				mService.updateLastMessageOfTalk(mTalk);
				mCount--;
				mData.remove(item);
			}
			mAdapter.notifyDataSetChanged();
		}

		/**
		 * The service deletes the message for both sides; the list is then reloaded from history.
		 */
		public void delMessageEveryWhere(MsgInfo item) {
			synchronized (mData) {
				mService.deleteMessageEverywhere(mTalk, item);
				item.isExpiring = false;
			}
			mAdapter.notifyDataSetChanged();
			refreshView();
		}

		/**
		 * Up scrolls to position 1, down to the last index of mData.
		 */
		public void scrollTo(boolean isUp) {
			int pos = isUp ? 1 : mData.size() - 1;
			AndroidUtils.scrollTo(mListView, pos);
		}

		/**
		 * Sets the state of the row with this id; the adapter is notified 1000 ms later through
		 * DATA_NOTIFY.
		 */
		public void updateItem(long msgId, int state) {
			synchronized (mData) {
				for (int i = 0; i < mData.size(); ++i) {
					MsgInfo elem = mData.get(i);
					if (elem.getId() == msgId) {
						elem.setMsgState(state);
						break;
					}
				}
			}
			mHandler.sendEmptyMessageDelayed(DATA_NOTIFY, 1000);
		}

		/**
		 * Matches by packet id; state 1 is ignored when the row is already 1, 2 or 7, and 7 is
		 * ignored when already 7, so for example a 1 arriving after a 7 leaves the row at 7.
		 */
		public void updateAckState(String packetId, int state) {
			boolean findItem = false;
			synchronized (mData) {
				for (int i = 0; i < mData.size(); ++i) {
					MsgInfo elem = mData.get(i);
					if (elem.getPid() != null && elem.getPid().equals(packetId)) {
						if(state == 1) {
							if(elem.getMsgState() == 1 || elem.getMsgState() == 2 || elem.getMsgState() == 7) {
								return;
							}
						}else if(state == 7) {
							if(elem.getMsgState() == state) {
								return;
							}
						}
						elem.setMsgState(state);
						findItem = true;
						break;
					}
				}
			}
			if (findItem) {
				mHandler.sendEmptyMessageDelayed(DATA_NOTIFY, 1000);
			}
		}

		/**
		 * Turns the row into type 14 and stops its countdown; it scrolls down only when the row is
		 * the last one.
		 */
		public void setExpired(long msgId) {
			synchronized (mData) {
				for (int i = 0; i < mData.size(); ++i) {
					MsgInfo elem = mData.get(i);
					if (elem.getId() == msgId) {
						elem.setType(14);
						elem.isExpiring = false;
						mAdapter.notifyDataSetChanged();
						if(i == mData.size() - 1){
							mHandler.sendEmptyMessage(SCROLL_DOWN);
						}
						break;
					}
				}
			}
		}

		/**
		 * Replaces the expiry settings; timestamps of 0 or less keep the row's current values.
		 */
		public void setExpiring(long msgId, boolean isExpiring, String typeExpiry, String timeWaitExpiry, long time, long timeDeliver, long timeRead) {
			synchronized (mData) {
				for (int i = 0; i < mData.size(); ++i) {
					MsgInfo elem = mData.get(i);
					if (elem.getId() == msgId) {
						elem.isExpiring = isExpiring;
						elem.typeExpiry = typeExpiry;
						elem.timeWaitExpiry = timeWaitExpiry;
						if(time > 0){
							elem.time = time;
						}
						if(timeDeliver > 0){
							elem.timeDeliver = timeDeliver;
						}
						if(timeRead > 0){
							elem.timeRead = timeRead;
						}
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}

		/**
		 * Progress updates for a transfer; at state 5 the attachment path is reloaded from history
		 * when missing, and without attach info the row takes the local path or stops when none is
		 * stored.
		 */
		public void updateItem(long msgId, int state, double progress , String IV,String HMAC) {
			for (int i = 0; i < mData.size(); ++i) {
				MsgInfo elem = mData.get(i);
				if (elem.getId() == msgId) {
					elem.state = state;
					elem.progress = progress;
					if (elem.state == 5) {
						AttachInfo attachInfo = elem.getAttach(true);
						if (attachInfo != null) {
							if(StrUtils.isEmpty(attachInfo.path) || attachInfo.path.equals("null")){
								elem.extra = HistoryDAO.getExtra(mCtx, msgId);
								elem.getAttach(true);
							}
						} else {
							String pathLocal = HistoryDAO.getPathLocal(mCtx, msgId);
							if(TextUtils.isEmpty(pathLocal)  || pathLocal.equals("null")){
								break;
							}
							elem.pathLocal = pathLocal;
						}
						if(IV != null){
							elem.setIV(IV);
						}
						if(HMAC != null){
							elem.setHMAC(HMAC);
						}
					}
					mAdapter.notifyDataSetChanged();
					// A finished transfer in the last row scrolls the list down.
					if (i == mData.size() - 1 && elem.state == 5) {
						mHandler.sendEmptyMessage(SCROLL_DOWN);
					}
					break;
				}
			}
		}

		/**
		 * Reads the newest LIMIT history rows, reverses them to oldest-first, skips cleared ones,
		 * and inserts a breaker whenever the date differs from the last breaker's date; mCount is
		 * reset to the number kept.
		 */
		@Override
		protected List<MsgInfo> buildData() {
			if (mTalk != null) {
				Long time = DateUtils.nowTime();
				List<MsgInfo> list =  HistoryDAO.getChatByTalkId(mCtx, mTalk.id, 0, LIMIT);
				mCount = 0;

				List<MsgInfo> ds = new ArrayList<MsgInfo>();
				long prvTime = 0;
				for (int i = list.size() - 1; i >= 0; --i) {
					MsgInfo se = list.get(i);
					if (se.isAlreadyClear()) {
						continue;
					}
					mCount++;
					long curTime = se.time;
					if (DateUtils.isDiffDate(prvTime, curTime)) {
						ds.add(MsgInfo.breaker(curTime));
						prvTime = curTime;
					}
					ds.add(se);
					// Each loaded message is also handed to the service so it can check that
					// message's transfer state.
					mService.reviewTransferState(mTalk.id, se);
				}
				Log.e(TAG + ":buildData", "TIme buildData:" + (DateUtils.nowTime() - time));
				return ds;
			}
			return null;
		}

		/**
		 * Inflates the layout for each view type; 0 and 11 share the date bar, and 12 and 13 reuse
		 * the image layouts.
		 */
		@Override
		public View buildViewHolder(int viewType) {
			View view = null;
			switch (viewType) {
				case 0:
					view = mLayoutInflater.inflate(R.layout.date_barie, null);
					break;
				case 1:
					view = mLayoutInflater.inflate(R.layout.msg_edit_right, null);
					break;
				case 2:
					view = mLayoutInflater.inflate(R.layout.msg_edit_left, null);
					break;
				case 3:
					view = mLayoutInflater.inflate(R.layout.msg_edit_attach_init_l, null);
					break;
				case 4:
					view = mLayoutInflater.inflate(R.layout.msg_edit_attach_init_r, null);
					break;
				case 5:
					view = mLayoutInflater.inflate(R.layout.msg_edit_attach_done_l, null);
					break;
				case 6:
					view = mLayoutInflater.inflate(R.layout.msg_edit_attach_done_r, null);
					break;
				case 7:
					view = mLayoutInflater.inflate(R.layout.msg_edit_voice_l, null);
					break;
				case 8:
					view = mLayoutInflater.inflate(R.layout.msg_edit_voice_r, null);
					break;
				case 9:
					view = mLayoutInflater.inflate(R.layout.msg_edit_image_l, null);
					break;
				case 10:
					view = mLayoutInflater.inflate(R.layout.msg_edit_image_r, null);
					break;
				case 11:
					view = mLayoutInflater.inflate(R.layout.date_barie, null);
					break;
				case 12:
					view = mLayoutInflater.inflate(R.layout.msg_edit_image_l, null);
					break;
				case 13:
					view = mLayoutInflater.inflate(R.layout.msg_edit_image_r, null);
					break;
			}
			return view;
		}

		@Override
		public List<View> buildViewHolderContent(View view, int viewType) {
			// The position of each view in this list is what drawChat reads, so the order must
			// match it: seven common views first, then type-specific extras.
			List<View> list = new ArrayList<View>();
			if (viewType == 0 || viewType == 11) {
				list.add(view.findViewById(R.id.date));
			} else {
				TextView textView = (TextView) view.findViewById(R.id.time);
				list.add(textView);
				list.add(view.findViewById(R.id.loading));
				list.add(view.findViewById(R.id.background));
				list.add(view.findViewById(R.id.btn_check));
				list.add(view.findViewById(R.id.tv_name));
				list.add(view.findViewById(R.id.tv_mesg));
				list.add(view.findViewById(R.id.image_contact));
				if (viewType == 3 || viewType == 4) {
					list.add(view.findViewById(R.id.btn_decline_cancel));
					list.add(view.findViewById(R.id.progress_bar));
					list.add(view.findViewById(R.id.progress_text));
					if (viewType == 3) {
						list.add(view.findViewById(R.id.btn_accept));
					}
				}
				if (viewType == 5 || viewType == 6) {
					list.add(view.findViewById(R.id.image_view));
				}
				if (viewType == 8 || viewType == 7) {
					list.add(view.findViewById(R.id.voice_icon));
					list.add(view.findViewById(R.id.progress_bar));
					list.add(view.findViewById(R.id.progress_text));
					list.add(view.findViewById(R.id.voice_status));
					list.add(view.findViewById(R.id.btn_download));

				}
				if (viewType == 10 || viewType == 9 || viewType == 13 || viewType == 12) {
					list.add(view.findViewById(R.id.image_icon));
					list.add(view.findViewById(R.id.progress_bar));
					list.add(view.findViewById(R.id.progress_text));
					list.add(view.findViewById(R.id.image_status));
					list.add(view.findViewById(R.id.btn_cancel));
					list.add(view.findViewById(R.id.btn_download));
					list.add(view.findViewById(R.id.btn_accept));
				}
			}
			return list;
		}

		@Override
		public void buildViewHolderContentData(int position, List<View> view, List<MsgInfo> data) {
			// Drawing errors for a single row are swallowed, so one bad entry does not stop the
			// list.
			if(data.size() > 0 && data.size() >= position){
				try {
					MsgInfo entry = data.get(position);
					mediaHandler.drawChat(ChatScr.this, mTalk, view, entry, mEditor, mLocalBroadcastManager);
					mEditor.onItem(view, entry);
				} catch (Exception e) {
					
				}
				
			}
			
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(!mediaHandler.askReveal()) {
				return;
			}
			// Plain clicks only select rows while the editor is in edit mode.
			if (mEditor.editMode) {
				selectedItem = (MsgInfo) parent.getItemAtPosition(position);
				mEditor.clickItem(view, selectedItem);
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if(!mediaHandler.askReveal()) {
				return false;
			}
			// Records the row for showItemActions and the editor; outside edit mode the action
			// menu opens only for the listed types and options, and false reports the long press
			// as unhandled to the list view.
			selectedItem = (MsgInfo) parent.getItemAtPosition(position);
			mEditor.select(selectedItem);
			if (!mEditor.editMode) {
				if (selectedItem.type == 0 || selectedItem.type == 7 || selectedItem.type == 8 ||
					selectedItem.type == 11 || selectedItem.type == 14 || selectedItem.type == 15 || selectedItem.option == 1 || selectedItem.option == 2) {
					showItemActions(selectedItem);
				}
			}
			return false;
		}
	}
}
