/*
 * Room details screen: it shows the room name, participant count and member list for one room id,
 * and lets the room owner add a member. GroupContactBuilder fetches the room model from the
 * service, stores it and the owner's number in the fragment, and updateModel draws the header from
 * that model. Adding starts the ContactChooser activity; its result comes back through
 * onActivityResult to addContact, which checks the pick against the current members and then adds
 * it on a background task that refreshes the list when it finishes. One progress dialog field is
 * shared by onActivityResult, addContact and the task. Room join and exit broadcasts for this room
 * also refresh the list.
 */
package com.privotra.thetachat.scr.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.beans.Actions;
import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.beans.RoomLine;
import com.privotra.thetachat.beans.RoomModel;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.RoomDAO;
import com.privotra.thetachat.scr.ContactChooser;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.ChatsTab;
import com.privotra.thetachat.scr.tab.ContactsTab;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.ContactUtils;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.widget.AbstractListBuilder;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.MyAdapter;
import com.privotra.thetachat.widget.TabFragment;

import java.util.ArrayList;
import java.util.List;

public class RoomInfoScr extends TabFragment implements View.OnClickListener {
	public static final String TAG = RoomInfoScr.class.getSimpleName();

	/**
	 * Used both as the request code for the chooser and as its "target" extra.
	 */
	public static final int SELECT_CONTACT = 1;

	private ViewGroup mLayout;
	private ITabHost mTabHost;
	private RoomLine mRoom;
	private String mPhone;
	private String mOwnerPhone;
	private boolean isRoomOwner;
	private ServerService mServerService;
	private RoomModel roomModel;
	private String mRoomJid;
	private ProgressDialog mProgressDialog;

	/**
	 * This constructor leaves mRoomJid null, so the room lookups below get a null id.
	 */
	public RoomInfoScr() {
		super(R.id.tab_chats_container + ChatListScr.TAG);
		mTabTag = ChatsTab.TAG;

	}

	public RoomInfoScr(String previousScrTag, String roomJid) {
		super(previousScrTag);
		this.mRoomJid = roomJid;
		mTabTag = ChatsTab.TAG;
	}

	LocalBroadcastManager mLocalBroadcastManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mTabHost = (ITabHost) getActivity();
		mServerService = mTabHost.getService();
		mLayout = (ViewGroup) inflater.inflate(R.layout.room_info_layout,
				container, false);

		// The user's own number marks the user's row as "you" and blocks opening that row as a
		// contact.
		mPhone = Prefs.getNumber(mServerService);

		mRoom = RoomDAO.getRoomByJid(getActivity(), mRoomJid);

		// Ownership decides whether the add-member control is shown here and again on every
		// updateModel.
		isRoomOwner = ContactUtils.checkOwner(getActivity(),mRoom);

		mLayout.findViewById(R.id.add_new_member).setOnClickListener(this);
		mLayout.findViewById(R.id.add_new_member).setVisibility(
				isRoomOwner ? View.VISIBLE : View.GONE);

		// build and refresh come from AbstractListBuilder; the overrides below provide the list
		// layout, the member data and each row.
		membersView = new GroupContactBuilder(getActivity(), mLayout);
		membersView.build();
		membersView.refresh();

		mLocalBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());

		IntentFilter filter = new IntentFilter();
		filter.addAction("ccping.user_status_change");
		filter.addAction("ccping.room_exit");
		filter.addAction("ccping.room_join");
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);

		return mLayout;
	}

	/**
	 * A null model, which buildData leaves when the service returns no room info, shows an alert
	 * whose button goes back. Otherwise the subject is set only for a non-empty name, so the
	 * layout's default text stays when the name is blank, and the count shows as the participants
	 * label, a colon and memberCount, for example ": 4".
	 */
	public void updateModel(RoomModel model) {
		if (model == null) {
			UIUtils.alert(getActivity(), R.string.the_room_is_not_available_yet, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBack();
						}
					});
		} else {
			if (StrUtils.isNotEmpty(model.roomName)) {
				((TextView) mLayout.findViewById(R.id.subject))
						.setText(model.roomName.trim());
			}

			((TextView) mLayout.findViewById(R.id.participants))
					.setText(getString(R.string.participants)
							+ ": " + model.memberCount);

			mLayout.findViewById(R.id.add_new_member).setVisibility(
					isRoomOwner ? View.VISIBLE : View.GONE);

		}

	}

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A user status change never refreshes; a join or exit refreshes only when its
			// "target" extra equals this room's id, so events for other rooms are ignored.
			if (!Actions.is(intent,"ccping.user_status_change")
					&& (action.equals("ccping.room_exit")
					|| action.equals("ccping.room_join"))) {
				String roomJid = intent.getStringExtra("target");
				if (roomJid.equals(mRoomJid)) {
					membersView.refresh();
				}
			}
		}
	};

	@Override
	public void onDetach() {
		mTabHost.triggerTabBar(false);
		super.onDetach();
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_new_member:
			// Disconnect is turned off while the chooser is in front and turned back on at the
			// start of onActivityResult, whatever the result.
			if (mServerService != null) {
				mServerService.allowDisconnect(false);
			}

			Intent intent = new Intent(getActivity(), ContactChooser.class);
			intent.putExtra("target", SELECT_CONTACT);
			// Asks the chooser for one contact, limited to app users, and the result comes back
			// with the SELECT_CONTACT request code.
			intent.putExtra("ccping_only",true);
			startActivityForResult(intent, RoomInfoScr.SELECT_CONTACT);
			break;
		default:
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every result, including a cancel, so disconnect is always turned back on.
		if (mServerService != null) {
			mServerService.allowDisconnect(true);
		}

		if (resultCode != Activity.RESULT_CANCELED) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					switch (requestCode) {
					case RoomInfoScr.SELECT_CONTACT:
						// A new dialog is shown only when none is already showing, so a single
						// dialog stays visible across this step and addContact.
						if (mProgressDialog == null
								|| !mProgressDialog.isShowing()) {
							// setup progress bar
							mProgressDialog = ProgressDialog
									.show(getActivity(),
											null,
											getString(R.string.loading));
						}

						// A missing extra gives -1; when no contact is found, the dialog is
						// dismissed and nothing is added.
						int contactId = data.getIntExtra("contact_id", -1);
						Contact contact = ContactDAO.getContact(getActivity(),
								contactId);

						if (contact != null) {
							if (membersView != null) {
								membersView.addContact(contact);
							}

						} else {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

						}

						break;

					}
				}

			}
		}

	}

	GroupContactBuilder membersView;

	/**
	 * Member list for the room. ICON and NAME index the views in the order buildViewHolderContent
	 * adds them.
	 */
	private class GroupContactBuilder extends AbstractListBuilder<Contact>
			implements AdapterView.OnItemClickListener {
		private static final int ICON = 0;
		private static final int NAME = 1;

		public GroupContactBuilder(Context context, ViewGroup parent) {
			super(context, parent);
		}

		@Override
		public void notifyDataChange() {
			// Redraws the header from the roomModel that the last buildData stored, then redraws
			// the rows.
			updateModel(roomModel);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void notifyScrollView(boolean up) {

		}

		@Override
		public void setResource(Object res) {

		}

		@Override
		protected List<Contact> buildData() {
			// Also stores the model and owner number for updateModel and the row labels; when
			// there is no model, the list is empty and mOwnerPhone keeps its earlier value.
			roomModel = mServerService.getRoomInfo(mRoomJid);
			if (roomModel == null) {
				return new ArrayList<Contact>();
			}

			mOwnerPhone = roomModel.roomOwner.getPhoneNo();
			return roomModel.memberList;
		}

		@Override
		public View buildViewHolder(int viewType) {
			return mLayoutInflater.inflate(R.layout.contacts_item, null);
		}

		@Override
		public List<View> buildViewHolderContent(View base, int viewType) {
			ArrayList<View> views = new ArrayList<View>();
			views.add(base.findViewById(R.id.icon));
			views.add(base.findViewById(R.id.name));
			return views;
		}

		@Override
		public void buildViewHolderContentData(int position, List<View> views,
				List<Contact> data) {
			Contact contact = data.get(position);

			// Presence is checked on the username plus Mode.JID_TAG.
			boolean isOnline = mServerService.checkOnline(contact
					.getUsername() + Mode.JID_TAG);

			String cPhone = contact.getPhoneNo();
			String mOwnerName = "";
			// The user's own row gets the "you" text and other rows get the short name; the
			// owner's row is then prefixed, so an owner viewing their own row sees "(owner) you"
			// in the app's strings.
			if (cPhone.equals(mPhone)) {
				mOwnerName = (String) getText(R.string.you);
			} else {
				mOwnerName = contact.getShortName();
			}

			if (cPhone.equals(mOwnerPhone)) {
				mOwnerName = "(" + getText(R.string.owner) + ") "
						+ mOwnerName;
			}

			((TextView) views.get(NAME)).setText(mOwnerName);
			((TextView) views.get(NAME)).setTextColor(isOnline ? Color.BLUE
					: Color.parseColor("#000563"));
			((ImageView) views.get(ICON)).setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_user));

		}

		@Override
		protected void buildLayout(ViewGroup parent) {
			// The parent must contain a ListView with android.R.id.list; scrolling and scrollbars
			// are turned off on it.
			ListView mListView = (ListView) parent
					.findViewById(android.R.id.list);
			mAdapter = new MyAdapter<Contact>(this);
			mListView.setDivider(null);
			mListView.setScrollContainer(false);
			mListView.setVerticalScrollBarEnabled(false);
			mListView.setFastScrollEnabled(false);
			mListView.setHorizontalScrollBarEnabled(false);
			mListView.setAdapter(mAdapter);

			mListView.setOnItemClickListener(this);
		}

		/**
		 * Returns true only when the background add has started; every rejection shows an alert,
		 * dismisses the shared dialog and returns false. The dialog stays up while the task runs
		 * and is dismissed in onPostExecute.
		 */
		public synchronized boolean addContact(Contact contact) {
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				// setup progress bar
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading));
			}

			if (contact != null) {
				// The user's own account number is rejected, with its own alert.
				if (!contact.getPhoneNo().equals(
						mServerService.getAccountNo())) {

					// A contact is rejected if any current member has the same phone number or the
					// same username; a second number under a username that is already a member
					// gets the alert naming that member.
					for (int i = 0; i < mData.size(); i++) {
						Contact item = mData.get(i);
						if (item.getPhoneNo().equals(contact.getPhoneNo())) {
							UIUtils.alert(getActivity(),
									R.string.error_number_already_existed);
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							return false;
						}

						if (item.getUsername().equals(contact.getUsername())) {
							UIUtils.alert(getActivity(), getString(
									R.string.error_number_belongs_existed)
									+ " " + item.getShortName());
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							return false;
						}
					}

					// add the member to the room in the background
					AsyncTask<Object, Object, List<JidUtils.Jid>> task = new AsyncTask<Object, Object, List<JidUtils.Jid>>() {
						@Override
						protected List<JidUtils.Jid> doInBackground(Object... params) {
							List<JidUtils.Jid> jidList = new ArrayList<JidUtils.Jid>();
							jidList.add(ContactUtils.toJid(contact));
							return mServerService.addMembers(mRoomJid, jidList);
						}

						@Override
						protected void onPostExecute(List<JidUtils.Jid> result) {
							// A non-empty result reports how many members were added and reloads
							// the list, and an empty one reports that none was added; the dialog
							// is dismissed either way.
							if (!result.isEmpty()) {
								UIUtils.alert(getActivity(),
										getString(
												R.string.members_added_successfully,
												result.size()));
								membersView.refresh();
							} else {
								UIUtils.alert(getActivity(),
										"Error: No new member is added!");
							}

							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
						}
					};
					task.execute();
					return true;

				} else {
					UIUtils.alert(getActivity(),
							getString(R.string.error_add_yourself));
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			} else {
				UIUtils.alert(getActivity(),
						getString(R.string.error_number_already_existed));
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
			return false;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			// Does nothing on an empty list. A null id, which means the user's own row, also does
			// nothing; otherwise the app switches to the contacts tab and broadcasts the member's
			// JID so that tab can open it.
			if (!mAdapter.isEmpty()) {
				String Jid = getJidContact(index);
				if (Jid != null) {
					((ITabHost) getActivity()).changeTab(ContactsTab.TAG);
					mLocalBroadcastManager.sendBroadcast(new Intent(
							"ccping.view_contact_info").putExtra("JID", Jid));
				}
			}
		}

		/**
		 * Returns null for the user's own number, so a tap on the user's own row never opens
		 * contact info.
		 */
		protected synchronized String getJidContact(int index) {

			Contact contact = mData.get(index);
			if(contact.getPhoneNo().equals(mPhone)){
				return null;
			}
			return contact.getJid();
		}

	}

}
