/*
 * Shows a contact card passed as JSON in the "data" extra, listing each entry as a user ID or a
 * phone number. When the "save_en" extra is true, the user can save one entry. Saving runs from
 * the Save button, through a picker dialog when there are several entries, into processItem.
 * processItem checks the bound ServerService for the user's own number and for an existing
 * address-book match, then starts AddContactByUserId, AddContact or ContactChooser for a result.
 * mItem holds the chosen entry across these dialogs, and onActivityResult closes the screen or
 * adds the entry to the contact the user picked.
 */
package com.privotra.thetachat.scr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.mgr.ContactHandler;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.JsonUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.widget.AbstractListBuilder;
import com.privotra.thetachat.widget.MyAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.packet.ContactInfo;

/**
 * Handles clicks on its own Save and Cancel buttons, and reads the user's account number and
 * address book through the bound service.
 */
public class ContactViewer extends Activity implements View.OnClickListener {
	public static final String TAG = ContactViewer.class.getSimpleName();
	private ServerService mServerService;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int SELECT_CONTACT = 0;
	public static final int OPEN_ADD_SCREEN = 1;
	public static final int OPEN_ADD_UI_SCREEN = 2;

	/**
	 * Parsed card. A null result ends the screen in onCreate, so the other methods can assume it
	 * is set.
	 */
	private ContactInfo mInfo;
	/**
	 * Entry chosen for saving. It is set by onClick or by the picker dialog just before
	 * processItem and is read again by the later save steps.
	 */
	private ContactInfo.Item mItem;
	private boolean saveEnabled = false;
	/**
	 * Picker labels, parallel to mInfo.items, so dialog index i selects mInfo.items.get(i).
	 */
	private String[] mItemsName;
	
	/**
	 * Passed to ContactBox, which looks up android.R.id.list inside it.
	 */
	ViewGroup mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_view_contact);
		mLayout = (ViewGroup)getWindow().getDecorView();

		String contact = getIntent().getStringExtra("data");
		saveEnabled = getIntent().getBooleanExtra("save_en", false);
		mInfo = JsonUtils.parseContact(contact);
		if (mInfo != null) {
			mItemsName = new String[mInfo.items.size()];
			for (int i = 0; i < mItemsName.length; i++) {
				ContactInfo.Item item = mInfo.items.get(i);
				// An entry with an empty user ID is labelled by its number; otherwise the user ID
				// wins, the same rule used when rows are drawn.
				mItemsName[i] = StrUtils.isNotEmpty(item.userid) ? item.userid : item.number;
			}
			// Binding completes asynchronously, so mServerService stays null until
			// onServiceConnected runs.
			bindService(new Intent(ServerService.class.getName()), mServiceConnection, BIND_AUTO_CREATE);
			// build creates the adapter, so it must run before refresh loads the rows.
			mContactBox = new ContactBox(this, mLayout);
			mContactBox.build();
			mContactBox.refresh();

			TextView title = (TextView) findViewById(R.id.contact_title);
			title.setText(mInfo.fullName);
			
			ImageView icon = (ImageView) findViewById(R.id.contact_photo);
			icon.setImageResource(R.drawable.ic_user);

			final Button mSaveAllBtn = (Button)findViewById(R.id.btn_save);
			final Button mCancelBtn = (Button)findViewById(R.id.btn_cancel);

			// Without save_en both buttons are hidden and get no listener, so onClick can only
			// fire in save mode.
			mSaveAllBtn.setVisibility(saveEnabled ? View.VISIBLE : View.GONE);
			mCancelBtn.setVisibility(saveEnabled ? View.VISIBLE : View.GONE);

			if (saveEnabled) {
				mSaveAllBtn.setOnClickListener(this);
				mCancelBtn.setOnClickListener(this);
			}
		} else {
			// A card that fails to parse leaves at once; the return skips binding and the view
			// setup.
			onBackPressed();
			return;
		}
	}

	private ContactBox mContactBox;
	/**
	 * Fills the screen's ListView with one row per card entry, each showing a label and a value.
	 */
	private class ContactBox extends AbstractListBuilder<ContactInfo.Item> {
		public ContactBox(Context context, ViewGroup parent) {
			super(context, parent);
		}

		@Override
		public void notifyDataChange() {
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void setResource(Object res) {

		}

		@Override
		public void refresh() {
			super.refresh();
		}

		/**
		 * Indexes into the list from buildViewHolderContent, which adds the title view first and
		 * the number view second.
		 */
		private static final int TITLE = 0;
		private static final int NUMBER = 1;

		@Override
		protected void buildLayout(ViewGroup parent) {
			ListView list = (ListView) parent.findViewById(android.R.id.list);

			// The builder itself is handed to the adapter, which calls back into it for views and
			// data.
			mAdapter = new MyAdapter<ContactInfo.Item>(this);
			list.setAdapter(mAdapter);
		}

		@Override
		protected List<ContactInfo.Item> buildData() {
			// Returns the card's own list, so rows show exactly mInfo.items.
			return mInfo.items;
		}

		@Override
		public View buildViewHolder(int viewType) {
			return mLayoutInflater.inflate(R.layout.msg_view_contact_item, null);
		}

		@Override
		public List<View> buildViewHolderContent(View base, int viewType) {
			ArrayList<View> list = new ArrayList<View>();
			list.add(base.findViewById(R.id.title));
			list.add(base.findViewById(R.id.number));
			return list;
		}

		@Override
		public void buildViewHolderContentData(int position, List<View> contentViews, List<ContactInfo.Item> d) {
			ContactInfo.Item item = d.get(position);
			// A non-empty user ID selects the "user id" label and value; otherwise the phone
			// number is shown.
			boolean isUID = StrUtils.isNotEmpty(item.userid);
			((TextView)contentViews.get(TITLE)).setText(isUID ? R.string.user_id : R.string.phone_number);
			((TextView)contentViews.get(NUMBER)).setText(isUID ? item.userid : item.number);
		}

		@Override
		public void notifyScrollView(boolean isScrolling) {


		}

	}

	/**
	 * Keeps the bound service for processItem and ContactHandler, and clears it on disconnect.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName arg0) {
			mServerService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mServerService = ((ServerService.LocalBinder)service).getService();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Exceptions are swallowed because onCreate returns without binding when parsing fails,
		// and unbinding an unbound connection throws IllegalArgumentException.
		try {
			unbindService(mServiceConnection);
		} catch (Exception e) {
		}

	}

	/**
	 * Builds a card with the original name fields and only the chosen entry, for adding to an
	 * existing contact. On empty items it alerts and returns null.
	 */
	private ContactInfo saveInfo() {
		ContactInfo info = new ContactInfo();
		info.last = mInfo.last;
		info.first = mInfo.first;
		info.fullName = mInfo.fullName;
		info.items.add(mItem);
		if (info.items.isEmpty()) {
			UIUtils.alert(this, R.string.cannot_get_contact_info);
			info = null;
		}
		return info;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled child screen is ignored before any other handling.
		if (resultCode == RESULT_CANCELED) return;
		if (null != data)
			Log.i(TAG, "onActivityResult::"+data.toString()+" "+data.getType());
		// resultCode 정상 OKay, Canceled : CANCELLED
		if(resultCode == RESULT_OK){
			if (requestCode == SELECT_CONTACT) {
				// ContactChooser returns the chosen contact's id as "p_id", read here with 0 as
				// the default.
				int pID = data.getIntExtra("p_id", 0);
				ContactInfo info = saveInfo();
				if (info != null) {
					// Success shows an alert that also closes this screen; failure only alerts and
					// leaves it open.
					if (ContactHandler.addToExisting(mServerService, info, pID)) {
						UIUtils.alertAndClose(this, R.string.add_contact_success);
					} else {
						UIUtils.alert(this, R.string.add_contact_failed);
					}
				}
			} else if (requestCode == OPEN_ADD_SCREEN) {
				// An OK from AddContact or from AddContactByUserId means the entry was handled, so
				// the viewer closes.
				finish();
			} else if (requestCode == OPEN_ADD_UI_SCREEN) {
				finish();
			}
		}
	} 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_save:
				// Two or more entries open the picker, one entry is processed directly, and zero
				// entries do nothing.
				if (mInfo.items.size() > 1) {
					choiceContactList();
				} else if (mInfo.items.size() == 1) {
					mItem = mInfo.items.get(0);
					processItem();
				}
				break;
		}
	}
	/**
	 * Lists mItemsName; tapping row i picks mInfo.items.get(i) and continues with processItem.
	 */
	private void choiceContactList() {
		final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle(R.string.add_contact_by);
		builderSingle.setItems(mItemsName, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				mItem = mInfo.items.get(item);
				processItem();
			}
		});
		builderSingle.show();
	}
	/*
	 * 1. 자신의 전화번호이면 저장하지 않게 한다. 다른 사람의 주소록에 같은 번호 있을 수도 있다.
	 * 2. 등록된 전화번호라면 수동으로 동기화하라는 창이 나온다.
	 * 3. ID가 있으면 ID를 등록(저장), 2.단계 동일
	 * 4. 번호가 있는 경우 기존 전화번호부에 저장
	 * 5. 옵션 1. 새로운(동일한)  연락처에 저장
	 * 6. 옵션 2. 기존 사용자에 추가
	 */
	private void processItem() {
		// The user's own number is never added. An item without a number skips this check.
		if (mItem.number != null && mItem.number.equals(mServerService.getAccountNo())) {
			UIUtils.alert(this, R.string.cannot_add_your_phone_number);
		} else {
			// The sync preference only changes the wording of the "already in address book" alert.
			boolean autoSync = Prefs.allowSync(mServerService);
			// 1. 전화번호 체크, 이름만을 보내는 경우는 없을 것 같기는 하나 있을 수 있다.
			Contact contact = mItem.number != null ? ContactDAO.getContactByPhoneNo(mServerService, mItem.number) : null;
			// A number already in the address book is not saved again. The alert names the contact
			// by its full name, or by its short name when the full name is null.
			if (contact != null) {
				String name;
				if (contact.getName() != null) {
					name = contact.getName();
				} else {
					name = contact.getShortName();
				}
				if (autoSync) {
					UIUtils.alert(this, getString(R.string.addressbook_have_contact_with_name, name));
				} else {
					UIUtils.alert(this, getString(R.string.addressbook_have_contact_with_name_pls_sync, name));
				}
			} else {

				// 2. ID 체크
				if (StrUtils.isNotEmpty(mItem.userid)) {
					// When an entry has both a user ID and a number, the user ID path is taken.
					saveItemWithUserId(mItem);
				} else {
					// 4. 전산번호로 처리하는 경우
					showOptsWithPhoneNo();
				}
			}
		}
	}
	/* 5,6 옵션 */
	private void showOptsWithPhoneNo() {
		// Offers "new contact" (index 0) or "add to existing" (index 1); both dismiss the dialog
		// before saving.
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle(R.string.add_contact);
		String[] items = {getString(R.string.add_new_contact), getString(R.string.add_to_existing)};
		builderSingle.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
					case 0:
						dialog.dismiss();
						onSave(false);
						break;
					case 1:
						// 옵션 2. 기존 사용자에 추가
						dialog.dismiss();
						onSave(true);
						break;
				}
			}
		});
		builderSingle.show();
	}
	/**
	 * true opens ContactChooser, whose result returns under SELECT_CONTACT; false opens AddContact
	 * prefilled with the names and the chosen number.
	 */
	private void onSave(boolean addToExisting) {
		if (addToExisting) {
			Intent intent = new Intent(this, ContactChooser.class);
			startActivityForResult(intent, SELECT_CONTACT);
		} else {
			Intent intent = new Intent(this, AddContact.class);
			intent.putExtra("first", mInfo.first);
			intent.putExtra("last", mInfo.last);
			intent.putExtra("number", mItem.number);
			startActivityForResult(intent, OPEN_ADD_SCREEN);
		}
	}
	/* 3. */
	private void saveItemWithUserId(ContactInfo.Item item) {
		// Prefills AddContactByUserId with the card's names and the chosen user ID; an OK result
		// closes this screen.
		Intent intent = new Intent(this, AddContactByUserId.class);
		intent.putExtra("first", mInfo.first);
		intent.putExtra("last", mInfo.last);
		intent.putExtra("userId", mItem.userid);
		startActivityForResult(intent, OPEN_ADD_UI_SCREEN);
	}
}
