/*
 * Base screen for a conversation. It holds public references to the secured-chat state, the server
 * service and the talk line, and passes change and scroll notices to a message list builder when
 * one is set.
 */
package com.privotra.thetachat.scr.fragment;

import android.util.Log;

import com.privotra.thetachat.beans.MsgInfo;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.mgr.SecuredChat;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.widget.AbstractListBuilder;
import com.privotra.thetachat.widget.TabFragment;

public class ChatBox extends TabFragment {
	public SecuredChat mSecuredChat;
	public ServerService mService;
	public TalkLine mTalk;

	protected AbstractListBuilder<MsgInfo> msgListBuilder;

	protected ChatBox(String prevTag) {
		super(prevTag, true);
	}

	/**
	 * Does nothing until a subclass has assigned msgListBuilder.
	 */
	public void notifyChanged() {
		if (msgListBuilder != null)
			msgListBuilder.notifyDataChange();
	}

	public void notifyScrollView(boolean isWaitingMore) {
		if (msgListBuilder != null)
			msgListBuilder.notifyScrollView(isWaitingMore);
	}

	public void addLine(MsgInfo msg) {

	}

	public void setSecure(SecuredChat secret) {
		// Logs the previous value before it is replaced.
		Log.i("ChatBox", "mSecuredChat " + mSecuredChat);
		mSecuredChat = secret;
	}

}
