/*
 * Fills a searchable list either with contact rows or with persons, limited to app users when
 * asked, and sorted by display name. Typing in the search box refilters the adapter with the whole
 * text. The last text is kept so a refresh stays filtered. A tap reads the row from the adapter
 * and hands it to choose, which fills the result extras by the row's type.
 */
package com.privotra.thetachat.scr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Person;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.util.ContactUtils;
import com.privotra.thetachat.widget.AbstractListBuilder;
import com.privotra.thetachat.widget.ISearchableObj;
import com.privotra.thetachat.widget.SearchableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user pick one entry of the address book and returns it with RESULT_OK.
 * Extras in: "target" 1 picks one number (a contact row); without it a whole person is picked.
 * "ccping_only" lists app users only.
 * Result: for a contact "contact_id" (contacts row id), "p_id" (its person id) and "JID" (full
 * JID); for a person "p_id". Cancel or back gives RESULT_CANCELED.
 */
public class ContactChooser extends Activity implements View.OnClickListener {
	public static final String TAG = ContactChooser.class.getSimpleName();
	public static final int TARGET_CONTACT = 1;

	private boolean mPickContact;
	private boolean mCCPingOnly;
	private ChooserList mChooserList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_chooser_layout);
		// Any target other than 1, or none at all, picks persons.
		mPickContact = getIntent().getIntExtra("target", 0) == TARGET_CONTACT;
		mCCPingOnly = getIntent().getBooleanExtra("ccping_only", false);

		((TextView) findViewById(R.id.btn_cancel)).setText(R.string.cancel);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		// The decor view is passed as the parent so buildLayout can find android.R.id.list in this
		// layout.
		mChooserList = new ChooserList(this, (ViewGroup) getWindow().getDecorView());
		mChooserList.build();
		mChooserList.refresh();

		((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mChooserList.filtData(s.toString());
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	/**
	 * buildData only puts Contact or Person objects in the list, so anything that is not a Contact
	 * is cast to Person.
	 */
	private void choose(ISearchableObj item) {
		Intent data = new Intent();
		if (item instanceof Contact) {
			Contact contact = (Contact) item;
			data.putExtra("contact_id", contact.id);
			data.putExtra("p_id", contact.personId);
			data.putExtra("JID", contact.getJid());
		} else {
			data.putExtra("p_id", ((Person) item).id);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	private class ChooserList extends AbstractListBuilder<ISearchableObj> implements AdapterView.OnItemClickListener {
		/**
		 * Indices into the view list built in buildViewHolderContent; the order of the adds there
		 * must match these values.
		 */
		private static final int SECTION = 0;
		private static final int ICON = 1;
		private static final int NAME = 2;
		private static final int NUMBER = 3;
		private static final int CHAT_ICON = 4;

		private Filter mFilter;
		private String mFilterStr;

		public ChooserList(Context context, ViewGroup parent) {
			super(context, parent);
		}

		@Override
		protected void buildLayout(ViewGroup parent) {
			ListView listView = (ListView) parent.findViewById(android.R.id.list);
			mAdapter = new SearchableAdapter<ISearchableObj>(this, true);
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(this);
			mFilter = ((SearchableAdapter<ISearchableObj>) mAdapter).getFilter();
		}

		@Override
		public void notifyDataChange() {
			mAdapter.notifyDataSetChanged();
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

		@Override
		protected List<ISearchableObj> buildData() {
			String account = Prefs.getNumber(mCtx);
			List<ISearchableObj> list = new ArrayList<ISearchableObj>();
			// The last argument is 1 when ccping_only was set, else 0; the same flag goes to the
			// contacts query and the persons query.
			if (mPickContact) {
				list.addAll(ContactDAO.getContacts(mCtx, account, mCCPingOnly ? 1 : 0));
			} else {
				list.addAll(ContactDAO.getPersons(mCtx, account, mCCPingOnly ? 1 : 0));
			}
			// compareToIgnoreCase makes the order ignore case, so "bob" sorts between "Alice" and
			// "Carl".
			Collections.sort(list, new Comparator<ISearchableObj>() {
				public int compare(ISearchableObj o1, ISearchableObj o2) {
					return name(o1).compareToIgnoreCase(name(o2));
				}
			});
			return list;
		}

		private String name(ISearchableObj item) {
			return item instanceof Contact ? ((Contact) item).getShortName() : ((Person) item).name;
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
		public void buildViewHolderContentData(int position, List<View> views, List<ISearchableObj> items) {
			ISearchableObj item = items.get(position);
			String number;
			boolean user;
			if (item instanceof Contact) {
				Contact contact = (Contact) item;
				// A contact shows its user ID when getPriorityUserId is above 0 and a user ID
				// exists, and its phone number otherwise.
				number = contact.getPriorityUserId() > 0 && contact.getUserId() != null
						? contact.getUserId() : contact.getPhoneNo();
				user = contact.isCCPing();
			} else {
				Person person = (Person) item;
				// A person's numbers come as one comma list and get a space after each comma, so
				// "111,222" shows as "111, 222"; with no counter the line is empty.
				number = person.counter != null ? person.counter.numberList.replace(",", ", ") : "";
				user = person.isCCPing();
			}
			// No section headers are shown, and every row gets the same avatar, getAvatarId(0).
			views.get(SECTION).setVisibility(View.GONE);
			((ImageView) views.get(ICON)).setImageResource(ContactUtils.getAvatarId(0));
			((TextView) views.get(NAME)).setText(name(item));
			((TextView) views.get(NUMBER)).setText(number);
			views.get(CHAT_ICON).setVisibility(user ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition goes through the adapter, so position refers to the filtered rows
			// on screen, not to the full list.
			choose((ISearchableObj) parent.getItemAtPosition(position));
		}
	}
}
