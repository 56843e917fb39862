/*
 * Keeps its own copy of the chat list's conversations and a list of ticked ones. Tapping a row
 * ticks or unticks it, redraws the rows and updates the delete button's count. Delete copies the
 * selection and runs the removals through ServerService off the main thread. It then broadcasts
 * one removal for each conversation that succeeded and goes back to the previous screen. Cancel
 * goes back without changes. The rows come from mTalks, which nothing here changes after
 * construction, so only the ticks change while the screen is open.
 */
package com.privotra.thetachat.scr.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.ChatsTab;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.ContactUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.widget.AbstractListBuilder;
import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.TabFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit mode of the chat list: the user ticks conversations and deletes them, as ChatListScr's
 * "delete conversation" does one by one; the chat list hears of each removal through the local
 * "ccping.rm_chat" broadcast.
 */
public class ChatListEditScr extends TabFragment implements View.OnClickListener {
	public static final String TAG = ChatListEditScr.class.getSimpleName();

	private ViewGroup mLayout;
	private Button mBtnDelete;
	private TalkList mTalkList;
	private final List<TalkLine> mTalks;
	/**
	 * Ticked conversations in tap order. contains and remove go by TalkLine equality, so a row
	 * counts as ticked when an equal item is in here.
	 */
	private final List<TalkLine> mSelected = new ArrayList<TalkLine>();

	/**
	 * Without arguments the list starts empty and the back target is the chats container id joined
	 * as text with ChatListScr.TAG.
	 */
	public ChatListEditScr() {
		super(R.id.tab_chats_container + ChatListScr.TAG, ChatsTab.TAG);
		mTalks = new ArrayList<TalkLine>();
	}

	public ChatListEditScr(String prevTag, List<TalkLine> talks) {
		super(prevTag, ChatsTab.TAG);
		// A copy, since the list given is the chat list's own data.
		mTalks = new ArrayList<TalkLine>(talks);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = (ViewGroup) inflater.inflate(R.layout.chat_list_edit_layout, container, false);
		// The chat list stays attached below, so this screen takes every touch.
		mLayout.setOnClickListener(null);
		((Button) mLayout.findViewById(R.id.btn_cancel)).setText(R.string.cancel);
		mLayout.findViewById(R.id.btn_cancel).setOnClickListener(this);
		mBtnDelete = (Button) mLayout.findViewById(R.id.btn_delete);
		mBtnDelete.setOnClickListener(this);
		// Called before any row exists, so the button starts as the bare delete text and is
		// disabled.
		updateDeleteButton();

		// TalkList reads mTalks and mSelected of this fragment, so it is built only after those
		// fields are set.
		mTalkList = new TalkList(getActivity().getBaseContext(), mLayout);
		mTalkList.build();
		mTalkList.refresh();
		return mLayout;
	}

	private void updateDeleteButton() {
		// Example: with three ticked rows the label is the delete string followed by " (3)". With
		// none it is the bare string and the button is disabled.
		mBtnDelete.setText(getString(R.string.delete)
				+ (mSelected.isEmpty() ? "" : " (" + mSelected.size() + ")"));
		mBtnDelete.setEnabled(!mSelected.isEmpty());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			onBack();
			break;
		case R.id.btn_delete:
			deleteSelected();
			break;
		}
	}

	private void deleteSelected() {
		// The activity must implement ITabHost. A null service ends the action with an alert and
		// leaves both the selection and the screen as they are.
		final ServerService service = ((ITabHost) getActivity()).getService();
		if (service == null) {
			UIUtils.alert(getActivity(), R.string.an_error_occured_during_deleting_conversation);
			return;
		}
		// Copied so later taps cannot change the list the background loop walks over, and so the
		// count compared at the end is the one that was submitted.
		final List<TalkLine> selected = new ArrayList<TalkLine>(mSelected);
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
		new AsyncTask<Object, Object, List<TalkLine>>() {
			@Override
			protected List<TalkLine> doInBackground(Object... params) {
				List<TalkLine> deleted = new ArrayList<TalkLine>();
				// Group chats are left and their local data deleted; one-to-one chats go through
				// deleteTalk. A failure on one conversation is skipped so the rest are still
				// tried, and that conversation is kept out of deleted.
				for (TalkLine talk : selected) {
					try {
						if (talk.groupChat()) {
							service.leaveRoomAndDeleteDB(talk.target);
						} else {
							service.deleteTalk(talk);
						}
						deleted.add(talk);
					} catch (Exception e) {
					}
				}
				// Runs once after all deletions, whatever their outcome, and its failure does not
				// change the returned list.
				try {
					service.cancelNotificationID();
				} catch (Exception e) {
				}
				return deleted;
			}

			@Override
			protected void onPostExecute(List<TalkLine> deleted) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// If the fragment was detached while the task ran, the dialog is still dismissed
				// but no broadcast, toast or back navigation happens.
				if (getActivity() == null) {
					return;
				}
				LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
				// Only conversations that were actually removed are announced, with one
				// "ccping.rm_chat" per talk id.
				for (TalkLine talk : deleted) {
					manager.sendBroadcast(new Intent("ccping.rm_chat").putExtra("talk_id", talk.id));
				}
				// The success toast appears only when every selected conversation was removed.
				// Example: if 2 of 3 are removed, the error toast shows, yet those 2 are still
				// announced above.
				Toast.makeText(getActivity(), deleted.size() == selected.size()
						? R.string.delete_conversation_successfully
						: R.string.an_error_occured_during_deleting_conversation, Toast.LENGTH_SHORT).show();
				onBack();
			}
		}.execute();
	}

	/**
	 * Builds the list over a copy of mTalks. Row views are handed over as a list indexed by CHECK,
	 * ICON and NAME, so buildViewHolderContent must add them in that order.
	 */
	private class TalkList extends AbstractListBuilder<TalkLine> implements AdapterView.OnItemClickListener {
		private static final int CHECK = 0;
		private static final int ICON = 1;
		private static final int NAME = 2;

		public TalkList(Context context, ViewGroup parent) {
			super(context, parent);
		}

		@Override
		protected void buildLayout(ViewGroup parent) {
			// The base layout is built first, so the list view exists before the click listener is
			// set on it.
			super.buildLayout(parent);
			((ListView) parent.findViewById(android.R.id.list)).setOnItemClickListener(this);
		}

		@Override
		public void notifyDataChange() {
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void notifyScrollView(boolean b) {
		}

		@Override
		public void setResource(Object resource) {
		}

		@Override
		protected List<TalkLine> buildData() {
			// Returns a new list each time, so the adapter never holds mTalks itself.
			return new ArrayList<TalkLine>(mTalks);
		}

		@Override
		public View buildViewHolder(int type) {
			return mLayoutInflater.inflate(R.layout.chat_list_edit_item, null);
		}

		@Override
		public List<View> buildViewHolderContent(View holder, int type) {
			List<View> views = new ArrayList<View>();
			views.add(holder.findViewById(R.id.check));
			views.add(holder.findViewById(R.id.icon));
			views.add(holder.findViewById(R.id.name));
			return views;
		}

		@Override
		public void buildViewHolderContentData(int position, List<View> views, List<TalkLine> items) {
			// The tick mirrors mSelected, so every redraw after a toggle shows the current
			// selection.
			TalkLine talk = items.get(position);
			((CheckBox) views.get(CHECK)).setChecked(mSelected.contains(talk));
			((ImageView) views.get(ICON)).setImageResource(ContactUtils.getAvatarId(talk.userType));
			TextView name = (TextView) views.get(NAME);
			// A name that StrUtils judges empty shows the no_name string; any other name is
			// trimmed.
			if (StrUtils.isNotEmpty(talk.displayName)) {
				name.setText(talk.displayName.trim());
			} else {
				name.setText(R.string.no_name);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TalkLine talk = (TalkLine) parent.getItemAtPosition(position);
			// remove returns false when the talk was not ticked, so one tap ticks a row and the
			// next unticks it.
			if (!mSelected.remove(talk)) {
				mSelected.add(talk);
			}
			// Both the rows and the button label are updated to follow the new selection.
			notifyDataChange();
			updateDeleteButton();
		}
	}
}
