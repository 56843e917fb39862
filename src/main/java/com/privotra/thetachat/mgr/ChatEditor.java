/*
 * Runs the chat screen's edit mode, in which message rows show check boxes and the selection can
 * be deleted or forwarded. onInit must run first to bind the buttons and bars. onEdit swaps the
 * normal and edit bars and resets the selection. onItem and clickItem keep each row's checked
 * flag, the running count and the button labels in step. Forwarding opens a contact chooser; its
 * result comes back through onForwardAll or onForward, which post to a Handler that then runs
 * forwardAll or forward.
 */
package com.privotra.thetachat.mgr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.scr.ContactChooser;
import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.util.UIUtils;

import java.util.Iterator;
import java.util.List;

public class ChatEditor implements View.OnClickListener
{
	private static final String TAG = ChatEditor.class.getSimpleName();
	/**
	 * BACKGROUND and CHECK are indexes into the row view list passed to onItem, not view ids.
	 */
	private static final int BACKGROUND = 2;
	private static final int CHECK = 3;
	/**
	 * This is an ARGB color with alpha 0x50, so checked rows get a translucent tint. Unchecked
	 * rows get 0, which is fully transparent.
	 */
	private static final int BACKGROUND_COLOR = 0x500099CC;
	
	private View btnBack, btnDelAll, header;
	private Button btnDel, btnFwd;
	private View footer, editHeader, editFooter;
	
	/**
	 * editMode is read on every row bind, so it must be set before notifyChanged redraws the list.
	 */
	public boolean editMode;
	/**
	 * mSelectedCount is the running number of checked rows. It drives the button labels and
	 * whether the buttons are enabled.
	 */
	private int mSelectedCount = 0;
	private ChatScr mChat;
	private ServerService mService;
	/**
	 * fwdJid is the target chosen in the contact chooser. It is set just before a message is
	 * posted to mHandler, and forwardAll and forward read it.
	 */
	private String fwdJid;
	/**
	 * curInfo is set by select. forward dereferences it without a null check, so select must be
	 * called before onForward.
	 */
	private MsgInfo curInfo;
	
	private static final int FORWARD_ALL = 0;
	private static final int FORWARD_SGL = 1;
	
	public ChatEditor(ChatScr chat, ServerService service)
	{
		mChat = chat;
		mService = service;
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.btn_back:
			onEdit(false);
			break;
		case R.id.btn_delete_all:
			onDeleteAll();
			break;
		case R.id.btn_delete:
			onDeleteListMsg();
			break;
		case R.id.btn_forward:
			final Intent intent = new Intent(mChat.getActivity(), ContactChooser.class);
			// The chooser's result returns to the chat fragment's onActivityResult under request
			// code 11.
			intent.putExtra("target", 1);
			intent.putExtra("ccping_only", true);
			mChat.startActivityForResult(intent, 11);
			break;
		}
	}

	
	
	/**
	 * The four buttons are cast to Button, so the layout must supply Button views for those ids.
	 */
	public void onInit(ViewGroup layout)
	{
		btnBack = (Button)layout.findViewById(R.id.btn_back);
		btnDelAll = (Button)layout.findViewById(R.id.btn_delete_all);
		btnDel = (Button)layout.findViewById(R.id.btn_delete);
		btnFwd = (Button)layout.findViewById(R.id.btn_forward);
		
		header = layout.findViewById(R.id.chat_header);
		footer = layout.findViewById(R.id.chat_footer);
		editHeader = layout.findViewById(R.id.edit_header);
		editFooter = layout.findViewById(R.id.edit_footer);
		
		btnBack.setOnClickListener(this);
		btnDelAll.setOnClickListener(this);
		btnDel.setOnClickListener(this);
		btnFwd.setOnClickListener(this);
	}
	
	
	public void onItem(final List<View> views, final MsgInfo msgInfo)
	{
		// Time-break and typing rows have no check box, so they are skipped.
		if (msgInfo.isTimeBreak() || msgInfo.isTypingLine()) 
			return;
		
		final CheckBox btnCheck = (CheckBox)views.get(CHECK);
		btnCheck.setVisibility(editMode ? View.VISIBLE : View.GONE);
		if (editMode)
		{
			btnCheck.setChecked(msgInfo.checked);		
			views.get(BACKGROUND).setBackgroundColor(msgInfo.checked ? BACKGROUND_COLOR : 0);
			// The listener is replaced on every bind, so a click updates the MsgInfo the row
			// currently shows.
			btnCheck.setOnClickListener(new View.OnClickListener()
			{
	            @Override
	            public void onClick(View v)
	            {
	                msgInfo.checked = btnCheck.isChecked();
	        		mSelectedCount += msgInfo.checked ? 1 : -1;
	        		updateButtons();
	        		views.get(BACKGROUND).setBackgroundColor(msgInfo.checked ? BACKGROUND_COLOR : 0);
	            }
	        });
		}
		else 
			views.get(BACKGROUND).setBackgroundColor(0);
	}

	
	/**
	 * clickItem flips the flag on a row tap and adjusts the count by one in the same direction. It
	 * finds the check box and background by id rather than by list index.
	 */
	public void clickItem(final View view, final MsgInfo msgInfo) {
        if (msgInfo.isTimeBreak() || msgInfo.isTypingLine()) {
            return;
        }

        final CheckBox btnCheck = (CheckBox) view.findViewById(R.id.btn_check);
        btnCheck.setVisibility(editMode ? View.VISIBLE : View.GONE);
        if (editMode) {
            msgInfo.checked = !msgInfo.checked;
            btnCheck.setChecked(msgInfo.checked);
            mSelectedCount += !msgInfo.checked ? -1 : 1;
            updateButtons();
            view.findViewById(R.id.background).setBackgroundColor(msgInfo.checked ? BACKGROUND_COLOR : 0);
        }
    }

	public void onEdit(final boolean edit)
	{
		footer.setVisibility(edit ? View.GONE : View.VISIBLE);
		header.setVisibility(edit ? View.GONE : View.VISIBLE);
		editFooter.setVisibility(edit ? View.VISIBLE : View.GONE);
		editHeader.setVisibility(edit ? View.VISIBLE : View.GONE);
		// Pull-to-refresh is turned off while editing and restored when edit mode ends.
		mChat.msgList.setPullToRefresh(!edit);
		// The count is reset and the checked flags on MsgInfo are cleared with it, so the count
		// and the flags agree after re-entering edit mode.
		mSelectedCount = 0;
		if (mChat.getData() != null)
		{
			for (MsgInfo info : mChat.getData())
				info.checked = false;
		}
		editMode = edit;
		
		// The list is redrawn so onItem shows or hides each row's check box.
		mChat.notifyChanged();
	}
	
	private void onDeleteListMsg()
	{
		if(mChat.mTalk != null)
		{
			// In a group chat, each checked message is only marked clear in history by id and
			// removed from the list. Single chats instead also delete through the service.
			if(mChat.mTalk.groupChat())
			{
				for(int i = 0; i < mChat.getData().size(); i++)
				{
					MsgInfo msgInfo = mChat.getData().get(i);
					if(msgInfo.checked)
					{
						HistoryDAO.setMessageClearById(mService, msgInfo.id);
						mChat.getData().remove(i);
						// Stepping back after a removal keeps the loop on the item that moved into
						// this index. Without it, two adjacent checked rows would leave the second
						// one undeleted.
						i--;
					}
				}
				
			}
			else
			{
				String ids = "";
				for(int i = 0; i < mChat.getData().size(); i++)
				{
					MsgInfo msgInfo = mChat.getData().get(i);
					if(msgInfo.checked)
					{
						// The pids are joined with commas. For example, pids 5 and 9 give "5,9,",
						// and the trim below turns that into "5,9".
						ids = ids + msgInfo.pid + ",";
						mService.deleteMessage(msgInfo.id, msgInfo.pid);
						mChat.getData().remove(i);
						i--;
					}
				}		
				if(!StrUtils.isEmpty(ids))
				{
					ids = ids.substring(0, ids.length() - 1);
					mService.deleteListMessageIds(mChat.mTalk, ids);
				}
			}
			// The talk's last message is recomputed because the deleted rows may have included it.
			mService.updateLastMessageOfTalk(mChat.mTalk);
			mSelectedCount = 0;
			mChat.notifyChatEditor();
			updateButtons();
		}
	}
	
	private void updateButtons()
	{
		// For example, with 3 selected the labels become the delete and forward strings followed
		// by " (3)". With 0 selected they show the plain strings and both buttons are disabled.
		if(mSelectedCount > 0)
		{
			final String cnt = " (" + mSelectedCount + ")";
			btnDel.setText(mChat.getString(R.string.delete) + cnt);
			btnFwd.setText(mChat.getString(R.string.forward) + cnt);
		}
		else
		{
			btnDel.setText(R.string.delete);
			btnFwd.setText(R.string.forward);
		}
		
		btnDel.setEnabled(mSelectedCount > 0);
		btnFwd.setEnabled(mSelectedCount > 0);
	}
	
	
	/**
	 * onForwardAll stores the target and defers the work to mHandler instead of running it inside
	 * the result callback.
	 */
	public void onForwardAll(Intent data)
	{
		fwdJid = data.getStringExtra("JID");
		mHandler.sendEmptyMessage(FORWARD_ALL);
	}
	
	public void onForward(Intent data)
	{
		fwdJid = data.getStringExtra("JID");
		mHandler.sendEmptyMessage(FORWARD_SGL);
	}
	
	Handler mHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case FORWARD_ALL:
				forwardAll();
				break;
			case FORWARD_SGL:
				forward();
				break;
			}
			return false;
		}
	});
	
	
	/**
	 * forwardAll allows either any number of text messages (type 0) or exactly one non-text
	 * message. Any mix, or a second non-text message, shows an alert and stops. Selected texts are
	 * decrypted when the chat is secured and joined with newlines into a draft for the chosen
	 * contact. A single non-text message is forwarded through the service.
	 */
	private void forwardAll()
	{
		final StringBuilder builder = new StringBuilder();
		boolean chosen = false;
		MsgInfo info = null;
		Log.i(TAG, "forwarding all " + fwdJid);
		for(int i = 0; i < mChat.getData().size(); i++)
		{
			MsgInfo msgInfo = mChat.getData().get(i);
			if(msgInfo.checked)
			{
				// info holds the previous checked message. For example, checking a text and then
				// an image reaches this alert, because info is already set.
				if(msgInfo.type != 0)
				{
					if(info != null)
					{
						UIUtils.alert(mChat.getActivity(), "Please select only text message or just one non-text message to forward");
						return;
					}
				}
				else
				{
					if(info != null && info.type != 0)
					{
						UIUtils.alert(mChat.getActivity(), "Please select only text message or just one non-text message to forward");
						return;
					}
					
					String msgBody = msgInfo.msgBody;
			        // The new or old decryption path is chosen by the secured chat's version, so
			        // the forwarded draft holds plain text.
			        if(mChat.mSecuredChat != null)
			        {
			            if(mChat.mSecuredChat.isNewVersion())
			            {
			                msgBody = mChat.mSecuredChat.decryptV2(msgInfo.msgBody, msgInfo.getIV(), msgInfo.getHMAC());
			            }
			            else
			            {
			                msgBody = mChat.mSecuredChat.decryptV0(msgInfo.msgBody);
			            }
			        }
					builder.append(msgBody);
					builder.append("\n");
					chosen = true;
				}
				info = msgInfo;
			}
		}
		if(chosen)
		{
			// This drops the final newline. For example, "hi" and "yo" build "hi\nyo\n" and end as
			// "hi\nyo".
			builder.setLength(builder.length() - 1);
			final ChatScr chat = new ChatScr(fwdJid);
			chat.setMessage(builder.toString());
			// The current chat is closed before the new chat, prefilled with the draft, is
			// launched for the target.
			mChat.onBack();
			mChat.launch(chat);
			
			Log.i(TAG, "forwarded text length " + builder.length());
		}
		else if(info != null)
		{
			final JidUtils.Jid jid = JidUtils.parse(fwdJid);			
			mService.forward(mChat, mChat.mSecuredChat, info, jid);
		}
	}
	
    public void select(MsgInfo info)
    {
        curInfo = info;
    }
	
	private void onDeleteAll()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(mChat.getActivity());
		builder.setMessage(R.string.confirm_delete_all)
        	   .setCancelable(true)
        	   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                       if(mChat.mTalk != null)
               		   {
                    	   // A single chat's messages are deleted through the service and from
                    	   // history, then the list is cleared. A group chat only has its messages
                    	   // marked clear.
                    	   if (mChat.mTalk.singleChat())
                    	   {
                    		   mService.deleteAllMessagesByTalk(mChat.mTalk);
                    		   HistoryDAO.deleteByTalkId(mChat.getActivity(), mChat.mTalk.id);
                       	   
		                       if (mChat.getData() != null)
		                       {
		                           mChat.getData().clear();
		                           mService.updateLastMessageOfTalk(mChat.mTalk);
		                       }
                    	   }
                    	   else if (mChat.mTalk.groupChat())
                    	   {
                    		   clearAllMessageOfGroup();
                    		   mService.updateLastMessageOfTalk(mChat.mTalk);
                    	   }
                    	   // Expiry entries of the talk are removed in both cases, then
                    	   // onEdit(false) leaves edit mode.
                    	   mService.removeExpiryByTalk(mChat.mTalk.id);
               		   }
                       onEdit(false);
                   }
               }).setNegativeButton(R.string.no, null);
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void clearAllMessageOfGroup()
	{
		if(mChat == null || mChat.getData() == null 
							|| mChat.mTalk == null
							|| mService == null)
		{
			return;
		}
		Iterator<MsgInfo> it = mChat.getData().iterator();
		while(it.hasNext())
		{
			MsgInfo info = it.next();
			// Loaded rows are kept but changed in memory to type 13. This goes with the database
			// call below, which covers the whole talk.
			info.type = 13; 
		}
		HistoryDAO.setAllMessageClearByTalkId(mService, mChat.mTalk.id);
		
		mSelectedCount = 0; // reset counter
		mChat.notifyChatEditor();
	}
	
	private void forward()
	{
		Log.i(TAG, "forwarding single " + fwdJid);
		// A text message becomes a decrypted draft in a new chat. Any other type is sent by the
		// service first, and then the target chat is opened empty.
		if(curInfo.type == 0)
		{
			final ChatScr chat = new ChatScr(fwdJid);
			String msgBody = curInfo.getMsgBody();
	        if(mChat.mSecuredChat != null)
	        {
	            if(mChat.mSecuredChat.isNewVersion())
	            {
	                msgBody = mChat.mSecuredChat.decryptV2(curInfo.getMsgBody(), curInfo.getIV(), curInfo.getHMAC());
	            }
	            else
	            {
	                msgBody = mChat.mSecuredChat.decryptV0(curInfo.getMsgBody());
	            }
	        }
			chat.setMessage(msgBody);
			mChat.onBack();
			mChat.launch(chat);
		}
		else
		{
			final JidUtils.Jid jid = JidUtils.parse(fwdJid);			
			mService.forward(mChat, mChat.mSecuredChat, curInfo, jid);
			
			final ChatScr chat = new ChatScr(fwdJid);
	    	mChat.onBack();
	    	mChat.launch(chat);
		}
	}
	
}
