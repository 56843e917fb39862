package com.privotra.xmpp;

import android.util.Log;

import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.StrUtils;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.MessageReceipt;

/**
 * Delivery receipts (XEP-0184) and read markers (MessageRead) for one-to-one chats: adding the
 * receipt request, answering it, and recording delivered (p_state 2) and read (p_state 7) states.
 */
public class ReceiptUtils {
	private static String TAG = ReceiptUtils.class.getSimpleName();
	
	public static void addRequest(Message message) {
		// Asks the receiving client to send a delivery receipt for this message.
		message.addExtension(new MessageReceipt());
	}
	
	/**
	 * The receipt stanza reuses the original packet id, which the sender drops from its ack list.
	 */
	public static void sendDelivered(ServerService service, String to, String packetId, String thread) {
		Message message = new Message(to, Message.Type.chat);
		// The receipt stanza carries the same packet id as the message being acknowledged.
		message.setPacketID(packetId);
		// A thread is set only when one is given.
		if (!StrUtils.isEmpty(thread)) {
			message.setThread(thread);
		}
		message.addExtension(new MessageReceipt(packetId));
		service.sendPacket(message);
	}
	
	/**
	 * Marks the message delivered unless it is already delivered or read; a "d" expiry starts
	 * counting from this time.
	 */
	public static void setDelivered(ServerService service, String packetId, long time) {
		HistoryLine line = HistoryDAO.getLineByPid(service, packetId);
		// A line that is already read is not moved back to delivered, and a repeated receipt
		// changes nothing.
		if (line == null || line.packetState == 2 || line.packetState == 7) {
			return;
		}
		boolean expiring = "d".equals(line.typeExpiry);
		service.updateMessage(line.id, line.talkId, 2, time, -1, expiring);
		if (expiring) {
			service.refreshListExpiry();
		}
	}
	
	/**
	 * Marks the message read; an "r" expiry starts counting from this time. Returns the talk id
	 * only for a newly read incoming message (read on another device of this account), whose
	 * unread count the caller lowers; otherwise -1.
	 */
	public static int setRead(ServerService service, String packetId, long time) {
		HistoryLine line = HistoryDAO.getLineByPid(service, packetId);
		// A delivered line can still become read, but a repeated read marker changes nothing.
		if (line == null || line.packetState == 7) {
			return -1;
		}
		boolean expiring = "r".equals(line.typeExpiry);
		service.updateMessage(line.id, line.talkId, 7, -1, time, expiring);
		if (expiring) {
			service.refreshListExpiry();
		}
		// The message is the peer's read of an outgoing line, which has no unread count to lower.
		return line.sendOut ? -1 : line.talkId;
	}
	
	/**
	 * Tells the peer that the messages whose packet ids are joined by ";" were read. Returns true
	 * when the stanza went out.
	 */
	public static boolean sendAlreadyRead(ServerService service, String to, String ids, String thread) {
		// Nothing is sent while logged out or when there are no ids, and the caller gets false.
		if (!service.isLoggedIn() || StrUtils.isEmpty(ids)) {
			return false;
		}
		Message message = new Message(to, Message.Type.chat);
		if (!StrUtils.isEmpty(thread)) {
			message.setThread(thread);
		}
		message.addExtension(new MessageRead(ids));
		service.sendPacket(message);
		return true;
	}
	
	/**
	 * Nothing calls ServerService.sendMessageInvite and no invite stanza is defined, so no invite
	 * is sent.
	 */
	public static boolean sendMessageInvite(ServerService service, String to, String userId, String nickname) {
		Log.w(TAG, "sendMessageInvite is not supported");
		return false;
	}
}
