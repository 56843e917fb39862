/*
 * Holds a talk's archive retrieval state; building one from a TalkLine copies its id, first time
 * and thread, with retrievedTime 1 and notMore 0.
 */
package com.privotra.thetachat.beans;

public class ArchiveInfo {
	public int talkId;
	public long startTime;
	public long retrievedTime;
	public long changedTime;
	public int notMore;
	public String threadId;

	public ArchiveInfo(int talkId) {
		this.talkId = talkId;
	}

	public ArchiveInfo(TalkLine t) {
		this.talkId = t.id;
        startTime = t.firstTime;
        retrievedTime = 1;
        notMore = 0;
        threadId = t.thread;
	}

	public ArchiveInfo() {
	}
}
