package com.privotra.thetachat.mgr;

/**
 * Holds only a process-wide lock object.
 */
public class TalkManager {


	//	Shared lock object
	public static Object mLock = new Object();

}
