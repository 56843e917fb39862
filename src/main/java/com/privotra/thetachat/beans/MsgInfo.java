/*
 * Holds one row of the chat screen: its text, time, direction, delivery state, expiry data and an
 * optional attachment. The type field picks the kind of row: -1 is a time break, 12 a typing
 * indicator, 13 a cleared marker and 14 an expired message. The static factories preset id -1, an
 * empty pid, a direction and a state. Attachment details are parsed from the JSON in extra only
 * when asked for, then cached.
 */
package com.privotra.thetachat.beans;

import com.privotra.thetachat.util.DateUtils;
import com.privotra.thetachat.util.JsonUtils;

public class MsgInfo {
	public static final int RIGHT_LINE = 1;
	public static final int LEFT_LINE = 2;
	public static final int FILE_I_LINE = 3;
	public static final int FILE_O_LINE = 4;
	public static final int VIEW_I_LINE = 5;
	public static final int VIEW_O_LINE = 6;

	public static final int LEFT_VOICE = 7;
	public static final int RIGHT_VOICE = 8;
	public static final int LEFT_PHOTO = 9;
	public static final int RIGHT_PHOTO = 10;
	public static final int BREAK_LINE = 0;
	public static final int LEFT_OTHER = 12;
	public static final int RIGHT_OTHER = 13;
	
	public static final int TYPING_LINE = 11;
	public boolean isExpiring;
	public long id;
	public String pid;
	public String msgBody;
	/**
	 * Defaults to the creation time; the full constructor and when() overwrite it.
	 */
	public long time = DateUtils.nowTime();
	public boolean sendOut = false;
	public int msgState;
	public int state;
	public int type = BREAK_LINE;
	public Object extraObj;
	public int typeTemp = BREAK_LINE;
	public boolean selected;
	public String extraTemp;
	public String textTemp;
	public boolean voicePlaying;
	public int fileType = -1;
	private String IV;
	private String HMAC;
	private int ver = 0;
	public String shortName;
	public boolean showTyping;
	public double progress;
	public boolean checked;
	public boolean carbon;
	public int iconDevice;
	public int option;
	public boolean fileRemoved;
	public int viewType;
	public String pathLocal;
	private String thread;
	
	public void setType(int type){
		this.type = type; 
	}
	
	public String getThread() {
		return this.thread;
	}

	public boolean isSendOut() {
		return sendOut;
	}

	public void setSendOut(boolean sendOut) {
		this.sendOut = sendOut;
	}
	public String timeWaitExpiry;
	public String typeExpiry;
	public long timeExpiry;
	public long timeDeliver;
	public long timeRead;
	public int countTime;
	public String bareJid, contactNo;
	
	public MsgInfo()
	{
		
	}

	public MsgInfo(long id, String pid, String msg, long time, boolean isRight, int state) {
		this.id = id;
		this.pid = pid;
		this.msgBody = msg;
		this.time = time;
		this.sendOut = isRight;
		this.msgState = state;
	}
	
	/**
	 * Builds a typing-indicator row: type 12 is what isTypingLine tests.
	 */
	public MsgInfo(String jid, boolean showTyping, boolean inGroup) {
		this.shortName = jid;
		this.type = 12;
		this.showTyping = showTyping;
		this.inGroup = inGroup;
	}
	
	private AttachInfo attach;
	public String extra;
	public boolean inGroup;

	/**
	 * Parses extra once and caches the result; pass force=true after extra changes, or the old
	 * cached value is returned. When extra is null, whatever is cached, possibly null, is returned
	 * unchanged.
	 */
	public AttachInfo getAttach(boolean force) {
		if (extra == null) {
			return attach;
		}
		if (attach == null || force) {
			attach = JsonUtils.parseAttach(extra);
		}
		return attach;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean isSelected) {
		this.selected = isSelected;
	}

	public boolean isTimeBreak() {
		return this.type == -1;
	}
	
	public boolean isTypingLine() {
		return this.type == 12;
	}

	public long getId() {
		return id;
	}
	
	public boolean isAlreadyClear() {
		return this.type == 13;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getMsgBody() {
		return msgBody;
	}

	public void setMsgBody(String message) {
		this.msgBody = message;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	/**
	 * Outgoing text row with the given state; type 0 marks it as plain text.
	 */
	public static final MsgInfo msgOut(String message, long time, int state) {
		MsgInfo L = new MsgInfo(-1, "", message, time, true, state);
		L.type = 0;
		return L;
	}

	/**
	 * Incoming text rows get state -1.
	 */
	public static final MsgInfo msgIn(String message, long time) {
		MsgInfo L = new MsgInfo(-1, "", message, time, false, -1);
		L.type = 0;
		return L;
	}
	
	/**
	 * Type stays at its default of 0, and the row starts with state 0.
	 */
	public static final MsgInfo attachOut(String message, long time) {
		MsgInfo L = new MsgInfo(-1, "", message, time, true, 0);
		return L;
	}

	public static final MsgInfo attachIn(String message, long time) {
		MsgInfo L = new MsgInfo(-1, "", message, time, false, 0);
		return L;
	}

	/**
	 * Despite the names, leftOut and leftIn both build incoming rows with empty text; they differ
	 * only in type, 2 versus 1.
	 */
	public static final MsgInfo leftOut(long time, int state) {
		MsgInfo L = new MsgInfo(-1, "", "", time, false, state);
		L.type = 2;
		return L;
	}

	public static final MsgInfo leftIn(long time, int state) {
		MsgInfo L = new MsgInfo(-1, "", "", time, false, state);
		L.type = 1;
		return L;
	}

	public MsgInfo when(long time)
	{
		this.time = time;
		return this;
	}
	
	public MsgInfo withId(long id)
	{
		this.id = id;
		return this;
	}
	
	/**
	 * A row with type -1 serves as a time separator, detected by isTimeBreak.
	 */
	public static final MsgInfo breaker(long time) {
		MsgInfo B = new MsgInfo();
		B.time = time;
		B.type = -1;
		return B;
	}

	/**
	 * Reads state, not msgState: states 2, 3 and 4 count as errors.
	 */
	public boolean isError() {
		return this.state == 3 || this.state == 2 || this.state == 4;
	}
	
	public boolean isMessageExpired() {
		return this.type == 14;
	}
	
	public static class TYPE_MESSAGE {
		public final static String ENCRYPT = "encrypt";
		public final static String SINGLE = "single";
		public final static String GROUP = "group";
	}

	public void setThread(String extraInfo) {
		this.thread = extraInfo;
	}

	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}

	public String getIV() {
		return IV;
	}

	public void setIV(String iV) {
		IV = iV;
	}

	public String getHMAC() {
		return HMAC;
	}

	public void setHMAC(String hMAC) {
		HMAC = hMAC;
	}
}
