/*
 * Holds one conversation line, single or group, with a summary of its last message, its encryption
 * option and the peer's online state. Presence updates go through setOnline, which sets a
 * three-state availability value that isOnline and statusNotReady read, plus per-device flags
 * taken from the presence properties. singleTalk builds a single-chat line, and getSearchableData
 * supplies the text the search widget matches against.
 */
package com.privotra.thetachat.beans;

import com.privotra.thetachat.widget.ISearchableObj;

import org.jivesoftware.smack.packet.Presence;

@SuppressWarnings("serial")
public class TalkLine implements ISearchableObj {
	public static final int TYPE_SINGLE = 0;
	public static final int TYPE_GROUP = 1;
	
	public static final int STATUS_ENABLED = 0; 
	public static final int STATUS_DISABLED = 1; 
	
	public static final int OPT_NORMAL = 0;
	public static final int OPT_ENCRYPT = 1;
	

	public static final int USER_NORMAL = 0;
	public static final int USER_GUEST = 1;
	public static final int USER_GROUP = 2;
	
	public int id;
	public int type;
	public String target;
	public String thread;
	public int count;
	public int status; 
	public String name;
	public String displayName;
	public boolean isAdmin;
	public String lastMsgId;
	public String lastMsg;
	public String lastJid;
	public int lastType;
	public long  firstTime;
	public long  lastTime;
	public int type_thread;
	public int option;
	public int typeExpiry;
	
	public int userType;
	public SecuredTalk securedTalk;

	private int mTargetAvail;
	public Contact contact;
	private boolean onlineWeb;
	private boolean onlineComputer;
	private boolean onlinePhone;

	/**
	 * The presence is read only when avail is true. Each device flag is true only when its
	 * property holds Boolean.TRUE, so a missing or non-boolean property leaves the flag false. An
	 * offline update clears all three flags.
	 */
	public void setOnline(boolean avail, Presence presence) {
		if( avail ) {
			mTargetAvail = Values.Yes;
			onlineWeb = Boolean.TRUE.equals(presence.getProperty("dvWeb"));
			onlineComputer = Boolean.TRUE.equals(presence.getProperty("dvCom"));
			onlinePhone = Boolean.TRUE.equals(presence.getProperty("dvPhone"));
		}else {
			// 2 = known to be offline (0 means status not yet received)
			mTargetAvail = 2; 
			onlineWeb = false;
			onlineComputer = false;
			onlinePhone = false;
		}
	}
	
	public boolean isOnline() {
		return mTargetAvail == Values.Yes; 
	}
	
	public boolean isOnlineWeb() {
		return onlineWeb;
	}
	
	public boolean isOnlineComputer() {
		return onlineComputer;
	}
	
	public boolean isOnlinePhone() {
		return onlinePhone;
	}
	
	/**
	 * This is true only until the first setOnline call, because the field starts at 0 and
	 * setOnline writes only Values.Yes (1) or 2.
	 */
	public boolean statusNotReady() {
		return mTargetAvail == Values.No; 
	}

	/**
	 * Starts with the display name, or a single space when it is null. For single chats it then
	 * appends name and the contact's user id, so a group chat is matched on its display name
	 * alone.
	 */
	public String getSearchableData() {
		return (displayName != null ? displayName : " ") + 
				(type == TYPE_SINGLE? (name + (contact != null ? contact.getUserId() : ""))  : "");
	}
	
	/**
	 * Both target and lastJid are set to the peer address. The line's type is fixed to single, and
	 * securedOption becomes the option that isEncrypted checks.
	 */
	public static TalkLine singleTalk(String target, String thread, String token, int securedOption) {
		TalkLine talkLine = new TalkLine();
		talkLine.lastJid = target;
		talkLine.type = TalkLine.TYPE_SINGLE;
		talkLine.option = securedOption;
		talkLine.target = target;
		talkLine.thread = thread;
		return talkLine;
	}

	public boolean groupChat() {
		return type == TalkLine.TYPE_GROUP;
	}

	public boolean singleChat() {
		return type == TalkLine.TYPE_SINGLE;
	}
	

	public boolean isEncrypted() {
		return option == OPT_ENCRYPT;
	}
}
