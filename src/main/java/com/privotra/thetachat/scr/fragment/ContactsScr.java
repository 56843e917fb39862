/*
 * Shows the persons from ContactDAO, app users first, filtered by the search text, with a section
 * title over the first row of each group. Local broadcasts drive it. Contact loads and add or sync
 * results reload the list from the DB. Status and connection changes only redraw it, so online
 * names are recolored. The view-info request opens InfoScr. Pull-to-refresh asks ServerService for
 * the contact list and waits for "ccping.contact_load", ending the spinner after REFRESH_TIMEOUT
 * if no answer comes. When the service is not yet available, the screen observes the tab host's
 * Observable and takes the service from the first non-null update.
 */
package com.privotra.thetachat.scr.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Person;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.db.GuestDAO;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.ContactsTab;
import com.privotra.thetachat.scr.view.PullToRefreshListView;
import com.privotra.thetachat.scr.view.TabbedEditText;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.ContactUtils;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.widget.AbstractListBuilder;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.SearchableAdapter;
import com.privotra.thetachat.widget.TabFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Root of the contacts tab: the address book kept in the local DB, app users first and the other
 * contacts after them, with search and pull-to-refresh. It also opens InfoScr for the JID named
 * by the local "ccping.view_contact_info" broadcast, which other screens send after switching to
 * this tab.
 */
public class ContactsScr extends TabFragment implements View.OnClickListener, Observer {
	public static final String TAG = ContactsScr.class.getSimpleName();

	/** A refresh that gets no answer from the server is ended after this time. */
	private static final int REFRESH_TIMEOUT = 15000;

	private ViewGroup mLayout;
	private ITabHost mTabHost;
	private TabbedEditText mEditTextSearch;
	private ContactList mContactList;
	/**
	 * Null until the tab host supplies it. While it is null, onRefresh only reloads from the DB.
	 */
	private ServerService mServerService;
	private LocalBroadcastManager mLocalBroadcastManager;
	private Handler mHandler = new Handler();

	/**
	 * Posted for each server refresh and removed when the answer arrives or the screen detaches,
	 * so the spinner ends after at most 15000 ms.
	 */
	private final Runnable mRefreshDone = new Runnable() {
		@Override
		public void run() {
			if (mContactList != null) {
				mContactList.mListView.onRefreshComplete();
			}
		}
	};

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked before the list test because it needs no list. The other actions are ignored
			// until onCreateView has built mContactList.
			if (action.equals("ccping.view_contact_info")) {
				showContactInfo(intent.getStringExtra("JID"));
			} else if (mContactList == null) {
				return;
			} else if (action.equals("ccping.contact_load")) {
				// The answer cancels the pending timeout. An answer with "err" true stops the
				// spinner but keeps the old rows.
				mHandler.removeCallbacks(mRefreshDone);
				mContactList.mListView.onRefreshComplete();
				if (!intent.getBooleanExtra("err", false)) {
					mContactList.refresh();
				}
			} else if (action.equals("ccping.add_contact:done")
					|| action.equals("ccping.turn_sync_on_done")) {
				if (!intent.getBooleanExtra("err", false)) {
					mContactList.refresh();
				}
			} else if (action.equals("ccping.user_status_change")
					|| action.equals("ccping.user_status_clear")
					|| action.equals("ccping.xmpp.conn_success")
					|| action.equals("ccping.lost_connection")) {
				// These change only who is online, so the same data is redrawn and the current
				// filter applied again, with no DB read.
				mContactList.notifyDataChange();
			}
		}
	};

	public ContactsScr() {
		super(null);
		mTabTag = ContactsTab.TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTabHost = (ITabHost) getActivity();
		mLayout = (ViewGroup) inflater.inflate(R.layout.contacts_layout, container, false);
		((TextView) mLayout.findViewById(R.id.tv_header)).setText(R.string.contacts);
		mLayout.findViewById(R.id.btn_clear).setOnClickListener(this);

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
				mContactList.filtData(s.toString());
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

		// The receiver stays registered while this screen is only detached (InfoScr on top), so
		// a later "view contact info" request still reaches it.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction("ccping.view_contact_info");
		filter.addAction("ccping.contact_load");
		filter.addAction("ccping.add_contact:done");
		filter.addAction("ccping.turn_sync_on_done");
		filter.addAction("ccping.user_status_change");
		filter.addAction("ccping.user_status_clear");
		filter.addAction("ccping.xmpp.conn_success");
		filter.addAction("ccping.lost_connection");
		// Unregistering first leaves a single registration when the view is created again while
		// the receiver is still registered, so each broadcast is handled once.
		mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);

		// Built before the service is read, because update() calls notifyDataChange on this list.
		mContactList = new ContactList(getActivity().getBaseContext(), mLayout);
		mContactList.build();
		mContactList.refresh();
		mServerService = mTabHost.getService();
		// The screen subscribes only when the service is missing, and update removes the observer
		// once it has the service.
		if (mServerService == null) {
			mTabHost.getObservable().addObserver(this);
		}
		return mLayout;
	}

	@Override
	public void update(Observable observable, Object data) {
		// A null notification is ignored and leaves the observer registered.
		if (data != null) {
			mTabHost.getObservable().deleteObserver(this);
			mServerService = (ServerService) data;
			mContactList.notifyDataChange();
		}
	}

	@Override
	public void onDetach() {
		Log.i(TAG, "onDetach");
		super.onDetach();
		// Removes a pending timeout so it cannot touch the list after detach.
		mHandler.removeCallbacks(mRefreshDone);
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear:
			mEditTextSearch.hideSoftInput();
			// Clearing the text triggers afterTextChanged, which filters with an empty string.
			mEditTextSearch.setText(null);
			break;
		}
	}

	/**
	 * Opens the info screen for a full JID (user@domain/phone): the stored contact, else the
	 * guest, else a guest made from the JID itself. An info screen already in the container is
	 * removed first, so only one is kept.
	 */
	private void showContactInfo(String strJid) {
		JidUtils.Jid jid = JidUtils.parse(strJid);
		if (jid == null || getActivity() == null) {
			Log.e(TAG, "cannot show contact info: " + strJid);
			return;
		}
		// A stored contact takes precedence over a guest with the same username.
		Contact contact = ContactDAO.getContactByUsername(getActivity(), jid.luser);
		if (contact == null) {
			contact = GuestDAO.getContactByUsername(getActivity(), jid.luser);
		}
		// The fallback contact is marked as an app user and takes the JID's resource part as its
		// phone number.
		if (contact == null) {
			contact = new Contact();
			contact.setCCPing(true);
			contact.setUsername(jid.luser);
			contact.setPhoneNo(jid.lresource);
		}
		Fragment old = getFragmentManager().findFragmentByTag(
				R.id.tab_contacts_container + InfoScr.TAG);
		if (old != null) {
			getFragmentManager().beginTransaction().remove(old).commit();
		}
		if (mEditTextSearch != null) {
			mEditTextSearch.hideSoftInput();
		}
		launch(new InfoScr(ContactsTab.TAG, contact));
	}

	/**
	 * Builds the list over a SearchableAdapter. Row views are indexed by SECTION, ICON, NAME,
	 * NUMBER and CHAT_ICON in the order buildViewHolderContent adds them. mFilterStr keeps the
	 * last search so redraws apply it again.
	 */
	private class ContactList extends AbstractListBuilder<Person> implements
			AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {
		private static final int SECTION = 0;
		private static final int ICON = 1;
		private static final int NAME = 2;
		private static final int NUMBER = 3;
		private static final int CHAT_ICON = 4;

		private PullToRefreshListView mListView;
		private Filter mFilter;
		private String mFilterStr;

		public ContactList(Context context, ViewGroup parent) {
			super(context, parent);
		}

		@Override
		protected void buildLayout(ViewGroup parent) {
			// Does not call the base buildLayout. The list is a PullToRefreshListView with a
			// searchable adapter, and mFilter must be taken from that adapter before any filtData
			// call.
			mListView = (PullToRefreshListView) parent.findViewById(android.R.id.list);
			mAdapter = new SearchableAdapter<Person>(this, true);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			mListView.setOnRefreshListener(this);
			mFilter = ((SearchableAdapter<Person>) mAdapter).getFilter();
		}

		@Override
		public void notifyDataChange() {
			mAdapter.notifyDataSetChanged();
			// Filtering again after the change keeps the rows limited to the current search.
			// Before anything is typed, mFilterStr is null and is passed on as it is.
			filtData(mFilterStr);
		}

		public void filtData(String filterText) {
			mFilterStr = filterText;
			mFilter.filter(mFilterStr);
		}

		@Override
		public void notifyScrollView(boolean b) {
		}

		@Override
		public void setResource(Object resource) {
		}

		/** App users first, then the others, each group by name. */
		@Override
		protected List<Person> buildData() {
			// Reads the DB again on every refresh, passing the user's own number from Prefs.
			List<Person> persons = ContactDAO.getPersons(mCtx, Prefs.getNumber(mCtx), 0);
			Collections.sort(persons, new Comparator<Person>() {
				public int compare(Person p1, Person p2) {
					// Example: an app user named "zed" sorts before a non-user named "amy". Two
					// app users "Bob" and "alice" sort as alice, then Bob, because case is
					// ignored.
					if (p1.isCCPing() != p2.isCCPing()) {
						return p1.isCCPing() ? -1 : 1;
					}
					return p1.name.compareToIgnoreCase(p2.name);
				}
			});
			return persons;
		}

		@Override
		public View buildViewHolder(int type) {
			return mLayoutInflater.inflate(R.layout.contacts_list_item, null);
		}

		@Override
		public List<View> buildViewHolderContent(View holder, int type) {
			List<View> views = new ArrayList<View>();
			views.add(holder.findViewById(R.id.section));
			views.add(holder.findViewById(R.id.icon));
			views.add(holder.findViewById(R.id.name));
			views.add(holder.findViewById(R.id.number));
			views.add(holder.findViewById(R.id.chat_icon));
			((ImageView) views.get(CHAT_ICON)).setImageResource(R.drawable.ic_ccping_chat);
			return views;
		}

		@Override
		public void buildViewHolderContentData(int position, List<View> views, List<Person> items) {
			Person person = items.get(position);
			boolean user = person.isCCPing();
			// A group title above the first row of each group.
			TextView section = (TextView) views.get(SECTION);
			// Relies on items keeping the grouped order from buildData. Example: rows user, user,
			// other get titles on rows 0 and 2 only.
			if (position == 0 || items.get(position - 1).isCCPing() != user) {
				section.setVisibility(View.VISIBLE);
				section.setText(user ? R.string.contacts_section_app_users : R.string.contacts_section_others);
			} else {
				section.setVisibility(View.GONE);
			}
			((ImageView) views.get(ICON)).setImageResource(ContactUtils.getAvatarId(0));
			TextView name = (TextView) views.get(NAME);
			name.setText(person.name);
			// Green only for app users whose checkOnline returns true; every other name is white.
			name.setTextColor(user && person.checkOnline(mServerService) ? Color.GREEN : Color.WHITE);
			((TextView) views.get(NUMBER)).setText(person.counter != null
					? person.counter.numberList.replace(",", ", ") : "");
			// The chat icon appears only on app users.
			views.get(CHAT_ICON).setVisibility(user ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mEditTextSearch.hideSoftInput();
			// The adapter the list reports wraps the pull header, so positions count that header.
			// The header was added with null data, and a null item is ignored.
			Person person = (Person) ((Adapter) parent.getAdapter()).getItem(position);
			if (person != null) {
				launch(new InfoScr(getTag(), ContactsTab.TAG, person));
			}
		}

		/** Asks the server again which contacts use the app; "ccping.contact_load" ends it. */
		@Override
		public void onRefresh() {
			// Drops any earlier timeout, so only the latest refresh can end the spinner by time.
			mHandler.removeCallbacks(mRefreshDone);
			// Without a ready service, the spinner stops at once and the list is reloaded from the
			// DB only.
			if (mServerService != null && mServerService.isReady()) {
				mServerService.getChatContactsList();
				mHandler.postDelayed(mRefreshDone, REFRESH_TIMEOUT);
			} else {
				mListView.onRefreshComplete();
				refresh();
			}
		}
	}
}
