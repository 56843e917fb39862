/*
 * Base class for screens hosted in the tabs of an activity that implements ITabHost. Each fragment
 * records the tag of the screen it came from, the tab it belongs to, and whether the tab bar stays
 * hidden while it shows. launch adds the next screen into its tab's container and detaches or
 * removes the current one. onBack reverses this by reattaching the fragment found under the
 * previous tag. Both tell the host which fragment is current and which tab to show, and may finish
 * the activity when the target tab's container holds nothing.
 */
package com.privotra.thetachat.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;

import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.fragment.ChatListScr;
import com.privotra.thetachat.scr.fragment.ChatScr;
import com.privotra.thetachat.scr.fragment.ContactsScr;
import com.privotra.thetachat.scr.fragment.InfoScr;

public abstract class TabFragment extends Fragment {
	/**
	 * Tag of the screen to return to; onBack looks it up in the fragment manager, and isPrevTag
	 * matches it by substring.
	 */
	protected String mPrevTag = null;
	protected String mTabTag = null;
	protected boolean mHideTab = true;
	/**
	 * Set by openMenuOpts so that the next onPrepareOptionsMenu rebuilds the menu through
	 * updateMenuOptions, then cleared once used.
	 */
	protected boolean openMenuOpts;
	
	protected TabFragment(String prevTag) {
		this(prevTag, false);
	}
	
	protected TabFragment(String prevTag, String tabTag) {
		this(prevTag, tabTag, false);
	}
	
	protected TabFragment(String prevTag, boolean hideTab) {
		this.mPrevTag = prevTag;
		this.mHideTab = hideTab;
	}
	
	protected TabFragment(String prevTag, String tabTag, boolean hideTab) {
		this.mPrevTag = prevTag;
		this.mTabTag = tabTag;
		this.mHideTab = hideTab;
	}
	
	protected void openMenuOpts() {
		this.openMenuOpts = true;
		getActivity().openOptionsMenu();
	}
	
	protected void closeMenuOpts() {
		this.openMenuOpts = false;
		getActivity().closeOptionsMenu();
	}
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		// Only a menu opened through openMenuOpts is cleared and refilled; other prepares leave
		// the menu untouched, and resetting the flag limits the rebuild to once per openMenuOpts
		// call.
		if (openMenuOpts) {
			menu.clear();
			updateMenuOptions(menu);
			openMenuOpts = false;
		}
        super.onPrepareOptionsMenu(menu);
    }
	
	public boolean isHideTab() {
		return mHideTab;
	}
	
	protected void updateMenuOptions(Menu menu) {
	}
	
	protected String getPrevTag() {
		return mPrevTag;
	}
	
	public void onSwipingIn() {
		if (mHideTab)
			((ITabHost)getActivity()).forceHideTabBar();
	}
	
	public void onSwipingOut() {
	}
	
	protected void hideTaskbar(TabFragment dest) {
		ITabHost tabHost = ((ITabHost)getActivity());
		// Soft input follows the destination's hide setting, not this fragment's.
		tabHost.hideSoftInput(dest.mHideTab);
	}
	
	protected boolean isPrevTag(String tag) {
		// Substring match: a previous tag of "5ChatScr" matches "ChatScr".
		return mPrevTag != null && mPrevTag.contains(tag);
	}
	
	public Fragment getPrev() {
		FragmentManager manager = getFragmentManager();
		Fragment pev = manager.findFragmentByTag(mPrevTag);
		return pev;
	}
	
	/**
	 * next must carry a tab tag, since nextTab.equals is called on it.
	 */
	public void launch(TabFragment next) {
		ITabHost tabHost = ((ITabHost)getActivity());
		String curTab = tabHost.getCurrentTabTag();
		String nextTab = next.mTabTag;
		int tabViewId = tabHost.getTabViewId(nextTab);
		// Tags combine the container id and the class name, so that this fragment's own tag can be
		// compared against the fixed chat-list and contacts tags below. For example, a container
		// id of 5 and a ChatScr give "5ChatScr".
		String tag = String.valueOf(tabViewId) + next.getClass().getSimpleName();
		
		if (nextTab.equals(curTab)) {
			FragmentTransaction trans = MGR().beginTransaction();
			// Launching the screen class that is already showing removes this instance, so the new
			// one replaces it.
			if (this.getTag().equals(tag)) {
				trans.remove(this);
			} else if (this.getTag().equals(String.valueOf(R.id.tab_chats_container) + ChatListScr.TAG)) {
				// From the chat list with a chat screen active, whatever sits in the container is
				// detached and committed first. The new screen is then added in a second
				// transaction with an open transition, and the tab is reselected.
				if (ChatScr.active) {
					Fragment oldOne = MGR().findFragmentById(tabViewId);
					trans.detach(oldOne);
					
					trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
					trans.commit();
					
					// a committed transaction cannot take further operations
					trans = MGR().beginTransaction();
					trans.add(tabViewId, next, tag);
					trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					trans.commit();
					tabHost.setCurrentFragment(next);
					tabHost.changeTab(nextTab);
					return;
				}
			} else if (this.getTag().equals(String.valueOf(R.id.tab_contacts_container) + ContactsScr.TAG)) {
				// The contacts list is detached only while an info screen is active; otherwise it
				// stays attached beneath the new screen.
				if (InfoScr.active) {
					trans.detach(this);
				}
			} else {
				trans.detach(this);
			}
		
			trans.add(tabViewId, next, tag);
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			trans.commit();
			tabHost.setCurrentFragment(next);
		} else {
			FragmentTransaction trans = MGR().beginTransaction();
			Fragment oldOne = null;
			oldOne = MGR().findFragmentById(tabViewId);
			
			if (oldOne != null) {
				Log.i("need switch tab...", oldOne.getTag());
				trans.detach(oldOne);
				trans.add(tabViewId, next, tag);
				trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				
				trans.commit();
				tabHost.setCurrentFragment(next);
				tabHost.changeTab(nextTab);
			} else {
				getActivity().finish();
			}
		}
	}
	
	private FragmentManager MGR() {
		return getFragmentManager();
	}
	
	/**
	 * Same tab: this screen is removed and prev is reattached. Other tab: whatever occupies prev's
	 * container is removed unless it is prev itself, then the host switches to prev's tab. With no
	 * previous tag or an empty container, the activity finishes.
	 */
	public void onBack() {
		if (mPrevTag != null) {
			TabFragment prev = (TabFragment) MGR().findFragmentByTag(mPrevTag);
			ITabHost tabHost = ((ITabHost)getActivity());
			String curTab = tabHost.getCurrentTabTag();
			String prevTab = prev.mTabTag;
			int tabViewId = tabHost.getTabViewId(prevTab);
			
			if (prevTab.equals(curTab)) {
				FragmentTransaction trans = MGR().beginTransaction();
				trans.remove(this);
				trans.attach(prev);
				trans.commit();
				tabHost.setCurrentFragment(prev);
				return;
			} else {
				Fragment oldOne = MGR().findFragmentById(tabViewId);
				if (oldOne != null) {
					Log.i("back::: ...", oldOne.getTag());
					FragmentTransaction trans = null;
					if (oldOne != prev) {
						trans = MGR().beginTransaction();
						trans.remove(oldOne);
						trans.attach(prev);
						trans.commit();
					}
					tabHost.setCurrentFragment(prev);
					tabHost.changeTab(prevTab);
					return;
				}
			}
		}
		
		// exit app
		getActivity().finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Applied on every resume as well as on swiping in, so a screen that hides the bar does so
		// whenever it becomes visible.
		if (mHideTab)
			((ITabHost)getActivity()).forceHideTabBar();
	}
	
}
