package com.privotra.thetachat.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

/**
 * Puts one page fragment per tab into the ViewPager and keeps the tab bar and the pager in step:
 * a tab change moves the pager, a swipe selects the tab. Every tab change is then passed on to
 * the activity when it listens for tab changes. All pages are kept alive.
 */
public class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,
        ViewPager.OnPageChangeListener {

    private final Context mContext;
    private final TabHost mTabHost;
    private final ViewPager mViewPager;
    private final TabHost.OnTabChangeListener mListener;
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

    private static final class TabInfo {
        final Class<?> clss;
        final Bundle args;
        Fragment fragment;

        TabInfo(Class<?> clss, Bundle args) {
            this.clss = clss;
            this.args = args;
        }
    }

    /** The pages are the content; the tab host itself shows an empty view. */
    private static class EmptyContent implements TabHost.TabContentFactory {
        private final Context mContext;

        EmptyContent(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        mTabHost = tabHost;
        mViewPager = pager;
        // Tab changes are forwarded only when the activity itself implements the listener.
        mListener = activity instanceof TabHost.OnTabChangeListener
                ? (TabHost.OnTabChangeListener) activity : null;
        mTabHost.setOnTabChangedListener(this);
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // The pages are the content, so the tab host only gets an empty view.
        tabSpec.setContent(new EmptyContent(mContext));
        mTabs.add(new TabInfo(clss, args));
        // Keeps every other page alive, e.g. 4 tabs give a limit of 3. The limit never drops below
        // 1, the smallest value the pager accepts.
        mViewPager.setOffscreenPageLimit(Math.max(1, mTabs.size() - 1));
        // The pager must know the new page count first, because the tab host may report a tab
        // change as soon as the tab is added, and onTabChanged then moves the pager.
        notifyDataSetChanged();
        mTabHost.addTab(tabSpec);
    }

    /** The page fragment at position, or null while it is not made yet. */
    public Fragment getFragment(int position) {
        return mTabs.get(position).fragment;
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        // FragmentPagerAdapter calls this only when the fragment manager has no fragment for the
        // position yet.
        return Fragment.instantiate(mContext, info.clss.getName(), info.args);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment is recorded here, not in getItem, because a fragment restored by the
        // fragment manager comes back without getItem being called.
        Object item = super.instantiateItem(container, position);
        mTabs.get(position).fragment = (Fragment) item;
        return item;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Pages are picked by tab index rather than tabId. Tab and page positions match because
        // addTab appends both together.
        mViewPager.setCurrentItem(mTabHost.getCurrentTab());
        if (mListener != null) {
            mListener.onTabChanged(tabId);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab must not move focus from the page to the tab bar.
        TabWidget widget = mTabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // This also fires onTabChanged, which asks the pager for the page it is already on.
        mTabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
