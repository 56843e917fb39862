/*
 * Lets the user pick one or more contacts, either by typing into an autocomplete field or through
 * the ContactChooser activity, and then starts a conversation. The conversation is a plain
 * one-to-one chat, a secure chat offered through SecuredChat, or a named group room created on the
 * ServerService. onCreateView loads every contact into a static map keyed by id and resets the
 * static selection map. The done button reaches onProcess only while the service is ready, and
 * onProcess snapshots the selection into the static selectedList. The room-creation task reads
 * that list in the background.
 */
package com.privotra.thetachat.scr.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.mgr.SecuredChat;
import com.privotra.thetachat.scr.ContactChooser;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.ChatsTab;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.ContactUtils;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.widget.ContactPickerAdapter;
import com.privotra.thetachat.widget.CustomMultiAutoCompleteTextView;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.TabFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Present the select one or more contacts menu
 * for start new chat room or new chat with one
 * contact which support encrypt function.
 * 
 */
public class StartNewChatSrc extends TabFragment implements View.OnClickListener,
		Handler.Callback {
	/*
	 * Constant and Attribute
	 */
	private static final String TAG = StartNewChatSrc.class.getSimpleName();

	/**
	 * Request code for the contact chooser; onActivityResult only handles results that carry it.
	 */
	public static final int SELECT_CONTACT = 0;

	/**
	 * Static, so it is shared by every instance: set true in onCreateView and onResume, false in
	 * onPause.
	 */
	public static boolean active = false;

	/**
	 * Handler message code; it shares the value 0 with SELECT_CONTACT, but the two are never
	 * compared against each other.
	 */
	private static final int SHOW_SOFT_INPUT = 0;
	/**
	 * Secure mode changes the header and hint text, allows exactly one contact, and goes through
	 * SecuredChat instead of opening a chat directly.
	 */
	private boolean isStartEncrypt = false;

	/*
	 * UI Component
	 */
	private ViewGroup mLayout;

	private CustomMultiAutoCompleteTextView mEtContact;

	private ITabHost mTabHost;
	private AlertDialog askRName;
	private LocalBroadcastManager mLocalBroadcastManager = null;

	private ProgressDialog mProgressDialog;

	/*
	 * Attribute
	 */
	private ServerService mServerService;

	/**
	 * Bound to this fragment's handleMessage on the thread that creates the fragment; used to
	 * delay showing the keyboard.
	 */
	private Handler mHandler = new Handler(this);

	/**
	 * Snapshot of the selection taken in onProcess, so the background room task works from a fixed
	 * list.
	 */
	public static List<Contact> selectedList;
	/**
	 * Selection keyed by the contact id as a string, for example "42"; used for the duplicate
	 * check and the emptiness check.
	 */
	public static Map<String, Contact> mapSelectedListContact;
	/**
	 * All contacts from ContactDAO keyed by id; its values feed the autocomplete adapter.
	 */
	public static Map<String, Contact> mapListContact;

	/**
	 * Constructor
	 */
	public StartNewChatSrc() {
		// The default tag is the container resource id concatenated with ChatListScr's tag; the
		// parent tab is always ChatsTab.
		super(R.id.tab_chats_container + ChatListScr.TAG);
		mTabTag = ChatsTab.TAG;
	}

	public StartNewChatSrc(String tag, String parentTag) {
		super(tag);
		// A null parent tag falls back to ChatsTab.
		mTabTag = parentTag != null ? parentTag : ChatsTab.TAG;
		this.isStartEncrypt = false;
	}

	public StartNewChatSrc(String tag, String parentTag, boolean isStartEncrypt) {
		super(tag);
		mTabTag = parentTag != null ? parentTag : ChatsTab.TAG;
		this.isStartEncrypt = isStartEncrypt;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		active = true;
		Log.e(TAG + ":onCreateView", "onCreateView: active is " + active);

		// Recreated empty on every view creation, so a previous selection never carries over.
		mapSelectedListContact = new HashMap<String, Contact>();

		/* Init tab host container */
		mTabHost = (ITabHost) getActivity();
		// The hosting activity must implement ITabHost or this cast throws; the service may still
		// be null, which the click handlers check.
		mServerService = mTabHost.getService();
		mLayout = (ViewGroup) inflater.inflate(R.layout.start_new_chat_layout,
				container, false);
		((TextView) mLayout.findViewById(R.id.tv_header))
				.setText(isStartEncrypt ? R.string.new_secure_chat
						: R.string.new_chat);

		mapListContact = ContactDAO.indexByContactId(getActivity());
		final List<Contact> list = new ArrayList<Contact>(mapListContact
				.values());

		ContactPickerAdapter adapter = new ContactPickerAdapter(getActivity(),
				android.R.layout.simple_list_item_1, list);

		mEtContact = (CustomMultiAutoCompleteTextView) mLayout
				.findViewById(R.id.etTo);
		mEtContact.setAdapter(adapter);

		mEtContact.setHint(isStartEncrypt ? R.string.enter_recipient
				: R.string.enter_recipient_s);
		// Waits 300 ms so the layout is attached before handleMessage asks for the keyboard.
		mHandler.sendEmptyMessageDelayed(SHOW_SOFT_INPUT, 300);

		/* Init View */
		mLayout.findViewById(R.id.number_list).setOnClickListener(null);
		// Setting a null listener still makes the view clickable, so taps on the header are
		// consumed instead of reaching views behind it.
		mLayout.findViewById(R.id.header).setOnClickListener(null);
		mLayout.findViewById(R.id.btn_add_contact).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_cancel).setOnClickListener(this);
		mLayout.findViewById(R.id.btn_done).setOnClickListener(this);

		return mLayout;
	}

	@Override
	public void onResume() {
		active = true;
		if (mTabHost != null) {
			// Hides the host's tab bar while this screen is visible; onPause shows it again.
			mTabHost.triggerTabBar(false);
		}
		Log.e(TAG + ":onResume", "on Resume: active is " + active);
		super.onResume();
	}

	@Override
	public void onPause() {
		active = false;
		if (mTabHost != null) {
			mTabHost.triggerTabBar(true);
		}
		Log.e(TAG + ":onPause", "on Pause: active is " + active);
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_done:
			// Starting a chat needs a ready server connection; otherwise an offline alert is
			// shown.
			if (mServerService == null || !mServerService.isReady()) {
				UIUtils.alert(getActivity(), R.string.you_are_in_offline_mode);
			} else {
				onProcess();
			}
			break;
		case R.id.btn_cancel:
			if (mLayout != null) {
				UIUtils.hideSoftInput(mLayout.findViewById(R.id.etTo));
			}
			onBack();
			break;
		case R.id.btn_add_contact:
			if (mServerService == null || !mServerService.isReady()) {
				UIUtils.alert(getActivity(), R.string.you_are_in_offline_mode);
			} else {
				// Keeps the service connected while the chooser is open; onActivityResult
				// re-allows disconnect.
				mServerService.allowDisconnect(false);
				Intent intent = new Intent(getActivity(), ContactChooser.class);
				intent.putExtra("target", 1);
				intent.putExtra("ccping_only", true);
				startActivityForResult(intent, SELECT_CONTACT);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mServerService != null)
			mServerService.allowDisconnect(true);
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null
		&& requestCode == SELECT_CONTACT) {
			// A missing extra gives id 0.
			int contactId = data.getIntExtra("contact_id", 0);
			Contact contact = null;
			if (mapSelectedListContact != null) {
				contact = mapSelectedListContact.get(String.valueOf(contactId));
			}

			if (contact == null) {
				// A new id is appended as text followed by a comma, for example id 42 adds "42,";
				// an id already in the selection map only triggers an alert.
				mEtContact.append(contactId + ",");
			} else {
				UIUtils.alert(getActivity(),
						R.string.error_number_already_existed, false);
			}
		}
	}

	/**
	 * Assure the data which user has input is appropriate.
	 */
	private void onProcess() {
		// With nothing selected, secure mode asks for exactly one contact and plain mode reports
		// that no contact was given.
		if (mapSelectedListContact.isEmpty()) {
			UIUtils.alert(getActivity(),
					getString(isStartEncrypt ? R.string.please_add_only_one_contact_to_start_new_secure_chat
							: R.string.error_no_contact));
		} else {
			selectedList = new ArrayList<Contact>(
					mapSelectedListContact.values());

			// Two or more contacts are refused in secure mode; in plain mode they lead to a group
			// room.
			if (selectedList.size() > 1) {
				if (isStartEncrypt) {// There are more than 1 contacts added, add only
							// 1 contact to start secure chat, or remove other
							// to start new secure chat.
					UIUtils.alert(
							getActivity(),
							getString(R.string.please_add_only_one_contact_to_start_new_secure_chat));
				} else {
					askRoomName();
				}
			} else {
				// Exactly one contact remains here, because the map was not empty.
				final Contact contact = selectedList.get(0);
				if (isStartEncrypt) {
					SecuredChat.askForEncrypt(this, mServerService, contact, false);
				} else {
					launch(new ChatScr(contact.getJid()));
				}
			}
		}
	}

	/**
	 * Confirm the user to create new room.
	 */
	private void askRoomName() {
		// Dismiss previous ask room name dialog.
		if (this.askRName != null && this.askRName.isShowing()) {
			// Dismisses an earlier dialog so repeated taps on done do not stack room-name dialogs.
			askRName.dismiss();
		}

		// Native dialog with ok and cancel selection.
		final View confirmView = LayoutInflater.from(getActivity()).inflate(
				R.layout.ask_room_name_popup, null);
		this.askRName = new AlertDialog.Builder(getActivity())
				.setIcon(0)
				.setTitle(R.string.plz_enter_your_room_name)
				.setView(confirmView)
				.setPositiveButton(R.string.create, null)
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(true)
				.setInverseBackgroundForced(true)

				.create();

		// getButton only returns the button once the dialog has been created and shown, so the
		// listener is attached on show.
		askRName.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				Button b = askRName.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						EditText et = (EditText) confirmView
								.findViewById(R.id.et_room_name);
						final String roomName = et.getText().toString().trim();
						UIUtils.hideSoftInput(et);

						// A name that is blank after trimming keeps the dialog open and shows an
						// error.
						if (TextUtils.isEmpty(roomName)) {// Avoid
															// selecting
															// multi
															// contact
															// and
															// missing
															// enter
															// room
															// name.
							UIUtils.alert(getActivity(),
									getString(R.string.error_no_roomname));
						} else {
							dialog.dismiss();// Dismiss enter room name
												// dialog.
							mProgressDialog = ProgressDialog.show(
									getActivity(),
									null,
									getString(R.string.loading));

							// Creating the room is a network call, so it runs off the UI thread;
							// startRoom returns the room JID, or null on failure.
							final AsyncTask<Object, Object, String> startRoom = new AsyncTask<Object, Object, String>() {
								@Override
								protected String doInBackground(
										Object... params) {
									List<JidUtils.Jid> jidList = ContactUtils.toJidList(selectedList);
									return mServerService.startRoom(jidList,
											roomName);
								}

								@Override
								protected void onPostExecute(String roomJid) {
									mProgressDialog.dismiss();
									// A null JID means the room could not be created; the user is
									// asked to try later.
									if (roomJid == null) {
										UIUtils.alert(
												getActivity(),
												getString(R.string.error_create_room_later));
									} else {
										Toast.makeText(
												getActivity(),
												R.string.create_room_successfully,
												Toast.LENGTH_SHORT).show();
										// Leaves this screen before opening the new room chat.
										onBack();
										launch(ChatScr.MUC(roomJid));
									}
								}
							};
							startRoom.execute();
						}
					}
				});
			}
		});
		// Opens the keyboard together with the dialog so the room name can be typed at once.
		askRName.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		askRName.show();
	}

	/**
	 * The receiver ignores every broadcast; onDetach unregisters it only when a broadcast manager
	 * was set.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SHOW_SOFT_INPUT:
			if (mEtContact != null) {
				UIUtils.showSoftInput(getActivity(), mEtContact);
			}
		}
		// Returning false lets the Handler also run its own handleMessage after this one.
		return false;
	}

}
