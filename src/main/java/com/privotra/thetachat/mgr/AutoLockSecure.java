/*
 * Keeps secure chat threads unlocked for a limited time and locks them again automatically.
 * addSecureThread records a thread with its code and a start time, then calls process. process
 * runs one background thread that checks about every 1.5 seconds, removes each entry older than
 * TIME_LOCK and broadcasts a locked update for that thread. setOptionUnlockThread sets TIME_LOCK
 * to 1, 5 or 15 minutes, or to 0 for the never option. A thread counts as unlocked exactly while
 * it is a key in listUnlock.
 */
package com.privotra.thetachat.mgr;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.DateUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AutoLockSecure extends XmppHandler {
	private LocalBroadcastManager mLocalBroadcastManager = null;
	private Thread timerCountDown;
	/**
	 * Synchronized wrapper whose own monitor also guards iteration in the lock loop. Keyed by
	 * thread, so adding a thread again replaces its code and time.
	 */
	private Map<String, AutoLockInfo> listUnlock = Collections.synchronizedMap(new HashMap<String, AutoLockSecure.AutoLockInfo>());
	/**
	 * Unlock duration in milliseconds, one minute until an option is set.
	 */
	private long TIME_LOCK = 1 * 60 * 1000;
	public final static int never = 3;
	/**
	 * Starts at 0, so auto-lock is on with the one-minute limit until setOptionUnlockThread is
	 * called.
	 */
	private int optUnlock;
	private static String TAG = AutoLockSecure.class.getSimpleName();

	public AutoLockSecure(ServerService inService) {
		super(inService);
	}

	@Override
	protected boolean setup() {
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mService);
		// Replacing the map here forgets every thread that was unlocked.
		listUnlock = Collections.synchronizedMap(new HashMap<String, AutoLockSecure.AutoLockInfo>());
		return true;
	}

	/**
	 * time is the start of the countdown. A time of 0 or less is never auto-locked, so the thread
	 * stays unlocked until it is removed or cleared.
	 */
	public void addSecureThread(String thread, String code, long time) {
		if (listUnlock == null)
			listUnlock = Collections.synchronizedMap(new HashMap<String, AutoLockSecure.AutoLockInfo>());
		Log.d(TAG + ":addSecureThread",
				"add thread: " + thread + "/time: " + time);
		listUnlock.put(thread, new AutoLockInfo(thread, code, time));
		process();
	}

	/**
	 * Restarts the countdown of a thread already in the map, or pauses it when time is 0. An
	 * unknown thread is ignored, but process still runs.
	 */
	public void setTimeAutoLock(String thread, long time) {
		if (listUnlock != null) {
			AutoLockInfo autoLockInfo = listUnlock.get(thread);
			if (autoLockInfo != null) {
				autoLockInfo.setTime(time);
				listUnlock.put(thread, autoLockInfo);
			}

		}

		process();
	}

	/**
	 * Broadcasts locked even when the thread was not in the map.
	 */
	public void removeSecureThread(String thread) {
		if (listUnlock != null && !listUnlock.isEmpty()) {
			listUnlock.remove(thread);
		}
		broadcastUpdateSecureThread(true, thread);
	}

	/**
	 * The isEmpty check is only a shortcut; the result always equals containsKey.
	 */
	public boolean isUnlockingThread(String thread) {
		return ((listUnlock != null) && !listUnlock.isEmpty()) ? listUnlock
				.containsKey(thread) : false;
	}

	/**
	 * Returns the stored code, or null when the thread is not unlocked.
	 */
	public String getPassUnlockThread(String thread) {
		return listUnlock != null && listUnlock.containsKey(thread) ? listUnlock
				.get(thread).getPass() : null;
	}

	public long getTimeUnlockThread(String thread) {
		return listUnlock != null && listUnlock.containsKey(thread) ? listUnlock
				.get(thread).getTime() : 0;
	}

	public boolean isEnableAutoLock() {
		return (optUnlock != never) ? true : false;
	}

	/**
	 * Option 0 and any unknown value give 1 minute, 1 gives 5 and 2 gives 15. Option 3 equals
	 * never and sets TIME_LOCK to 0, which the loop treats as no limit and which ends the loop
	 * through isEnableAutoLock. A changed option does not start the loop; only the next process
	 * call does.
	 */
	public void setOptionUnlockThread(int opt) {
		this.optUnlock = opt;
		switch (opt) {
		case 0:
			TIME_LOCK = 1 * 60 * 1000;
			break;
		case 1:
			TIME_LOCK = 5 * 60 * 1000;
			break;
		case 2:
			TIME_LOCK = 15 * 60 * 1000;
			break;
		case 3:

			TIME_LOCK = 0;

			break;
		default:
			TIME_LOCK = 1 * 60 * 1000;
			break;
		}
	}

	/**
	 * Empties the map and stops the loop thread without broadcasting a lock for the dropped
	 * threads. Any exception while stopping is swallowed.
	 */
	public void closeProcessAutoLock() {

		try {
			if (listUnlock != null)
				listUnlock.clear();
			if (timerCountDown != null) {
				timerCountDown.interrupt();
				timerCountDown.stop();
			}
		} catch (Exception e) {
		}

	}

	public void process() {
		if (listUnlock != null && !listUnlock.isEmpty()
				&& (timerCountDown == null || !timerCountDown.isAlive())) {
			// relock threads whose unlock time has run out
			timerCountDown = new Thread() {
				public void run() {
					// Ends when the map is empty or the option is never, and a later process call
					// starts a fresh thread.
					while (listUnlock.size() > 0 && isEnableAutoLock()) {
						try {
							long contactTs = DateUtils.nowTime();
							Map<String, AutoLockInfo> map = listUnlock;
							synchronized (map) {
							Set<Map.Entry<String, AutoLockInfo>> setMsg = map
									.entrySet();

							Iterator<Map.Entry<String, AutoLockInfo>> it = setMsg.iterator();
							while (it.hasNext()) {
								AutoLockInfo lock_info = it.next().getValue();
								// Example with the 5-minute option: a thread stamped at 0 ms is
								// locked on the first pass after 300000 ms.
								if (lock_info.getTime() > 0
										&& TIME_LOCK > 0
										&& (contactTs - lock_info.getTime() > TIME_LOCK)) {
									// Removes through the iterator while holding the map's lock.
									it.remove();
									Log.d(TAG + ":process",
											"Lock secure thread: "
													+ lock_info.getThread());
									broadcastUpdateSecureThread(true,
											lock_info.getThread());
								}
							}
							}

							// Sleeps for the rest of a 1.5-second period, so a 100 ms pass sleeps
							// 1400 ms.
							long sleepTime = 1500
									- (DateUtils.nowTime() - contactTs);
							if (sleepTime > 0)
								Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
						} catch (Exception e) {
						}
					}
					try {
						Thread.currentThread().interrupt();
					} catch (Exception e) {

					}
				}
			};
			timerCountDown.setDaemon(true);
			timerCountDown.start();
		}
	}

	/**
	 * Same test as isUnlockingThread.
	 */
	public boolean isTalkUnLocked(String thread) {
		return ((listUnlock != null) && !listUnlock.isEmpty()) ? listUnlock
				.containsKey(thread) : false;
	}

	public class AutoLockInfo {
		private String thread;
		private String pass;
		private long time;

		public String getThread() {
			return thread;
		}

		public void setThread(String thread) {
			this.thread = thread;
		}

		public String getPass() {
			return pass;
		}

		public void setPass(String pass) {
			this.pass = pass;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		/**
		 * True once a start time above 0 is set, which is the only case the lock loop can expire.
		 */
		public boolean isCountingDown() {
			return (time > 0) ? true : false;
		}

		public AutoLockInfo() {
		}

		public AutoLockInfo(String thread, String pass, long time) {
			super();
			setThread(thread);
			setPass(pass);
			setTime(time);
		}

	}

	/**
	 * Sends nothing before setup has fetched the broadcast manager.
	 */
	public void broadcastUpdateSecureThread(boolean blocked, String thread) {

		Intent intent = new Intent("ccping.update_lock_secure_chat");
		intent.putExtra("locked", blocked);
		intent.putExtra("secure_thread", thread);
		if (mLocalBroadcastManager != null)
			mLocalBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries no extras and leaves listUnlock unchanged.
	 */
	public void broadcastLockAllSecureThread(){
		Intent intent = new Intent("ccping.update_lock_all_secure_chat");
		if (mLocalBroadcastManager != null)
			mLocalBroadcastManager.sendBroadcast(intent);
	}
}
