/*
 * An EditText that drives its ITabHost's tab bar as the soft keyboard opens or closes, calling
 * triggerTabBarWithGap with false on opening and true on closing, always passing the gap view.
 * setHost must be called first: it stores the host and gap and makes a tap shorter than a second
 * send false. Keys seen before the IME post a delayed HIDE_IME message that handleMessage turns
 * into a true call. hideSoftInput and showSoftInput make the same calls directly alongside closing
 * or opening the keyboard.
 */
package com.privotra.thetachat.scr.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.widget.ITabHost;

/**
 * Ime status:
 * IME ignore hardware keyboard
 * 1. hide soft input: InputMethodManager.hideSoftInput() or on back key pressed for current context editting
 * 2. show soft input: shows when editing
 * 3. dismiss dialog: hideSoftInput() or onKeyPreIme()
 * 
 */
public class TabbedEditText extends EditText implements Handler.Callback {
	public static final String TAG = TabbedEditText.class.getSimpleName();
	
	private static final int IME_HIDE_TIME = 200;
	private static final int IME_SHOW_TIME = 200;
	private static final int SHOW_IME = 1;
	private static final int HIDE_IME = 0;
	
	private ITabHost mTabHost;
	private View mGap = null;
	/**
	 * Handler bound to the creating thread's looper; its messages come back to handleMessage
	 * below.
	 */
	private Handler mHandler = new Handler(this);

	public TabbedEditText(Context context) {
		super(context);
	}
	public TabbedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public TabbedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setHost(ITabHost mTabHost, View mGap) {
		this.mTabHost = mTabHost;
		this.mGap = mGap;
		setOnTouchListener(new OnTouchListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
			 */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				long timePressed = event.getEventTime() - event.getDownTime();
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// Only taps shorter than one second from the down event change the tab bar;
					// longer presses leave it as it is.
					if (timePressed < 1000) {
						Log.e(TAG + " / Action Up ", "time press: " + timePressed + " / DateUtils.SEC: " + DateUtils.SECOND_IN_MILLIS);
						TabbedEditText.this.mTabHost.triggerTabBarWithGap(false, TabbedEditText.this.mGap);
					}
					break;
				default:
					break;
				}
				// Returning false lets EditText still handle the touch itself.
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
			mTabHost.triggerTabBarWithGap(true, mGap);
			// Returning false tells the Handler the message was not fully handled, so it then also
			// calls its own handleMessage.
			ret = false;
			break;
		case SHOW_IME:
			mTabHost.triggerTabBarWithGap(false, mGap);
			ret = false;
			break;
		default:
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
		// No message is posted when setHost got no gap view; otherwise handleMessage runs 200 ms
		// later with HIDE_IME.
		if (mGap != null) mHandler.sendEmptyMessageDelayed(HIDE_IME, IME_HIDE_TIME);
		
		return ret;
	}

	/**
	 * Utility method to call to close the IME.
	 */
	public void hideSoftInput() {
		UIUtils.hideSoftInput(getContext(), getWindowToken());
		mTabHost.triggerTabBarWithGap(true, mGap);
	}
	
	/**
	 * Utility method to call to open the IME.
	 */
	public void showSoftInput() {
		mTabHost.triggerTabBarWithGap(false, mGap);
		UIUtils.showSoftInput(getContext(), getWindowToken());
	}
	
	@Override
	public void clearFocus() {
		super.clearFocus();
	}
}
