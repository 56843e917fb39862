package com.privotra.thetachat.beans;

/**
 * Someone chatting with the account who is not in its address book.
 */
public class Guest {
	private String number;
	private String username;
	private String userId;

	/**
	 * All three values are stored exactly as given; nothing is checked or normalized here.
	 */
	public Guest(String number, String username, String userId) {
		this.number = number;
		this.username = username;
		this.userId = userId;
	}

	public String getNumber() {
		return number;
	}

	public String getUsername() {
		return username;
	}

	public String getUserId() {
		return userId;
	}
}
