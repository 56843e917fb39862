/*
 * Shows the details of one contact or person: a header with name, icon and message buttons, a list
 * with one row per contact entry, and a footer with block and unblock buttons. onCreateView gets
 * the server service from the hosting activity, builds a ContactView whose updateHeader loads the
 * contact list through ContactDAO, and registers a local broadcast receiver whose actions all
 * refresh the rows and the block button states. A button click goes to startAction, which keeps
 * the contacts that suit the action; useNow then acts on one of them, or popupContactChooser lets
 * the user pick a number first. After one of the add-contact screens returns, onActivityResult
 * reloads the contact and person and rebuilds the header.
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
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Person;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.mgr.SecuredChat;
import com.privotra.thetachat.scr.AddContact;
import com.privotra.thetachat.scr.AddContactByUserId;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.ContactsTab;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Utilities;
import com.privotra.thetachat.widget.AbstractListBuilder;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.MyAdapter;
import com.privotra.thetachat.widget.TabFragment;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class InfoScr extends TabFragment {

	public static final String TAG = InfoScr.class.getSimpleName();
	/**
	 * Shared by every instance of this screen: set true in onResume and onCreateView, and false
	 * again in onStop and onDetach.
	 */
	public static boolean active = false;
	/**
	 * Action codes passed from onClick through startAction to useNow. SMS and ADD are handled in
	 * useNow itself; CHAT, SECURE, BLOCK and UNBLOCK go on to findAndUse.
	 */
	public static final int ADD = 4;
	public static final int SECURE = 5;
	public static final int BLOCK = 2;
	public static final int UNBLOCK = 3;
	public static final int SMS = 1;
	public static final int CHAT = 0;

	/**
	 * Set by updateHeader for non-admin persons only; it gates the block buttons and chooses
	 * CHAT/SECURE over SMS in onClick.
	 */
	private boolean mCanChat;
	/**
	 * Re-entry flag for blockUser; a second call made while it is set returns false without
	 * contacting the service.
	 */
	private boolean mProcessing;
	/**
	 * True when the person id is 0, which makes both header buttons start the ADD action.
	 */
	private boolean mGuest;

	private ProgressDialog mProgressDialog;

	/**
	 * At least one of these must be non-null for onCreateView to build the list; each constructor
	 * sets at most one of them.
	 */
	private Person mPerson = null;
	private Contact mContact = null;
	private List<Contact> mContactList;
	private ViewGroup mLayout;
	private ContactView mContactView;
	private ServerService mServerService;

	/**
	 * A null tab name falls back to ContactsTab.TAG. The int container id is concatenated with
	 * ContactsScr.TAG to form the tag string passed to TabFragment.
	 */
	public InfoScr(String tab, Contact contact) {
		super(R.id.tab_contacts_container + ContactsScr.TAG);
		this.mContact = contact;
		mTabTag = tab == null ? ContactsTab.TAG : tab;
	}

	public InfoScr(String activityName, String tab, Person person) {
		super(activityName);
		this.mPerson = person;
		mTabTag = tab == null ? ContactsTab.TAG : tab;
	}

	public InfoScr(String toolbarTag, String tab, Contact contact) {
		super(toolbarTag);
		this.mContact = contact;
		mTabTag = tab == null ? ContactsTab.TAG : tab;
	}

	/**
	 * Leaves both mContact and mPerson null, so onCreateView returns the bare layout without a
	 * list or a receiver.
	 */
	public InfoScr() {
		super(R.id.tab_contacts_container + ContactsScr.TAG);
		mTabTag = ContactsTab.TAG;
	}

	@Override
	public void onResume() {
		active = true;
		Log.i(TAG, "OnResume: InfoScr active: " + active);
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		active = true;
		Log.i(TAG, "OnCreateView: InfoScr active: " + active);
		mLayout = (ViewGroup) inflater.inflate(R.layout.info_layout, container, false);
		// The hosting activity must implement ITabHost, or this cast throws. The service it
		// returns may still be null, in which case the initial refresh below is skipped.
		if (mServerService == null) {
			ITabHost tabHost = (ITabHost) getActivity();
			mServerService = tabHost.getService();
		}
		// Returning here registers no receiver and leaves mLocalBroadcastManager null, which is
		// why onDetach checks it before unregistering.
		if (mContact == null && mPerson == null) {
			return mLayout;
		}
		// ContactView is created before the receiver is registered, so onReceive never runs while
		// mContactView is still null.
		mContactView = new ContactView(getActivity().getBaseContext(), mLayout);
		mContactView.build();
		if (mServerService != null) {
			mContactView.refresh();
		}
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ccping.user_status_change");
		intentFilter.addAction("ccping.blocklist.changed");
		intentFilter.addAction("ccping.connect_fail");
		intentFilter.addAction("ccping.lost_connection");
		intentFilter.addAction("ccping.server_shutdown");
		intentFilter.addAction("ccping.xmpp.conn_success");
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
		return mLayout;
	}

	/**
	 * Reads mContactList and mServerService, so it may only run after updateHeader has filled the
	 * list; while the service is not set it returns false.
	 */
	private boolean canBlocked(boolean block) {
		boolean enable = false;
		// Without chat capability or the service both buttons stay disabled, whatever the block
		// list holds.
		if (mCanChat && mServerService != null) {
			for (Contact contact : mContactList) {
				// The own account is never offered for blocking or unblocking
				if (contact.isCCPing() && !contact.getUsername().equals(mServerService.getAccountUser())) {
					// The XOR picks whichever state the button would change. Example: with two
					// contacts, one blocked and one not, the call with block=true finds the
					// unblocked one and the call with block=false finds the blocked one, so both
					// buttons end up enabled.
					if (mServerService.isBlocked(contact.getUsername() + Mode.JID_TAG) ^ block) {
						enable = true;
						break;
					}
				}
			}
		}
		return enable;
	}

	/**
	 * Returns true only when the service accepted the change; the list and the button states are
	 * then redrawn through notifyDataChange. The own account is refused with an alert and the call
	 * returns false.
	 */
	private boolean blockUser(String userName, boolean blocked) {
		boolean ok = false;
		if (mProcessing == false) {
			mProcessing = true;
			if (userName.equals(mServerService.getAccountUser())) {
				UIUtils.alert(getActivity(), R.string.cannot_block_yourself_or_alias_numbers);
				mProcessing = false;
			} else {
				JidUtils.Jid jid = JidUtils.parse(userName + Mode.JID_TAG);
				ok = mServerService.blockUser(jid, blocked);
				if (ok) {
					mContactView.notifyDataChange();
				}
				mProcessing = false;
			}
		}
		return ok;
	}

	/**
	 * SMS opens the SMS composer with the preset body. ADD tells the service not to disconnect
	 * while the add screen is open; onActivityResult allows it again.
	 */
	private void useNow(Contact activeContact, int type) {
		if (type == SMS) {// SMS
			UIUtils.startSMS(getActivity(), activeContact.getPhoneNo(),
							getString(R.string.sms_body));
		} else if (type == ADD) {
			if (mServerService != null) {
				mServerService.allowDisconnect(false);
			}
			// Example: a priority user id of 1 with a non-empty user id opens AddContactByUserId.
			// A priority user id of 0, or an empty user id, opens AddContact with the phone number
			// instead.
			if (activeContact.getPriorityUserId() > 0 && StrUtils.isNotEmpty(activeContact.getUserId())) {
				Intent intent = new Intent(getActivity(), AddContactByUserId.class);
				intent.putExtra("userId", activeContact.getUserId());
				startActivityForResult(intent, 0);
			} else {
				Intent intent = new Intent(getActivity(), AddContact.class);
				intent.putExtra("number", activeContact.getPhoneNo());
				startActivityForResult(intent, 0);	
			}
		} else {
			findAndUse(activeContact, type);
		}
	}

	private void findAndUse(Contact activeContact, int type) {
		if (type == CHAT) {
			launch(new ChatScr(activeContact.getJid()));

		} else if (type == SECURE) {
			// A secure chat with a blocked contact is refused before the encryption prompt is
			// shown.
			if (mServerService != null
					&& mServerService.isBlocked(activeContact.getUsername()
							+ Mode.JID_TAG)) {
				UIUtils.alert(getActivity(), R.string.the_contact_is_blocked);
				return;
			}
			SecuredChat.askForEncrypt(this, mServerService, activeContact,
					false);

		} else if (type == BLOCK) {
			if (blockUser(activeContact.getUsername(), true)) {
				Toast.makeText(getActivity(),
						getString(R.string.block_contact_success),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), R.string.block_contact_failed,
						Toast.LENGTH_SHORT).show();
			}
		} else if (type == UNBLOCK) {
			if (blockUser(activeContact.getUsername(), false)) {
				Toast.makeText(getActivity(),
						getString(R.string.unblock_contact_success),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), R.string.block_contact_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The items are phone numbers in the same order as contactList, so the clicked index `which`
	 * maps straight back to the matching contact.
	 */
	private void popupContactChooser(final ArrayList<Contact> contactList,
			final int type) {
		List<String> numbers = new ArrayList<String>();
		for (Contact contact : contactList) {
			numbers.add(contact.getPhoneNo());
		}
		String[] numStrings = numbers.toArray(new String[0]);
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.select_phone_number)
				.setItems(numStrings, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						useNow(contactList.get(which), type);
					}
				}).setInverseBackgroundForced(true).create().show();
	}

	/**
	 * Returns false when there is no network. It also returns false, after an alert, when the
	 * service exists but is not logged in. When the service is null it returns true.
	 */
	private boolean checkConect() {
		if (Utilities.ensureNetworkInternet(getActivity(), true)) {
			if (mServerService != null && !mServerService.isLoggedIn()) {
				UIUtils.alert(getActivity(),
						getString(R.string.connect_server_fail),
						getString(R.string.ok));
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Every registered action, whether a status change, a block-list change, a connection loss or
	 * a reconnect, triggers the same refresh, which redraws the rows and recomputes whether the
	 * block and unblock buttons are enabled.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ccping.user_status_change") ) {
				mContactView.notifyDataChange();
			} else if (action.equals("ccping.blocklist.changed") ) {
				mContactView.notifyDataChange();
			} else if (action.equals("ccping.connect_fail")
					|| action.equals("ccping.lost_connection")
					|| action.equals("ccping.server_shutdown") ) {
				mContactView.notifyDataChange();
			} else if (action.equals("ccping.xmpp.conn_success") ) {
				mContactView.notifyDataChange();
			}
		}

	};

	LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Builds the list with non-selectable header and footer views. It handles the header button
	 * clicks and binds each contact row with its presence and blocked state.
	 */
	private class ContactView extends AbstractListBuilder<Contact> implements
	 	AdapterView.OnItemClickListener, View.OnClickListener {

		private View mBlock;
		private View mUnblock;

		private View mHeader = null;
		private View mFooter = null;
		private ListView mListView;

		public ContactView(Context context, ViewGroup vg) {
			super(context, vg);
		}

		/**
		 * Runs outside updateHeader, so it relies on mBlock, mUnblock and mContactList having been
		 * set by an earlier buildLayout.
		 */
		@Override
		public void notifyDataChange() {
			mAdapter.notifyDataSetChanged();
			mBlock.setEnabled(canBlocked(true));
			mUnblock.setEnabled(canBlocked(false));
		}

		@Override
		public void notifyScrollView(boolean isUp) {
		}

		@Override
		public void setResource(Object object) {
		}

		@Override
		public void refresh() {
			super.refresh();
		}

		@Override
		protected void buildLayout(ViewGroup vg) {
			mListView = (ListView) vg.findViewById(android.R.id.list);
			mListView.setDivider(null);
			mListView.setSelector(android.R.color.transparent);

			// The header, footer, adapter and listeners are created only on the first call; any
			// later buildLayout call just reruns updateHeader.
			if (mHeader == null || mFooter == null) {
				mFooter = mLayoutInflater.inflate(R.layout.contact_info_footer_listview, null);
				mHeader = mLayoutInflater.inflate(R.layout.contact_info_header_listview, null);
				mListView.addHeaderView(mHeader, null, false);
				mListView.addFooterView(mFooter , null, false);

				mBlock = mFooter.findViewById(R.id.btn_block);
				mUnblock = mFooter.findViewById(R.id.btn_unblock);

				mAdapter = new MyAdapter<Contact>(this);
				mListView.setAdapter(mAdapter);
				mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// Redraws the visible rows each time the scroll state changes.
						mListView.invalidateViews();
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}

				});
			   mListView.setOnItemClickListener(this);

			}
			updateHeader();
		}

		/**
		 * When only a contact was given, resolves its person through personId, or wraps the
		 * contact in a new Person. The contact's short name and its "admin" username check then
		 * override the person's name and admin flag.
		 */
		private void updateHeader() {
			if (mPerson == null) {
				if (mContact.personId > 0) {
					mPerson = ContactDAO.getPerson(getActivity(),
							mContact.personId);
				}
				if (mPerson == null) {
					mPerson = new Person();
					mPerson.setSingleContact(mContact);
				}
				mPerson.name = mContact.getShortName();
				mPerson.isAdmin = mContact.getUsername().equals("admin");
			}

			// A person id of 0 means a guest shown with only mContact; any other id loads all
			// contacts and counters stored for that person.
			if (mPerson.id == 0) {// guest
				mContactList = new ArrayList<Contact>();
				mContactList.add(mContact);
			} else {
				mContactList = ContactDAO.getContactsByPesonId(getActivity(),
					mPerson.id);
				mPerson.counter = ContactDAO.getPersonCounters(getActivity(),
						mPerson.id);
			}
			// The admin entry hides both footer buttons and both message buttons and shows a fixed
			// name, so none of the click listeners below are attached.
			if (mPerson.isAdmin) {
				mHeader.findViewById(R.id.icon_contact_info).setBackgroundResource(R.drawable.ic_user);
				mBlock.setVisibility(View.GONE);
				mUnblock.setVisibility(View.GONE);
				mHeader.findViewById(R.id.btn_msg_to).setVisibility(View.GONE);
				mHeader.findViewById(R.id.btn_msg_secure_to).setVisibility(View.GONE);
				((TextView) mHeader.findViewById(R.id.name_contact_info))
						.setText(R.string.ccping_customer_service);
			} else {
				mCanChat = mPerson.isCCPing();
				mGuest = mPerson.id == 0;
				// Example: a guest keeps "add contact" and the anonymous icon, a chat-capable
				// person gets "new message" plus a visible secure button, and anyone else gets
				// "invite contact".
				int adviceTo = R.string.add_contact;
				mHeader.findViewById(R.id.icon_contact_info).setBackgroundResource(R.drawable.ic_user);
				Button secure = (Button) mHeader.findViewById(R.id.btn_msg_secure_to);
				secure.setVisibility(View.GONE);
				if (mGuest) {
					mHeader.findViewById(R.id.icon_contact_info).setBackgroundResource(R.drawable.ic_anonymous);
				} else if (mCanChat) {
					adviceTo = R.string.new_message;
					secure.setVisibility(View.VISIBLE);
					secure.setText(R.string.start_secure_chat);
					secure.setOnClickListener(this);
				} else {
					adviceTo = R.string.invite_contact;
				}
				((TextView) mHeader.findViewById(R.id.name_contact_info))
					.setText(mPerson.name);
				((Button) mHeader.findViewById(R.id.btn_msg_to))
					.setText(adviceTo);
				mHeader.findViewById(R.id.btn_msg_to).setOnClickListener(this);
				mBlock.setEnabled(canBlocked(true));
				mUnblock.setEnabled(canBlocked(false));

				// Listeners are attached only for chat-capable persons; canBlocked already keeps
				// both buttons disabled otherwise.
				if (mCanChat) {
					mBlock.setOnClickListener(this);
					mUnblock.setOnClickListener(this);
				}
			}
		}

		@Override
		protected List<Contact> buildData() {
			return mContactList;
		}

		@Override
		public View buildViewHolder(int type) {
			return mLayoutInflater.inflate(R.layout.info_item, null);
		}

		/**
		 * Indices into the list built by buildViewHolderContent, so they must follow the order in
		 * which the views are added there.
		 */
		private static final int LAYOUT_USERID = 0;
		private static final int USERID = 1;
		private static final int LAYOUT_PHONE = 2;
		private static final int PHONE = 3;
		private static final int ICON = 4;
		private static final int STATUS = 5;
		private static final int STATUS_ICON = 6;
		

		@Override
		public List<View> buildViewHolderContent(View view, int type) {
			List<View> viewHolder = new ArrayList<View>();
			viewHolder.add(view.findViewById(R.id.layout_userid));
			viewHolder.add(view.findViewById(R.id.userId));
			viewHolder.add(view.findViewById(R.id.layout_mobile_to));
			viewHolder.add(view.findViewById(R.id.mobile_to));
			viewHolder.add(view.findViewById(R.id.icon_chat_ccping));
			viewHolder.add(view.findViewById(R.id.status));
			viewHolder.add(view.findViewById(R.id.icon_status));
			return viewHolder;
		}

		@Override
		public void buildViewHolderContentData(int index, List<View> viewHolder,
				List<Contact> data) {
			// Every slot is first reset to the plain phone-only look, so only chat-capable
			// contacts get the icon, status and user id filled in by updateViews.
			Contact mContact = data.get(index);
			viewHolder.get(LAYOUT_USERID).setVisibility(View.GONE);
			viewHolder.get(LAYOUT_PHONE).setVisibility(View.VISIBLE);
			viewHolder.get(LAYOUT_PHONE).setBackgroundResource(R.color.bg_info_cell_top);
			viewHolder.get(ICON).setBackgroundResource(0);
			viewHolder.get(STATUS_ICON).setBackgroundResource(0);
			
			((TextView) viewHolder.get(STATUS)).setText("");
			((TextView)viewHolder.get(PHONE)).setText(mContact.getPhoneNo());
			((TextView)viewHolder.get(PHONE)).setTextColor(Color.parseColor("#000563"));
			if (mContact.isCCPing()) {
				updateViews(viewHolder, mContact);
			}
		}		
			
		private void updateViews(List<View> viewHolder, Contact mContact) {
			if (mContact.isCCPing()) {
				viewHolder.get(ICON).setBackgroundResource(R.drawable.ic_ccping_chat);
				String jid = mContact.getUsername() + Mode.JID_TAG;
				// The own account is never drawn as blocked, matching the rule in canBlocked.
				boolean blocked = !mServerService.getAccountUser()
						.equals(mContact.getUsername())
						&& mServerService.isBlocked(jid);
				String userId = mContact.getUserId();
				// via is true only when the priority user id equals 1; the row then shows the user
				// id alone and hides the phone line.
				boolean via = mContact.getPriorityUserId() == 1;

				Presence presence = mServerService.getPresence(jid);
				boolean online = presence != null && presence.isAvailable();
				// When online, the icon comes from the presence mode. The text comes from the
				// status message, or from the mode when there is no message; a mode with no text
				// id leaves the text empty.
				if (online) {
					int status = UIUtils.statusResId(presence.getMode());
					viewHolder.get(STATUS_ICON).setBackgroundResource(status);
					if (StrUtils.isEmpty(presence.getStatus())) {
						status = UIUtils.statusTextId(presence.getMode());
						if (status != 0) {
							((TextView) viewHolder.get(STATUS)).setText(" " + getString(status));
						}
					} else {
						String aStatus = presence.getStatus();
						/**
						 * Estas dos lineas de aqui permiten ponerle en linea a un usuario quen le acaba de ocurrir un replace
						*/
						if ( aStatus.toUpperCase().equals( "Replaced by new connection xmpp".toUpperCase() ) ||
								aStatus.toUpperCase().equals( "Replaced by new connection".toUpperCase() ) ) {
							viewHolder.get(STATUS_ICON).setBackgroundResource(R.drawable.chat);
							((TextView) viewHolder.get(STATUS)).setText(" " + getString(R.string.online));
						}
						else {
							((TextView) viewHolder.get(STATUS)).setText(" " + aStatus);
						}
					}
				} else {
					viewHolder.get(STATUS_ICON).setBackgroundResource(R.drawable.offline);
					((TextView) viewHolder.get(STATUS)).setText(R.string.offline);
				}
				int resId = blocked ? R.drawable.ic_ccping_chat_block : R.drawable.ic_ccping_chat;
				viewHolder.get(ICON).setBackgroundResource(resId);
				((TextView)viewHolder.get(PHONE)).setTextColor( online  ? Color.BLUE : Color.parseColor("#000563") ) ;

				if ( StrUtils.isNotEmpty(userId) ) {
					viewHolder.get(LAYOUT_USERID).setVisibility(View.VISIBLE);
					((TextView)viewHolder.get(USERID)).setText(userId);
					((TextView)viewHolder.get(USERID)).setTextColor( online ? Color.BLUE : Color.parseColor("#000563") );
					if ( via ) {
						viewHolder.get(LAYOUT_PHONE).setVisibility(View.GONE);
					} else {
						viewHolder.get(LAYOUT_PHONE).setBackgroundResource(R.color.bg_info_cell_middle);
					}
				}
				// hideLoading runs after each chat-capable row is bound; it is a no-op when no
				// dialog is showing.
				hideLoading();
			}
		}

		private void startAction(int action) {
			try {
				boolean startChat = action == CHAT;
				boolean startSMS = action == SMS;
				boolean startBlock = action == BLOCK;
				boolean startUnblock = action == UNBLOCK;
				boolean startSecure = action == SECURE;
				// Chat-capable contacts qualify for BLOCK when not blocked, for UNBLOCK when
				// blocked, and always for CHAT, SECURE and ADD; contacts that are not chat-capable
				// qualify only for SMS.
				ArrayList<Contact> contactList = new ArrayList<Contact>();
				for (Contact contact : mContactList) {
					if (contact.isCCPing()) {
						String jid = contact.getUsername() + Mode.JID_TAG;
						if(startBlock && !mServerService.isBlocked(jid)) {
							contactList.add(contact);
						} else if (startUnblock && mServerService.isBlocked(jid)) {
							contactList.add(contact);
						} else if (startChat) {
							contactList.add(contact);
						} else if (startSecure) {
							contactList.add(contact);
						} else if (!startSMS && !startBlock && !startUnblock) {
							contactList.add(contact);
						}
					} else {
						if (startSMS) {
							contactList.add(contact);
						}
					}
				}

				if (contactList.isEmpty()) {
					Toast.makeText(getActivity(), R.string.no_number_for_action,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// One match is used directly. Two matches with the same username are treated as
				// one account and the first is used. Otherwise, for example with three numbers,
				// the user picks from a chooser.
				if (contactList.size() == 1) {
					useNow(contactList.get(0), action);
				} else if (contactList.size() == 2
						&& contactList
								.get(0)
								.getUsername()
								.equals(contactList.get(1).getUsername())) {
					useNow(contactList.get(0), action);

				} else {
					popupContactChooser(contactList, action);
				}
			} catch (Exception e) {

			}
		}

		@Override
		public void onClick(View view) {
			boolean ok;
			switch (view.getId()) {
			case R.id.btn_block:
				ok = checkConect();
				if (ok) {
					startAction(BLOCK);
				}
				break;

			case R.id.btn_unblock:
				ok = checkConect();
				if (ok) {
					startAction(UNBLOCK);
				}
				break;

			case R.id.btn_msg_to:
				// Example: a guest gets ADD, a chat-capable person gets CHAT, and anyone else gets
				// SMS.
				startAction(mGuest ? ADD : (mCanChat ? CHAT : SMS));
				break;

			case R.id.btn_msg_secure_to:
				ok = checkConect();
				if (ok) {
					startAction(mGuest ? ADD : (mCanChat ? SECURE : SMS));
				}
				break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> listView, View view, int index,
				long arg3) {
		}

	}

	/**
	 * Disconnect is allowed again on every return, including when the reload throws. Only
	 * RESULT_OK reloads the contact by username, then its person, and rebuilds the header.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (mServerService != null) {
				mServerService.allowDisconnect(true);
			}
			if (resultCode != 0 && resultCode == Activity.RESULT_OK) {
				mContact = ContactDAO.getContactByUsername(mServerService,
						mContact.getUsername());
				mPerson = ContactDAO.getPerson(getActivity(), mContact.personId);
				mContactView.updateHeader();
			}
		} catch (Exception e) {
			if (mServerService != null) {
				mServerService.allowDisconnect(true);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	@Override
	public void onDetach() {
		// The receiver is unregistered here rather than in onStop, so broadcasts are still handled
		// while the screen is stopped but attached.
		active = false;
		Log.i(TAG, "On Detach: deactive InfoScr");
		super.onDetach();
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * Any earlier dialog is dismissed first, so mProgressDialog refers only to the one now
	 * showing.
	 */
	public void showLoading() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
	}

	public void hideLoading() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
