/*
 * Places a TabFragment in a tab's container view, replacing any earlier one added there under the
 * same tag, then tells the hosting activity, which must implement ITabHost, the current fragment
 * and this tab's tag.
 */
package com.privotra.thetachat.scr.tab;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.privotra.thetachat.widget.ITabHost;
import com.privotra.thetachat.widget.TabFragment;

abstract public class MyTab extends Fragment {
	protected void startupWith(int tabViewId, TabFragment fragment) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // Tag is container id plus class name, e.g. 7 and ChatScr give "7ChatScr".
        String tag = new StringBuilder().append(tabViewId)
        		.append(fragment.getClass().getSimpleName()).toString();

        TabFragment existOne = (TabFragment) getActivity()
        		.getSupportFragmentManager()
				.findFragmentByTag(tag);
        
        if (existOne != null) {
            ft.remove(existOne);
        }
        
        ft.add(tabViewId, fragment, tag);
        
        ITabHost tabHost = (ITabHost) getActivity();
        tabHost.setCurrentFragment(fragment);
        tabHost.changeTab(getTag());        
        
        ft.commitAllowingStateLoss();	
	}	

}
