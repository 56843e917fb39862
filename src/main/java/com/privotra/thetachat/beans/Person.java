/*
 * Represents a contact-list entry that can be searched and whose presence can be checked.
 * Availability lives in mTargetAvail, which stays NONE until setOnline is first called. Counter
 * holds comma-separated lists of numbers and user ids; these lists are read by finalName,
 * containsUser and checkOnline.
 */
package com.privotra.thetachat.beans;

import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.thetachat.widget.ISearchableObj;

public class Person implements ISearchableObj {
	public static final int ONLINE = 1;
	public static final int OFFLINE = 2;
	public static final int NONE = 0;

	public String userId;
	public int sysId;
	public String name;
	public boolean isAdmin;
	public int id;

	public boolean online = false;
	private boolean onlineComputer, onlineWeb, onlinePhone;
	public static class Counter {
		public String numberList;
		public String priorityUserIdList;
		public String userIdList;
		public String thirdName;
		public String secondName;
		public int phoneCount;
		public int ccpingCount;
		public String userList;
	}

	public Counter counter;
	private int mTargetAvail;

	/**
	 * Going offline also clears the per-device flags; the public online field is not changed here.
	 */
	public void setOnline(boolean online) {
		if (online) {
			mTargetAvail = ONLINE;
		} else {
			mTargetAvail = OFFLINE;
			onlineWeb = false;
			onlineComputer = false;
			onlinePhone = false;
		}
	}

	public boolean isOnline() {
		return mTargetAvail == ONLINE;
	}
	
	public boolean statusNotReady() {
		return mTargetAvail == NONE;
	}
	
	public boolean isCCPing() {
		return counter != null && counter.ccpingCount > 0;
	}

	/**
	 * Fills in name the first time it is called and keeps it. The order is secondName, then
	 * thirdName, then the first entry of numberList; for example, "111,222" gives "111". Without a
	 * counter, the name becomes "Unknown!!".
	 */
	public String finalName() {
		if (StrUtils.isNotEmpty(name)) {
			return name;
		}

		if (counter != null) {
			if (counter.secondName != null) {
				this.name = counter.secondName;
				return name;
			}
			if (counter.thirdName != null) {
				this.name = counter.thirdName;
				return name;
			}

			this.name = counter.numberList.split(",")[0];
			return name;
		}

		this.name = "Unknown!!";

		return name;
	}

	/**
	 * Has an effect only when no counter exists yet; ccpingCount becomes 1 when the username is
	 * non-empty and 0 otherwise.
	 */
	public void setSingleContact(Contact contact) {
		if (counter == null) {
			counter = new Counter();
			counter.ccpingCount = StrUtils.isEmpty(contact.getUsername()) ? 0 : 1;
			counter.phoneCount = 1;
			counter.numberList = contact.getPhoneNo();
			counter.userList = contact.getUsername();
		}
	}

	@Override
	public String getSearchableData() {
		String s = "";
		s = name != null ? name + " " : " ";
		s += counter != null ? counter.numberList + " " + counter.userIdList : " ";
		return s;
	}

	public boolean containsUser(String userId) {
		if (counter != null && !StrUtils.isEmpty(counter.userList)) {
			String[] userIds = counter.userList.split(",");
			for (String userId2 : userIds) {
				if (userId2.equals(userId)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Pairs each user id with the phone number at the same index, so numberList must have at least
	 * as many entries as userList. It returns true at the first full address the service reports
	 * as online, and empty ids are skipped.
	 */
	public boolean checkOnline(ServerService svc) {
		if (counter != null && !StrUtils.isEmpty(counter.userList) && svc != null) {
			String[] userIds = counter.userList.split(",");
			String[] phoneNos = counter.numberList.split(",");
			int i = 0;
			for (String userId : userIds) {
				String phoneNo = phoneNos[i];
				String full = userId + Mode.JID_TAG + "/" + phoneNo;
				i++;
				if (StrUtils.isNotEmpty(userId)) {
					if (svc.checkOnline(full)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
}
