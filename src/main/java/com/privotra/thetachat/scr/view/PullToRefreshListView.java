/*
 * Tracks touches in dispatchTouchEvent before the list handles them, moving through IDLE, PULL,
 * RELEASE and REFRESHING. While the list is at its top, half of the finger's downward travel
 * becomes header padding. Past mThreshold the text asks for release, and lifting then shows a
 * spinner and calls the listener once. Every touch is still passed on to the list. No pull is
 * tracked while REFRESHING, so the owner must call onRefreshComplete before another refresh can
 * start.
 */
package com.privotra.thetachat.scr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privotra.thetachat.scr.R;

/**
 * ListView whose first row is a header shown while the list, scrolled to its top, is pulled
 * down; releasing it far enough calls the OnRefreshListener until onRefreshComplete is called.
 * The header is a list header, so rows are read with getItemAtPosition.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int IDLE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	private static final int TEXT_SHOW_TIME = 1500;

	private OnRefreshListener mOnRefreshListener;
	private boolean mEnabled = true;
	private int mState = IDLE;
	/**
	 * The Y where the tracked pull started, or -1 when no pull is tracked.
	 */
	private float mDownY = -1;
	/**
	 * In pixels: 60 dp of pull, e.g. 120 px at density 2. mPadding is 8 dp, which is 16 px there.
	 */
	private int mThreshold;
	private int mPadding;

	private LinearLayout mHeader;
	private ProgressBar mProgress;
	private TextView mText;

	/**
	 * Posted by the text form of onRefreshComplete. A new pull or another completion removes it
	 * first.
	 */
	private final Runnable mHideHeader = new Runnable() {
		@Override
		public void run() {
			resetHeader();
		}
	};

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		mThreshold = (int) (60 * density);
		mPadding = (int) (8 * density);

		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mText = new TextView(context);
		mText.setPadding(mPadding, 0, 0, 0);
		mHeader.addView(mProgress);
		mHeader.addView(mText);
		// Added as a non-selectable header with null data, so item positions in the list are
		// shifted by one.
		addHeaderView(mHeader, null, false);
		// Starts hidden, with zero padding and both children gone.
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		mEnabled = enabled;
		// Disabling hides the header and sets IDLE, even in the middle of a refresh.
		if (!enabled) {
			resetHeader();
		}
	}

	/** Hides the header after a refresh. */
	public void onRefreshComplete() {
		removeCallbacks(mHideHeader);
		resetHeader();
	}

	/**
	 * Ends a refresh; with showText the header shows the given text for a moment before it hides.
	 */
	public void onRefreshComplete(boolean showText, Integer textResId) {
		if (showText && textResId != null) {
			removeCallbacks(mHideHeader);
			// Set to IDLE at once, so a new pull is tracked while the text is still showing.
			mState = IDLE;
			mProgress.setVisibility(View.GONE);
			mText.setVisibility(View.VISIBLE);
			mText.setText(textResId);
			mHeader.setPadding(0, mPadding, 0, mPadding);
			postDelayed(mHideHeader, TEXT_SHOW_TIME);
		} else {
			onRefreshComplete();
		}
	}

	private void resetHeader() {
		mState = IDLE;
		mProgress.setVisibility(View.GONE);
		mText.setVisibility(View.GONE);
		mHeader.setPadding(0, 0, 0, 0);
	}

	private boolean atTop() {
		// True when the first row is on screen and not scrolled above the top padding. An empty
		// list counts as at the top.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mEnabled && mState != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = atTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A gesture that began further down can still start a pull once the list scrolls
				// back to the top.
				if (mDownY < 0 && atTop()) {
					mDownY = ev.getY();
				}
				if (mDownY >= 0) {
					// Halved so the header moves at half the finger's speed. Example: 300 px of
					// travel at density 2 gives a dy of 150, which is over the 120 px threshold,
					// so the state becomes RELEASE.
					int dy = (int) ((ev.getY() - mDownY) / 2);
					if (dy > 0 && atTop()) {
						removeCallbacks(mHideHeader);
						mState = dy > mThreshold ? RELEASE : PULL;
						mProgress.setVisibility(View.GONE);
						mText.setVisibility(View.VISIBLE);
						mText.setText(mState == RELEASE ? R.string.pull_to_refresh_release
								: R.string.pull_to_refresh_pull);
						// Padding grows with dy but is capped at twice the threshold.
						mHeader.setPadding(0, mPadding + Math.min(dy, mThreshold * 2), 0, mPadding);
					} else if (mState != IDLE) {
						resetHeader();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDownY = -1;
				// Only a release past the threshold starts a refresh. ACTION_CANCEL is treated the
				// same as lifting the finger.
				if (mState == RELEASE) {
					mState = REFRESHING;
					mProgress.setVisibility(View.VISIBLE);
					mText.setText(R.string.loading);
					mHeader.setPadding(0, mPadding, 0, mPadding);
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh();
					}
				} else if (mState == PULL) {
					resetHeader();
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
