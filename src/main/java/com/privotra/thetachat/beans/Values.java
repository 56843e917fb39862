/*
 * App-wide constants: flag values Yes=1, No=0 and ANY=-1, string placeholders where NULL is a null
 * reference, connection and upload timeouts, delays, emoticon sizes and a version string.
 */
package com.privotra.thetachat.beans;

public class Values {
	public static final int ANY = -1;
	public static final int Yes = 1;
	/**
	 * TalkLine compares its availability against No to detect that no presence has been received
	 * yet.
	 */
	public static final int No = 0;
	public static final int NAN = 16;
	public static final String EMPTY = "";
	public static final String NULL = null;

	public static final int WS_CONN_TIMEOUT = 12000;
	public static final int XMPP_CONN_TIMEOUT = 8000;
	public static final long LAZY_TIME   = 200;
	public static final long REGISTER_DELAY = 1300;
	public static final int UPLOAD_TIMEOUT = 30000;
	public static final long TRANSFER_SLEEP = 1000;
	public static final int EMO_SMALL = 35;
	public static final int EMO_BIG = 45;
	public static final String VERSION = "0.3.5";
	
}
