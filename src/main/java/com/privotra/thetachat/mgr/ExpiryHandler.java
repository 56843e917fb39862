/*
 * Keeps an in-memory list of expiring history lines, loaded from HistoryDAO, and runs at most one
 * live daemon countdown thread over it. About once a second the thread works out each line's
 * expiry time from its send, delivery or read time plus the wait in seconds. It marks lines past
 * that time as expired in the history and talk tables, removes them, broadcasts the change and
 * clears their notification. The add, remove and update calls change the same list under the
 * handler's lock, which the thread also holds for each pass; reconnect and refreshList reload the
 * list and call process to start the thread if needed.
 */
package com.privotra.thetachat.mgr;

import android.util.Log;

import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.DateUtils;

import java.util.List;

// Counts down expiring messages and marks them as expired when their time is up
public class ExpiryHandler extends XmppHandler{

	private static String TAG = ExpiryHandler.class.getSimpleName();
	
	/**
	 * Expiring lines shared between the countdown thread and the callers below; the countdown
	 * pass and the add and remove calls hold this handler's lock.
	 */
	List<HistoryLine> list;
	
	private Thread timerCountDown;
	
	public ExpiryHandler(ServerService service){
		super(service);
	}

	@Override
	protected boolean setup() {
		reconnect();
		return true;
	}

	@Override
	public void reconnect() {
		super.reconnect();
		// Replaces the list reference; a running thread reads the field on each pass, so it
		// switches to the new list.
		list = HistoryDAO.getExpiring(mService);
		process();
	}
	
	/**
	 * Loads the list if it is still null, then starts a thread only when the list has lines and no
	 * thread is alive; otherwise it only logs.
	 */
	public void process(){
		if(list==null){
			list = HistoryDAO.getExpiring(mService);
		}
		
		Log.i(TAG + ":Process", "found " + list.size() + " expiring messages");
		if (!list.isEmpty()){
			if(timerCountDown!=null && timerCountDown.isAlive()){
				Log.e(TAG, "Existing timerCountDown for expiry");
			}else{
				Log.e(TAG, "Start New timerCountDown");
				timerCountDown = new Thread() {
					@Override
					public void run() {
						// The thread ends once the list is empty, so a later process call has to
						// start a new one.
						while(list.size() > 0) {
							try {
								synchronized(ExpiryHandler.this){
								for(int i = 0; i < list.size(); i++){
									long nowTime = DateUtils.nowTime();
									final HistoryLine l = list.get(i);
									if(l.timeWaitExpiry != null && l.typeExpiry != null){
										// compute the expiry time from the send, deliver or read time
										if(l.timeExpiry < 1){
											if(l.typeExpiry.equals("s")){
												// Example: time 1000000 ms and a wait of "30" give
												// timeExpiry 1000000 + 30*1000 = 1030000; a wait
												// that is not a number throws, and the catch below
												// swallows it.
												l.timeExpiry = l.time + Long.valueOf(l.timeWaitExpiry)*1000; 
											}else if(l.typeExpiry.equals("d")){
												// For "d" and "r" the expiry stays unset until
												// updateMessage supplies a positive delivery or read
												// time.
												if(l.timeDeliver > 0){
													l.timeExpiry = l.timeDeliver + Long.valueOf(l.timeWaitExpiry)*1000;
												}
											}else if(l.typeExpiry.equals("r")){
												if(l.timeRead > 0){
													l.timeExpiry = l.timeRead + Long.valueOf(l.timeWaitExpiry)*1000;
												}
											}
										}
										
										// A line whose expiry could not be computed yet still has
										// timeExpiry below 1, so it fails this test and keeps
										// waiting.
										if(l.timeExpiry > 0 && l.timeExpiry < nowTime){
											Log.e(TAG + ":Process", "found one expired: " + l.typeExpiry + "/" + l.timeWaitExpiry + " / " + DateUtils.millisecondToFullDate(l.timeExpiry));
											HistoryDAO.updateMessageExpired(mService, l.packetId);
											Log.e(TAG + ":TalkDAO.checkAndUpdate", "line.talkId: " + l.talkId + " / line.packetId: " + l.packetId);
											// Its result is passed to the expired broadcast below.
											boolean updateTalk = TalkDAO.checkAndUpdateMsgExpiry(mService, l.talkId, l.packetId);
											Log.e(TAG + ":TalkDAO.checkAndUpdate", "updateTalk: " + updateTalk);
											if(!list.isEmpty()){
												list.remove(i);
												// Steps the index back so the line shifted into slot
												// i is not skipped.
												i--;
												mService.broadcastMessageExpiried(l.id, l.talkId, updateTalk);
												mService.checkNotificationExpiry(l.packetId);
											}
										}else{
											// Lines not yet expired, including those still waiting
											// for a time, are broadcast on every pass, about once
											// a second.
											mService.broadcastMessageExpiring(l);
										}
									}
								}
								}
								// Sleeps outside the lock, so callers can change the list between
								// passes.
								Thread.sleep(1000);
							}catch(InterruptedException e){
							}catch(Exception e){

							}
						}
						try{
							Thread.currentThread().interrupt();
						} catch(Exception e){

						}
					}
				};

				// As a daemon thread, it does not keep the process alive on its own.
				timerCountDown.setDaemon(true);
				timerCountDown.start();
			}
		}
	}
	
	public void destroy() {
		closeProcessExpiry();
	}

	/**
	 * Clearing the list makes the loop condition fail; if no thread was ever started, the null
	 * reference throws and the catch ignores it.
	 */
	public void closeProcessExpiry(){
		try{
			Log.e(TAG + ":closeProcessExpiry", "Close Expiry");
			if(list!=null){
				list.clear();
			}
			timerCountDown.interrupt();
			timerCountDown.stop();
		}catch(Exception e){
			
		}
	}
	
	public void refreshList() {
		list = HistoryDAO.getExpiring(mService);
		process();
	}
	
	/**
	 * Needs the list already loaded; process then starts the countdown if no thread is alive.
	 */
	public synchronized void addLine(HistoryLine line){
		list.add(line);
		process();
	}
	
	public synchronized void removeMessageByPacketId(String packetId){
		// Removals happen only while the countdown thread is alive; otherwise the list is left as
		// it is.
		if(timerCountDown!=null && timerCountDown.isAlive()){
			for(int i=0;i<list.size();i++){
				HistoryLine l = list.get(i);
				if(l.packetId.equals(packetId)){
					Log.e(TAG, "removed message : " + packetId);
					// Steps the index back so a line right after a removed match is checked too.
					list.remove(i);
					i--;
				}
			}
		}
	}
	
	public synchronized void removeMessageByTalkId(int talkId){
		if(timerCountDown!=null && timerCountDown.isAlive()){
			for(int i=0;i<list.size();i++){
				HistoryLine l = list.get(i);
				if(l.talkId == talkId){
					Log.e(TAG, "removed message of talkId : " + talkId);
					list.remove(i);
					i--;
				}
			}
		}
	}
	
	/**
	 * A packetState of 7 is kept; times of zero or below leave the fields as they are. A new
	 * delivery or read time lets the thread compute expiry for "d" and "r" lines.
	 */
	public synchronized void updateMessage(long msgId, int msgState, long timeDeliver, long timeRead){
		if(timerCountDown!=null && timerCountDown.isAlive()){
			for(HistoryLine l : list){
				if(l.id == msgId){
					Log.e(TAG + ":update message", "msgId: " + msgId + " / msgState: " + msgState + " / timeDeliver: " + timeDeliver + " / timeRead: " + timeRead);
					if(l.packetState != 7){
						l.packetState = msgState;
					}
					if(timeDeliver > 0){
						l.timeDeliver = timeDeliver;
					}
					if(timeRead > 0){
						l.timeRead = timeRead;
					}
				}
			}
		}
	}
}
