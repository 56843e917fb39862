/*
 * Fragment screen for building a group chat: with no room JID it collects contacts and a name to
 * start a new room, and with a room JID it lists that room's current members and sends newly
 * picked ones to the server. Contacts arrive from a typed phone number, from the contact chooser
 * activity or from a remote user lookup, and all of them go through
 * GroupContactBuilder.addContact, which appends to both the displayed rows and addingList. The
 * inner builder places existing members first, so indexes below mOriCount are locked against
 * removal. Server calls run in AsyncTasks behind the shared progress dialog, and a local broadcast
 * receiver refreshes the list when this room's membership changes.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.thetachat.beans.Actions;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RemoteMethods;
import com.privotra.thetachat.beans.RoomLine;
import com.privotra.thetachat.beans.RoomModel;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.GuestDAO;
import com.privotra.thetachat.db.RoomDAO;
import com.privotra.thetachat.mgr.SecuredChat;
import com.privotra.thetachat.scr.ContactChooser;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.ChatsTab;
import com.privotra.thetachat.scr.tab.ContactsTab;
import com.privotra.thetachat.service.CallService;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.ContactUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

public class EditRoomScr extends TabFragment implements View.OnClickListener {

	public static final String TAG = EditRoomScr.class.getSimpleName();

	private ViewGroup mLayout;

	/**
	 * Contacts picked on this screen but not yet sent to the server. The builder appends to it
	 * alongside its display rows and removes from it on delete, so both lists stay in step.
	 */
	private List<Contact> addingList = new ArrayList<Contact>();

	private GroupContactBuilder mGroupContactBuilder;
	private ServerService mServerService;

	/**
	 * Request code for the contact chooser; it is also passed as the "target" extra and matched
	 * again in onActivityResult.
	 */
	public static final int SELECT_CONTACT = 1;
	private String roomJid;

	/**
	 * Number of members the room already had when the rows were last built. Rows at lower indexes
	 * are existing members: they get no [+] mark and cannot be deleted.
	 */
	private int mOriCount;
	private ProgressDialog mProgressDialog;
	LocalBroadcastManager mLocalBroadcastManager = null;

	private String mPhone;

	private AutoCompleteTextView mEtContact;
	private List<String> mRemainList = new ArrayList<String>();

	private boolean editMode = false;
	/**
	 * Set only by the no-argument constructor. onCreateView then returns the bare layout without
	 * fetching the service, building the list or registering the receiver.
	 */
	private boolean isEmptyContructor = false;

	/**
	 * New-room mode: roomJid stays null, so the create button starts a room.
	 */
	public EditRoomScr(String previouseScrTag) {
		super(previouseScrTag, true);
		isEmptyContructor = false;
		editMode = false;
		this.mTabTag = ChatsTab.TAG;
	}

	/**
	 * Edit mode: a non-null roomJid sends the create button to addMembers and makes buildData load
	 * the room's members.
	 */
	public EditRoomScr(String prevScrTag, String roomJid) {
		super(prevScrTag, true);
		this.roomJid = roomJid;
		isEmptyContructor = false;
		editMode = true;
		this.mTabTag = ChatsTab.TAG;
	}

	/**
	 * Used without a room; the previous-screen tag is built by joining the chats container id with
	 * ChatListScr.TAG.
	 */
	public EditRoomScr() {
		super(R.id.tab_chats_container + ChatListScr.TAG);
		isEmptyContructor = true;
		editMode = false;
		this.mTabTag = ChatsTab.TAG;
	}

	/**
	 * Example: with mOriCount 3, rows 0 to 2 are existing members and rows from 3 onward are
	 * additions.
	 */
	public boolean isReservedIndexes(int i) {
		return i < mOriCount;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = (ViewGroup) inflater.inflate(
				R.layout.choose_multi_contact_layout, container, false);
		if (isEmptyContructor) {
			return mLayout;
		}
		mEtContact = (AutoCompleteTextView) mLayout
				.findViewById(R.id.tv_contact);
		// The hosting activity must implement ITabHost. Its service supplies the account number,
		// which is later used to reject adding yourself and to label your own row.
		mServerService = ((ITabHost) getActivity()).getService();
		mPhone = mServerService.getAccountNo();
		mGroupContactBuilder = new GroupContactBuilder(getActivity(), mLayout);
		mGroupContactBuilder.build();
		mGroupContactBuilder.refresh();
		mLayout.findViewById(R.id.btn_add).setOnClickListener(this);
		mLayout.findViewById(R.id.add_from_ccping).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_create).setOnClickListener(this);

		// In edit mode the room name is read from the local database and locked, and the action
		// button reads Save, because only members can change here.
		if (editMode == true) {
			EditText etRoomName = (EditText) mLayout
					.findViewById(R.id.et_room_name);
			RoomLine room = RoomDAO.getRoomByJid(getActivity(), roomJid);
			etRoomName.setText(room.name);
			etRoomName.setEnabled(false);
			((Button) mLayout.findViewById(R.id.btn_create)).setText("Save");
		}

		// Phone numbers of the account's contacts feed the autocomplete suggestions for manual
		// entry.
		String account = Prefs.getNumber(getActivity());
		List<Contact> list = ContactDAO.getContacts(getActivity(), account, 1);
		for (int i = 0; i < list.size(); i++) {
			mRemainList.add(list.get(i).getPhoneNo());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, mRemainList);
		mEtContact.setAdapter(adapter);

		mLocalBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();

		filter.addAction("ccping.user_status_change");
		filter.addAction("ccping.room_exit");
		filter.addAction("ccping.room_join");
		// Unregistered in onDetach. The no-argument path never registers, so
		// mLocalBroadcastManager stays null there and onDetach skips it.
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);

		return mLayout;
	}

	@Override
	public void onClick(final View view) {
		// Every button first checks connectivity and does nothing if the check fails.
		if (!Utilities.ensureNetworkInternet(getActivity(), true)) {
			return;
		}
		switch (view.getId()) {
		case R.id.add_from_ccping: {
			Intent intent = new Intent(getActivity(), ContactChooser.class);
			intent.putExtra("target", SELECT_CONTACT);
			intent.putExtra("ccping_only", true);
			// The pick comes back in onActivityResult with request SELECT_CONTACT and a contact_id
			// extra.
			this.startActivityForResult(intent, SELECT_CONTACT);
			break;
		}
		case R.id.btn_add: {
			String phoneNo = mEtContact.getText().toString();
			// An invalid number raises an alert and leaves the typed text in place.
			if (!StrUtils.isPhoneNumber(phoneNo)) {
				UIUtils.alert(getActivity(),
						getString(R.string.invalid_phone_number));
				break;
			}
			mGroupContactBuilder.addManual(view, phoneNo);
			// The field is cleared as soon as addManual returns, which can be before its remote
			// lookup has answered.
			mEtContact.getText().clear();
			break;
		}
		case R.id.btn_create: {
			// createRoom stores the new room's JID in roomJid, so after a successful create any
			// further tap goes to addMembers.
			if (roomJid == null)
				createRoom(view);
			else
				addMembers(view);
			break;
		}
		}
	}

	/**
	 * Sends only the newly picked contacts, not the existing members. The server returns the JIDs
	 * it actually added. A non-empty result clears addingList, refreshes the rows and goes back;
	 * an empty one leaves everything in place so the user can retry. Returns false only when
	 * nothing was picked.
	 */
	private boolean addMembers(final View view) {
		final List<Contact> addingList = mGroupContactBuilder.getAddingList();
		if (addingList.isEmpty()) {
			UIUtils.alert(getActivity(), "No new member is selected!");
			view.setEnabled(true);
			return false;
		} else {
			mProgressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.loading));
			new AsyncTask<Object, Object, List<JidUtils.Jid>>() {

				protected java.util.List<com.privotra.thetachat.util.JidUtils.Jid> doInBackground(
						Object... params) {
					List<JidUtils.Jid> inList = ContactUtils.toJidList(addingList);
					// Both the JID conversion and the server call run off the main thread.
					return mServerService.addMembers(roomJid, inList);
				}

				protected void onPostExecute(List<JidUtils.Jid> result) {
					mProgressDialog.dismiss();
					// Example: if three contacts are sent and the server confirms two, the message
					// reports 2, yet all three are cleared from addingList.
					if (!result.isEmpty()) {
						UIUtils.alert(
								getActivity(),
								getString(R.string.members_added_successfully,
										result.size()));
						addingList.clear();
						mGroupContactBuilder.refresh();
						onBack();
					} else {
						UIUtils.alert(getActivity(),
								"Error: No new member is added!");
					}
					view.setEnabled(true);
				}
			}.execute();
		}
		return true;
	}

	/**
	 * Chooses by the number of listed contacts. None raises an alert. Exactly one opens an
	 * encrypted one-to-one chat through SecuredChat and needs no room name. Two or more need a
	 * name and start a room on the server. Returns false only in the alert cases.
	 */
	public boolean createRoom(final View view) {
		EditText etRoomName = (EditText) mLayout
				.findViewById(R.id.et_room_name);
		final String roomName = etRoomName.getText().toString();
		if (mGroupContactBuilder.getData().isEmpty()) {
			UIUtils.alert(getActivity(), getString(R.string.error_no_contact));
			return false;
		}
		if (mGroupContactBuilder.gotExactly(1)) {
			Contact ct = mGroupContactBuilder.getData().get(0);
			SecuredChat.askForEncrypt(this, mServerService, ct, true);
			return true;
		}
		if (StrUtils.isEmpty(roomName)) {
			UIUtils.alert(getActivity(), getString(R.string.error_no_roomname));
			return false;
		}
		// Zero and one contacts returned above, so at least two are listed here.
		if (mGroupContactBuilder.getData().size() >= 2) {
			mProgressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.loading));
			new AsyncTask<Object, Object, String>() {

				@Override
				protected String doInBackground(Object... params) {
					List<JidUtils.Jid> jidList = ContactUtils
							.toJidList(mGroupContactBuilder.getData());
					// A null result means the room was not created, as onPostExecute checks.
					return mServerService.startRoom(jidList, roomName);
				}

				protected void onPostExecute(String result) {
					mProgressDialog.dismiss();
					// Kept in the field so a later tap on the same button adds members instead of
					// creating another room.
					roomJid = result;
					if (roomJid == null) {
						UIUtils.alert(getActivity(),
								getString(R.string.error_create_room_later));
						view.setEnabled(true);
						return;
					}
					addingList.clear();
					Toast.makeText(getActivity(),
							R.string.create_room_successfully,
							Toast.LENGTH_SHORT).show();
					view.setEnabled(true);
					// On success the chat screen for the new room opens.
					launch(ChatScr.MUC(roomJid));
				}
			}.execute();
		}
		return true;
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		// Cancelled picks and results without data are ignored.
		if (result == Activity.RESULT_OK && data != null) {

			switch (request) {
			case SELECT_CONTACT:
				// If the extra is missing, id 0 is passed to the DAO as is; a null contact is
				// skipped.
				int contactId = data.getIntExtra("contact_id", 0);
				Contact ct = ContactDAO.getContact(getActivity(), contactId);
				if (ct != null) {
					// On the no-argument path the builder does not exist yet, so it is built here
					// from the inflated layout. With no layout at all, the pick is dropped.
					if (mGroupContactBuilder != null) {
						mGroupContactBuilder.addContact(ct);
					} else if (mLayout != null) {
						mServerService = ((ITabHost) getActivity()).getService();
						mGroupContactBuilder = new GroupContactBuilder(
								getActivity(), mLayout);
						mGroupContactBuilder.build();
						mGroupContactBuilder.addContact(ct);
					}
				}
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (Actions.is(intent, "ccping.user_status_change")) {
				// status changes are not handled here
			} else if (action.equals("ccping.room_exit")
					|| action.equals("ccping.room_join")) {
				String roomJid = intent.getStringExtra("target");
				// Only events whose "target" extra matches the room being edited reload the rows.
				if (roomJid.equals(EditRoomScr.this.roomJid)) {// this room changed, need to
												// refresh its members
					mGroupContactBuilder.refresh();
				}
			}
		}
	};

	/**
	 * List builder behind the screen. mData holds the displayed rows, existing members first and
	 * then additions, while addingList holds only the additions. Adding and removing update both
	 * lists. Each row shows a name and an icon, and tapping a row that is not reserved offers
	 * delete or view info.
	 */
	private class GroupContactBuilder extends AbstractListBuilder<Contact>
			implements AdapterView.OnItemClickListener {

		public boolean gotExactly(int size) {

			// Null data counts as zero, so gotExactly(0) holds before any data has loaded.
			return size == (mData == null ? 0 : mData.size());
		}

		public GroupContactBuilder(Context context, ViewGroup layout) {
			super(context, layout);
		}

		public void setResource(Object res) {
		}

		public void notifyScrollView(boolean val) {
		}

		@Override
		public void notifyDataChange() {
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}

		public List<Contact> getAddingList() {
			return addingList;
		}

		/**
		 * Removes the row, then the same contact from addingList by equality, and redraws.
		 */
		protected synchronized void removeContact(int index) {
			Contact ct = mData.remove(index);
			addingList.remove(ct);
			mAdapter.notifyDataSetChanged();
		}

		protected synchronized String getJidContact(int index) {
			Contact ct = mData.get(index);
			return ct.getJid();
		}

		/**
		 * Rejects a null contact (alerting the already-existed message), your own number, a
		 * duplicate phone number, or a contact whose username matches a listed one. Otherwise it
		 * appends to both lists and redraws. Returns true only when the contact is added.
		 */
		public synchronized boolean addContact(Contact contact) {
			if (contact == null) {
				UIUtils.alert(getActivity(),
						getString(R.string.error_number_already_existed));
			} else if (contact.getPhoneNo().equals(
					mServerService.getAccountNo()) == true) {
				UIUtils.alert(getActivity(),
						getString(R.string.error_add_yourself));
			} else {
				// The scan covers every row, existing members included, so a current member cannot
				// be added twice.
				for (int i = 0; i < mData.size(); i++) {
					Contact ct = mData.get(i);
					if (ct.getPhoneNo().equals(contact.getPhoneNo())) {
						UIUtils.alert(getActivity(),
								R.string.error_number_already_existed);
						return false;
					}
					if (ct.getUsername().equals(contact.getUsername())) {
						UIUtils.alert(
								getActivity(),
								getString(R.string.error_number_belongs_existed)
										+ " " + ct.getShortName());
						return false;
					}
				}
				addingList.add(contact);
				mData.add(contact);
				notifyDataChange();
				return true;
			}
			return false;
		}

		/**
		 * Resolves a typed number in this order. A saved contact is accepted only if isCCPing is
		 * true. A stored guest is accepted directly. Otherwise a remote user-info lookup finds or
		 * creates a guest on success. The button stays disabled while this runs and is re-enabled
		 * on each exit path.
		 */
		public void addManual(final View btnView, final String phoneNo) {
			btnView.setEnabled(false);
			if (mServerService.getAccountNo().equals(phoneNo)) {
				UIUtils.alert(getActivity(),
						getString(R.string.error_add_yourself));
				btnView.setEnabled(true);
				return;
			}
			String account = Prefs.getNumber(getActivity());
			Contact ct = ContactDAO.getContactByPhoneNo(getActivity(), account,
					phoneNo);
			if (ct == null) {
				ct = GuestDAO.getContactByPhoneNo(getActivity(), phoneNo);
				if (ct == null) {
					// check to see if phoneNo registered to ccping user;
					if (!Utilities.ensureNetworkInternet(getActivity(), true)) {
						btnView.setEnabled(true);
						return;
					}
					String url = RemoteMethods
							.get(RemoteMethods.UserInfo, phoneNo);
					CallService svc = new CallService("getUser",
							new CallService.JsonCallback() {

								@Override
								public void handleData(String mCmd,
										JSONObject jobj) throws JSONException {
									// Only a "success" result is used; the username and userid
									// then become the guest record passed to addContact.
									if (jobj.getString("result").equals(
											"success")) {
										String user = jobj
												.getString("username");
										String userId = jobj.getString("userid");
										Contact ct = ContactUtils
												.findOrAddGuest(getActivity(),
														phoneNo, user, userId);
										addContact(ct);
									} else {
										UIUtils.alert(
												getActivity(),
												getString(R.string.error_contact_not_available));
									}
									btnView.setEnabled(true);
									mProgressDialog.dismiss();
								}
							});
					svc.execute(url);
					// The progress dialog opens after the request starts and is dismissed by the
					// callback.
					mProgressDialog = ProgressDialog.show(getActivity(), null,
							getString(R.string.loading));
				} else {
					addContact(ct);
					btnView.setEnabled(true);
				}
			} else if (ct.isCCPing()) {
				addContact(ct);
				btnView.setEnabled(true);
			} else {
				btnView.setEnabled(true);
				UIUtils.alert(getActivity(),
						getString(R.string.error_contact_not_available));
			}
		}

		@Override
		protected void buildLayout(ViewGroup layout) {
			ListView lv = (ListView) layout.findViewById(android.R.id.list);
			mAdapter = new MyAdapter<Contact>(this);
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(this);
		}

		@Override
		protected List<Contact> buildData() {
			ArrayList<Contact> list = new ArrayList<Contact>();
			// A new room has no server data, so its rows start empty and mOriCount is left
			// unchanged.
			if (roomJid != null) {
				RoomModel rt = mServerService.getRoomInfo(roomJid);
				if (rt != null) {
					// Pending additions are appended after the members, so a refresh keeps unsent
					// picks visible; mOriCount marks where they begin.
					list.addAll(rt.memberList);
					list.addAll(addingList);
					mOriCount = rt.memberList.size();
				}
			}
			return list;
		}

		@Override
		public View buildViewHolder(int viewType) {
			View base = mLayoutInflater.inflate(R.layout.contacts_item, null);
			return base;
		}

		/**
		 * Positions in the holder view list built below: name first, then icon.
		 */
		private static final int NAME = 0;
		private static final int ICON = 1;
		/**
		 * Positions of the two items in the action dialog.
		 */
		public static final int DELETE_CONTACT = 0;
		public static final int VIEW_INFO_CONTACT = 1;

		@Override
		public List<View> buildViewHolderContent(View base, int viewType) {
			ArrayList<View> screens = new ArrayList<View>();
			screens.add(base.findViewById(R.id.name));
			screens.add(base.findViewById(R.id.icon));
			return screens;
		}

		@Override
		public void buildViewHolderContentData(int index,
				List<View> holderScreens, List<Contact> data) {
			Contact ct = data.get(index);
			Log.i(TAG, "Hit line " + index);
			// Online state is looked up by the username followed by Mode.JID_TAG.
			boolean isOnline = mServerService.checkOnline(ct.getUsername()
					+ Mode.JID_TAG);
			// Your own row shows the "you" string. Example: an added, online contact appears with
			// a [+] prefix in green, while offline rows are white. The icon is shown only when
			// isCCPing is true.
			if (ct.getPhoneNo().equals(mPhone)) {
				((TextView) holderScreens.get(NAME)).setText(R.string.you);
			} else {
				String mark = isReservedIndexes(index) ? "" : "[+] ";
				((TextView) holderScreens.get(NAME)).setText(mark
						+ ct.getShortName());
			}
			((TextView) holderScreens.get(NAME))
					.setTextColor(isOnline ? 0xff00ff00 : 0xffffffff);
			((ImageView) holderScreens.get(ICON)).setImageDrawable(ct
					.isCCPing() ? getResources().getDrawable(R.drawable.ic_user)
					: null);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int index, long id) {
			// Existing members get no dialog, so they can neither be removed nor inspected here.
			if (!isReservedIndexes(index)) {
				CharSequence[] items = { getString(R.string.delete_contact),
						getString(R.string.view_info_contact) };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Actions");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						switch (item) {
						case DELETE_CONTACT:
							removeContact(index);
							break;
						case VIEW_INFO_CONTACT:
							// View info switches to the contacts tab and broadcasts the row's JID
							// under "JID" for that tab to show.
							String Jid = getJidContact(index);
							((ITabHost) getActivity())
									.changeTab(ContactsTab.TAG);
							mLocalBroadcastManager.sendBroadcast(new Intent(
									"ccping.view_contact_info").putExtra(
									"JID", Jid));
							break;
						}
					}
				}).create().show();
			}
		}

	}

}
