/*
 * Models an address-book contact merged with its chat account, and implements ISearchableObj so
 * lists can filter it by text. The display name falls back from name to nickname to user id, and
 * last to the phone number. Address-book ids are kept as ints but exposed as strings for code that
 * works with text ids. A contact counts as in the address book only when sysId is positive, and as
 * orphan when personId is zero.
 */
package com.privotra.thetachat.beans;

import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.widget.ISearchableObj;

public class Contact implements ISearchableObj {

	public int id;
	private String name;
	private String phoneNo;
	private boolean isCCPing;
	private String username;
	public int personId;
	private String userId;
	private int priorityUserId = 0;
	public int sysId; // contact_id in addressbook
	private int talkId;
	public int sysPid; // person_id in addressbook
	public int userType;

	public String nickName;

    public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getPriorityUserId() {
		return priorityUserId;
	}

	public void setPriorityUserId(int priorityUserId) {
		this.priorityUserId = priorityUserId;
	}

	/**
	 * Checks each candidate in order and returns the first that is not empty. For example, with
	 * name and nickName empty and userId "bob" it returns "bob"; with all three empty and phoneNo
	 * "4912" it returns "+4912".
	 */
	public String getShortName() {
		if (StrUtils.isNotEmpty(name))
			return name;
		else if (StrUtils.isNotEmpty(nickName))
			return nickName;
		else if (StrUtils.isNotEmpty(userId))
				return userId;
		else
			return "+" + phoneNo;

	}

	/**
	 * The same fallback order as getShortName, except it gives null instead of the phone number,
	 * so callers can tell that no name is known.
	 */
	public String getShortNameOrNull() {
		if (StrUtils.isNotEmpty(name))
			return name;
		else if (StrUtils.isNotEmpty(nickName))
			return nickName;
		else if (StrUtils.isNotEmpty(userId))
				return userId;
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isCCPing() {
		return isCCPing;
	}

	public void setCCPing(boolean isCCPing) {
		this.isCCPing = isCCPing;
	}

	/**
	 * A sysId of 0 or less, including the default 0, means the contact has no address-book entry.
	 */
	public boolean isInAddressBook() {
		return this.sysId > 0;
	}
	
	public String getSysId() {
		return String.valueOf(this.sysId);
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text; sysId is
	 * left unchanged when that happens.
	 */
	public void setSysId(String sysId) {
		this.sysId = Integer.parseInt(sysId);
	}
	
	public String getSysPid() {
		return String.valueOf(this.sysPid);
	}
	
	public void setSysPid(String sysPid) {
		this.sysPid = Integer.parseInt(sysPid);
	}

	/**
	 * Builds username, then Mode.JID_TAG, then "/" and the phone number as the last part; both
	 * fields are joined as they are, with no check for null.
	 */
	public String getJid() {
		return username + Mode.JID_TAG + "/" + phoneNo;
	}

	public boolean isAdmin() {
		if (this.username != null && this.username.equals("admin"))
			return true;
		else
			return false;
	}

	public boolean isOrphan() {
		return this.personId == 0;
	}

	public int getTalkId() {
		return talkId;
	}

	public void setTalkId(int talkId) {
		this.talkId = talkId;
	}

	@Override
	public String getSearchableData() {
		// Name, or a single space when it is null, is followed directly by phoneNo with no
		// separator, and userId is added after a space only when set. For example, "Ann", "123"
		// and no userId give "Ann123".
		return ((name != null) ? name : " ") + phoneNo
				+ ((userId != null) ? " " + userId : "");
	}

	@Override
	public String toString() {
		StringBuilder txt = new StringBuilder(30);
		txt.append("(").append(this.id).append(", ");
		txt.append(this.name).append(", ");
		txt.append(this.phoneNo).append(", ");
		txt.append(this.isCCPing).append(", ");
		txt.append(this.username).append(", ");
		txt.append(this.personId).append(", ");
		txt.append(this.userId).append(", ");
		txt.append(this.priorityUserId).append(")");

		return txt.toString();
	}
	public static final class Opts {
		public static final int ALL = 0;
		public static final int CCPING_ONLY = 1;
	}
}
