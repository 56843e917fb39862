package com.privotra.thetachat.scr.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.scr.fragment.ChatBox;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.UIUtils;

/**
 * Ime status:
 * IME ignore hardware keyboard
 * 1. hide soft input: InputMethodManager.hideSoftInput() or on back key pressed for current context binding locked
 * 2. show soft input: shows when binding locked
 * 3. dismiss dialog: hideSoftInput() or onKeyPreIme()
 * 
 */
public class ChatEditText extends EditText implements Handler.Callback {
	public static final String TAG = ChatEditText.class.getSimpleName();
	private static final int IME_HIDE_TIME = 200;
	private static final int IME_SHOW_TIME = 200;
	private static final int SHOW_IME = 1;
	private static final int HIDE_IME = 0;

	
	private View mEmoBox;
	private TalkLine mTalk;
	private ChatBox mChat;
	private ChatScr.MsgList msgListView = null;
	private Handler mHandler = new Handler(this);
	private ServerService mServerService;	

	public ChatEditText(Context context) {
		super(context);
	}
	public ChatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setHost(ChatBox chat, ServerService service, View emoBox, ChatScr.MsgList msgListView) {
		mChat = chat;
		mTalk = mChat.mTalk;
		mEmoBox = emoBox;
		this.msgListView = msgListView;
		mServerService = service;
		
		setOnTouchListener(new OnTouchListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
			 */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The press length runs from the down event to this event; only taps under one
				// second schedule the soft input handling.
				long timePressed = event.getEventTime() - event.getDownTime();
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (timePressed < 1000) {
						// The message is delayed 200 ms, which gives the IME time to appear before
						// the emoticon box is hidden and the list is told.
						mHandler.sendEmptyMessageDelayed(SHOW_IME, IME_SHOW_TIME);
					}
					break;
				default:
					break;
				}
				// Returning false lets EditText handle the touch as usual, so focus and the cursor
				// still work.
				return false;
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		switch (msg.what) {
		case HIDE_IME:
			if (msgListView != null) msgListView.notifyScrollView(false);
			// When the keyboard goes away the peer is told the user stopped composing, and only if
			// a talk and a service are both set.
			if (mTalk != null) if (mServerService != null) mServerService.setChatStateComposing(false, mTalk.groupChat(), mTalk.target, mTalk.thread);
			// Returning false for the IME messages and true for the rest is what the handler
			// callback passes back.
			ret = false;
			break;
		case SHOW_IME:
			if (mEmoBox != null) mEmoBox.setVisibility(View.GONE);
			if (msgListView != null) msgListView.notifyScrollView(false);
			ret = false;
			break;
		default:
			// only the latest pending text change refreshes the smileys
			if (msg.what == runningNo) {
				// Resetting to 10 keeps the numbers above SHOW_IME and HIDE_IME, so a text-change
				// message never lands on the IME cases.
				runningNo = 10;
				UIUtils.setSmiledText(getContext(), this, null);
			}
			break;
		}
		
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.TextView#onKeyPreIme(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean ret = super.onKeyPreIme(keyCode, event);
		// Every pre-IME key, not only back, schedules the hide handling; the super result is
		// returned unchanged.
		mHandler.sendEmptyMessageDelayed(HIDE_IME, IME_HIDE_TIME);
		return ret;
	}

	/**
	 * Utility method to call to close the IME.
	 */
	public void hideSoftInput() {
		UIUtils.hideSoftInput(getContext(), getWindowToken());
		if (mEmoBox != null) mEmoBox.setVisibility(View.GONE);
		// Composing state is cleared only when askReveal allows it; onTextChanged clears it on
		// empty text without asking.
		if (mTalk != null && mServerService != null && askReveal()) mServerService.setChatStateComposing(false, mTalk.groupChat(), mTalk.target, mTalk.thread);
	}
	
	/**
	 * After enable icons, we should disable it to avoid unnecessary computation so that to
	 * mainly consider about the user input
	 * 
	 * @param un 
	 * 		true: update, false: don't update 
	 */
	private boolean updateIcons = true;
	public void setUpdateIcons(boolean un) {
		updateIcons = un;
	}
	
	private int runningNo = 10;
	/**
	 * Each call adds another watcher, so calling it twice sends every notice twice.
	 */
	public void enableIcons() {
		addTextChangedListener(new TextWatcher() {
			
			/* (non-Javadoc)
			 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
			 */
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					if (mTalk != null && mServerService != null && askReveal()) mServerService.setChatStateComposing(true, mTalk.groupChat(), mTalk.target, mTalk.thread);
				} else if (mTalk != null && mServerService != null) mServerService.setChatStateComposing(false, mTalk.groupChat(), mTalk.target, mTalk.thread);
			}
			
			/* (non-Javadoc)
			 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
			 */
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			/* (non-Javadoc)
			 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
			 */
			@Override
			public void afterTextChanged(Editable s) {
				// The smiley refresh is debounced by 300 ms; typing quickly replaces runningNo, so
				// only the last pause redraws.
				if (updateIcons) mHandler.sendEmptyMessageDelayed(++runningNo, 300);
			}
		});
	}
	
	@Override
	public void clearFocus() {
		super.clearFocus();
	}
	
	/**
	 * Needs setHost to have run first: mTalk must not be null, and a threaded talk reads
	 * mChat.mSecuredChat.
	 */
	public boolean askReveal() {
		if (mTalk.thread != null) {
			return mChat.mSecuredChat.getClearText();
		} else return true;
	}
}
