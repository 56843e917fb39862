/*
 * Shows the app's version name and version code on a screen in the More tab. It inflates the about
 * layout, reads both values from the package manager for a fixed package name, and writes each one
 * after its label string.
 */
package com.privotra.thetachat.scr.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privotra.thetachat.scr.R;
import com.privotra.thetachat.scr.tab.MoreTab;
import com.privotra.thetachat.widget.TabFragment;

public class AboutScr extends TabFragment {
	public static final String TAG = AboutScr.class.getSimpleName();

	private ViewGroup mLayout;
	int versionCode;
	String versionName;

	public AboutScr() {
		// With no arguments, the previous screen's tag is the More container's integer id joined
		// as text with MoreScr.TAG, and the tab is always the More tab.
		super(R.id.tab_more_container + MoreScr.TAG);
		mTabTag = MoreTab.TAG;
	}

	public AboutScr(String previousScrTag, String tab) {
		super(previousScrTag);
		// A null tab falls back to the More tab.
		mTabTag = tab == null ? MoreTab.TAG : tab;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = (ViewGroup) inflater.inflate(R.layout.about_layout, container, false);
		String packageName = "com.privotra.thetachat.scr";
		// If the package is not found, the trace is printed and the fields keep their defaults, so
		// the labels end in "null" and "0".
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
			versionCode = getActivity().getPackageManager().getPackageInfo(packageName, 0).versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		((TextView) mLayout.findViewById(R.id.version_name)).setText(getString(R.string.version_name) + " "
				+ versionName);
		((TextView) mLayout.findViewById(R.id.version_code)).setText(getString(R.string.version_code) + " "
				+ versionCode);
		return mLayout;
	}
}
