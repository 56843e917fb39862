package com.privotra.thetachat.widget;

import android.view.View;

import com.privotra.thetachat.service.ServerService;

import java.util.Observable;

/**
 * Callbacks a tab container gives its fragments: tab bar visibility, swiping, tab switching and
 * access to the service.
 */
public interface ITabHost {
	/**
	 * Force hide tab bar
	 */
	public void forceHideTabBar();

	/**
	 * Turn on/off the tab bar
	 *
	 * @param isShown
	 *            turn on (true) or not (false)
	 */
	public void triggerTabBar(boolean isShown);

	/**
	 * Turn on/off the tab bar
	 *
	 * @param isShown
	 *            turn on (true) or not (false)
	 * @param removableIndicator
	 *            indicator view
	 */
	public void triggerTabBarWithGap(boolean isShown, View removableIndicator);

	/**
	 * Stop swipe
	 *
	 * @param shouldStop
	 *            do (true) or not (false)
	 */
	public void stopSwiping(boolean shouldStop);

	/**
	 * disable swipe
	 *
	 * @param flag
	 *            disable (true) or not (false)
	 */
	public void disableSwiping(boolean flag);

	/**
	 * Set current fragment object
	 */
	public void setCurrentFragment(TabFragment fragment);

	/**
	 * This is for notifying to Fragment that user is changing the Tab
	 *
	 * @return {@link Observable}
	 */
	public Observable getObservable();

	public int getTabViewId(String tabName);

	public void changeTab(String tabName);

	public String getCurrentTabTag();

	public ServerService getService();

	public void hideSoftInput(boolean hide);
}
