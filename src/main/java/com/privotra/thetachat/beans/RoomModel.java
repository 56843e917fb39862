/*
 * Holds a room's display data; memberList starts as an empty list rather than null.
 */
package com.privotra.thetachat.beans;

import java.util.ArrayList;
import java.util.List;

public class RoomModel {
	public String roomName;
	public Contact roomOwner;
	public int memberCount;
	public long roomTime;
	public List<Contact> memberList;
	
	public RoomModel() {
		memberList = new ArrayList<Contact>();
	}
}
