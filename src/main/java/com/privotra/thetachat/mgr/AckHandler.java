/*
 * Tracks outgoing XMPP messages until the server acknowledges them, resends those that wait too
 * long, and answers the server's acknowledgement handshake. setup registers three packet
 * listeners. Ack packets remove the matching entry from the shared static wait map; AckRequest
 * packets get an AckResponse reply; an AckResponse turns the enabled flag on and starts resending.
 * process runs one background thread that resends entries older than TIMEOUT about once a second
 * until the map is empty. When an acknowledged entry was added with isUpdateSent, updateSent marks
 * it sent in history and broadcasts its new state inside the app.
 */
package com.privotra.thetachat.mgr;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.DateUtils;
import com.privotra.xmpp.Ack;
import com.privotra.xmpp.AckRequest;
import com.privotra.xmpp.AckResponse;
import com.privotra.xmpp.MessageExpiry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class AckHandler extends XmppHandler {
	private static String TAG = AckHandler.class.getSimpleName();
	private LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(mService);
	private Thread timerCountDown;
	private PacketListener packetListener;
	private PacketListener ackRequest;
	private PacketListener ackResponse;
	/**
	 * Static, so waiting messages outlive setup and reconnect. Keyed by packet id, so adding the
	 * same id again replaces the earlier entry and restarts its timer.
	 */
	private static HashMap<String, AckInfo> listWaitAck;
	/**
	 * Static flag. It is false from each setup until an AckResponse arrives, and while it is
	 * false, addToWaitAck and sendAckMessage do nothing.
	 */
	private static boolean enabled;
	/**
	 * Milliseconds an entry may wait since its last send before the resend loop sends it again.
	 */
	private static long TIMEOUT = 5000; /* default 5sec */

	public AckHandler(ServerService inService) {
		super(inService);
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		AckHandler.enabled = enabled;
	}

	@Override
	protected boolean setup() {
		setEnabled(false);
		
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mService);

		// Created only once, so entries still waiting before a reconnect stay in the map and are
		// resent after acks are enabled again.
		if (listWaitAck == null)
			listWaitAck = new HashMap<String, AckInfo>();

		// Removing the previous listeners keeps them from piling up when reconnect calls setup again.
		if (packetListener != null)
			mConn.removePacketListener(packetListener);
		if (ackRequest != null)
			mConn.removePacketListener(ackRequest);
		if (ackResponse != null)
			mConn.removePacketListener(ackResponse);
		// Each listener below is registered with a PacketTypeFilter for its own class, which is
		// what makes its cast succeed.
		packetListener = new PacketListener() {
			public void processPacket(Packet packet) {
				Ack ack_response = (Ack) packet;
				Log.e(TAG + ":packetListener",
						"Receive ack: " + ack_response.toXML());
				removeAck(ack_response.getMsgid());
			}
		};
		ackRequest = new PacketListener() {
			public void processPacket(Packet packet) {
				AckRequest askAck = (AckRequest) packet;
				Log.e(TAG + ":Receive AckReQuest", askAck.toXML());
				// The reply carries the dir value of the request.
				AckResponse ack = new AckResponse(askAck.getDir());
				Log.e(TAG + ":Send AckResponse", ack.toXML());
				mService.sendPacket(ack);

			}
		};
		ackResponse = new PacketListener() {
			public void processPacket(Packet packet) {
				AckResponse ack = (AckResponse) packet;
				if (ack != null) {
					Log.e(TAG + ":AckEnabled", ack.toXML());
					setEnabled(true);
					// Starts resending anything that was waiting before acks were enabled.
					process();
				}
			}
		};
		mConn.addPacketListener(packetListener, new PacketTypeFilter(Ack.class));
		mConn.addPacketListener(ackRequest, new PacketTypeFilter(
				AckRequest.class));
		mConn.addPacketListener(ackResponse, new PacketTypeFilter(
				AckResponse.class));
		// The AckResponse listener above is already registered when this request goes out, so the
		// answer is caught.
		requestEnableAck();
		return true;
	}

	@Override
	public void destroy() {
		// Only the Ack listener is removed here. The AckRequest and AckResponse listeners stay
		// registered until the next setup removes them.
		if (mConn != null && packetListener != null) {
			mConn.removePacketListener(packetListener);
			packetListener = null;
		}
	}

	@Override
	public void reconnect() {
		setup();
	}

	public void requestEnableAck() {
		if (mConn == null) {
			Log.e(TAG + ":requestEnableAck", "mConn is NULL !");
		} else {
			if (mConn.isConnected()) {
				AckRequest ack = new AckRequest("3");
				Log.e(TAG + ":requestEnableAck", ack.toXML());
				mService.sendPacket(ack);
			} else
				Log.e(TAG + ":requestEnableAck", "mConn is not connected");
		}
	}

	/**
	 * Sends a fixed AckResponse on the given connection, and nothing when that connection is not
	 * connected.
	 */
	public void responseEnabledAck(Connection conn) {
		if (conn == null) {
			Log.e(TAG + ":responseEnabledAck", "conn is NULL !");
		} else {
			AckResponse ack = new AckResponse("1");
			if (conn.isConnected())
				conn.sendPacket(ack);
		}
	}

	public void process() {
		if (listWaitAck != null) {
			Log.i(TAG + ":Process", "found " + listWaitAck.size()
					+ " ack messages");
			// A new thread starts only when none is alive, so calls from addToWaitAck and from the
			// AckResponse listener share one resend loop.
			if (!listWaitAck.isEmpty()
					&& (timerCountDown == null || !timerCountDown.isAlive())) {
				// resend unacknowledged messages until the list is empty
				timerCountDown = new Thread() {
					public void run() {
						// The loop ends once removeAck or clearList empties the map.
						while (listWaitAck.size() > 0) {
							try {
								long contactTs = DateUtils.nowTime();
								synchronized (listWaitAck) {
								Set<Map.Entry<String, AckInfo>> setMsg = listWaitAck
										.entrySet();
								for (Map.Entry<String, AckInfo> item : setMsg) {
									AckInfo ack_info = item.getValue();
									// Example: an entry stamped at 10000 ms is resent on the first
									// pass after 15000 ms and restamped with that pass time. So
									// each entry is resent at most once per TIMEOUT.
									if (contactTs - ack_info.time > TIMEOUT) {
										Log.e(TAG + ":Resend",
												ack_info.message.toXML());
										ack_info.time = contactTs;
										mService.sendPacket(ack_info.message);
									}
								}
								}
								// Sleeps for the rest of a one-second period. A pass that took 200
								// ms sleeps 800 ms, and a pass longer than a second does not
								// sleep.
								long sleepTime = 1000
										- (DateUtils.nowTime() - contactTs);
								if (sleepTime > 0)
									Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
								// The interrupt sent by clearList ends up here. The loop then
								// checks the map, which clearList has already emptied, and stops.
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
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
	}

	/**
	 * isUpdateSent decides whether the later ack marks the message as sent in history and
	 * broadcasts state 1.
	 */
	public void addToWaitAck(Message msg, boolean isUpdateSent) {
		if (isEnabled()) {
			if (listWaitAck == null) {
				listWaitAck = new HashMap<String, AckInfo>();
			}
			// Locks the map itself, the same monitor the resend loop and removeAck use, so the
			// loop never iterates during a change.
			synchronized (listWaitAck) {
				listWaitAck.put(msg.getPacketID(),
						new AckInfo(msg, DateUtils.nowTime(), isUpdateSent));
			}
			process();
		}
	}


	public void removeAck(String msgid) {
		if ((listWaitAck != null) && !listWaitAck.isEmpty()) {
			if (msgid != null) {
				AckInfo acki;
				synchronized (listWaitAck) {
					acki = listWaitAck.remove(msgid);
				}
				// updateSent runs after the lock is released, so the history update does not hold
				// up the resend loop.
				if (acki != null && acki.updateSent) {
					updateSent(acki.message);
				}
			}
		}
	}

	/**
	 * Drops every waiting entry, so none is resent or marked sent. The interrupt ends the current
	 * sleep of the loop thread.
	 */
	public void clearList() {
		if (listWaitAck != null) {
			synchronized (listWaitAck) {
				listWaitAck.clear();
			}
		}
		if (timerCountDown != null)
			timerCountDown.interrupt();
	}

	public void sendAckMessage(String msgid) {
		if (isEnabled()) {
			Ack ack = new Ack(msgid);
			if (mService != null) {
				Log.e(TAG + ":sendAckMessage", "SendAck: " + ack.toXML());
				mService.sendPacket(ack);
			}
		}
	}

	/**
	 * Stamps the message as sent now. With a message-expiry extension of type "s", its time in
	 * seconds gives the destroy time and secure mode: time "30" sent at T gives T+30000 ms.
	 * Otherwise destroyTs stays 0.
	 */
	public void updateSent(Message msg) {
		if (mService != null) {
			long destroyTs = 0;
			long contactTs = DateUtils.nowTime();
			boolean isSecureMode = false;
			MessageExpiry me = (MessageExpiry) msg
					.getExtension("urn:ccping:messageexpiry");
			if (me != null && me.type.equals("s")) {
				destroyTs = contactTs + (Long.valueOf(me.time) * 1000);
				isSecureMode = true;
			}
			
			HistoryDAO.setSentByPacketId(mService, msg.getPacketID(),
					contactTs, destroyTs, isSecureMode);
			broadcastMessageState(msg.getPacketID(), 1);
			if (me != null && me.type != null && isSecureMode) {
				// Only secure-mode messages make the service refresh its expiry list.
				mService.refreshListExpiry();
			}
		}
	}

	/**
	 * The broadcast stays inside this app and carries the packet id and state. updateSent passes
	 * state 1.
	 */
	public void broadcastMessageState(String pid, int state) {
		Intent intent = new Intent("ccping.ack_state_change");
		intent.putExtra("msg_pid", pid);
		intent.putExtra("msg_state", state);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Inner class, so each entry holds a reference to its handler. time is the last send time,
	 * which the resend loop compares against TIMEOUT.
	 */
	public class AckInfo {
		private Message message;
		private long time;
		private boolean updateSent;

		public AckInfo() {
		}

		public AckInfo(Message message, long time, boolean updateSend) {
			super();
			setMessage(message);
			setTime(time);
			setUpdateSent(updateSend);
		}

		public Message getMessage() {
			return message;
		}

		public void setMessage(Message message) {
			this.message = message;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public boolean isUpdateSent() {
			return updateSent;
		}

		public void setUpdateSent(boolean updateSent) {
			this.updateSent = updateSent;
		}

	}

}
