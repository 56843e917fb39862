/*
 * Fragment that shows a notification bar layout and counts incoming messages per sender in a map.
 * The map is created in onCreateView, so counts restart each time the view is built, and
 * setIncommingMess can only run after that.
 */
package com.privotra.thetachat.scr.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privotra.thetachat.scr.R;

import java.util.HashMap;
import java.util.Map;

public class NotificationBar extends Fragment {
	ViewGroup mLayout;
	Map<String,Integer> mRecipiants;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = (ViewGroup) inflater.inflate(R.layout.notification_bar_layout,
				container, false);
		mRecipiants = new HashMap<String,Integer>();
		return mLayout;
	}
	
	/**
	 * Counts one more incoming message from the given sender.
	 * @param from sender of the incoming message
	 * */
	public void setIncommingMess(String from){
		
		// A sender's first message stores 1, and each later one raises the stored count by one, so
		// a third message turns 2 into 3.
		if(mRecipiants.containsKey(from)){
			int count = mRecipiants.get(from);
			mRecipiants.put(from, ++count);
		}else{
			mRecipiants.put(from,1);
		}
	}

}
