package com.privotra.thetachat.scr.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.fragment.MoreScr;

/**
 * Page of the more tab: holds the container R.id.tab_more_container, in which MoreScr is the root
 * screen. TAG must equal the class simple name (see MyTabActivity.getTabViewId).
 */
public class MoreTab extends MyTab {
	public static final String TAG = MoreTab.class.getSimpleName();

	/**
	 * A public no-argument constructor lets the framework re-create the page.
	 */
	public MoreTab() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached here; the pager adds the page view itself.
		return inflater.inflate(R.layout.tab_page_more, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The page view is in the pager by now, so the root screen can go into its container.
		startupWith(R.id.tab_more_container, new MoreScr());
	}
}
