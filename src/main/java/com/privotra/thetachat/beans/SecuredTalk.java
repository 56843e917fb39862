/*
 * Plain data holder for one secured talk record; its type starts as a single chat, and its status
 * is meant to hold one of the three constants declared at the top.
 */
package com.privotra.thetachat.beans;

@SuppressWarnings("serial")
public class SecuredTalk {
	public static final int DISABLED = 1;
	public static final int ENABLED = 0;
	public static final int NOT_FOUND =  -1;
	
	public int id;
	public String token;
	public int type = TalkLine.TYPE_SINGLE;
	public String message;
	public String title;
	public String user;
	public String hmac;
	public String thread;
	public int status;
}
