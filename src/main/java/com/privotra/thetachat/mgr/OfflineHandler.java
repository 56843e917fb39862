/*
 * Resends messages stored while the connection was down. Each sender method loads a batch from
 * HistoryDAO: all offline lines, only direct chats, or only groups. send rebuilds each line as a
 * Smack message with an extension chosen by type, the encryption properties and any expiry.
 * offlineSingleSend then adds a receipt request for non-group messages and registers the message
 * in the service's wait-ack list. Finally it writes the message to the connection.
 */
package com.privotra.thetachat.mgr;

import android.util.Log;

import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.beans.TalkLine;
import com.privotra.thetachat.db.HistoryDAO;
import com.privotra.thetachat.db.TalkDAO;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.JsonUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.xmpp.Encrypted;
import com.privotra.xmpp.MessageExpiry;
import com.privotra.xmpp.ReceiptUtils;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

public class OfflineHandler extends XmppHandler {

	private static String TAG = OfflineHandler.class.getSimpleName();

	public OfflineHandler(ServerService service) {
		super(service);
	}
	
	@Override
	protected boolean setup() {
		// Ready only while the connection is up; mConn must already be set.
		return mConn.isConnected();
	}
	
	/**
	 * Accepts exactly types 0, 7, 8 and 15; every other type returns false.
	 */
	public boolean supported(int type) {
		switch(type){
		case 0:
		case 7:
		case 8:
		case 15:
			return true;
		}
		return false;
	}

	public boolean send(HistoryLine line) {
		Message message;
		PacketExtension ext = null;
		Log.i(TAG, "Sending offline message type " + line.type + " " + line.packetId);
		
		// 7: contact, 8: location, 15: encrypted
		if (line.type == 7) {
			// For contacts and locations, extra holds JSON that is parsed back into an extension;
			// for encrypted lines it is wrapped as is.
			ext = JsonUtils.parseContact(line.extra);
		}else if (line.type == 8) {
			ext = JsonUtils.parseLocation(line.extra);
		}else if (line.type == 15) {
			ext = new Encrypted(line.extra);
		}
		// Lines whose talk is gone are dropped from this batch without sending.
		TalkLine mTalk = TalkDAO.getTalkById(mService, line.talkId);
		if (mTalk == null) {
			Log.wtf(TAG, "Unknown talk   " + line.talkId);
			return false;
		}else{
			if(mTalk.groupChat()){
				message = new Message(mTalk.target, Message.Type.groupchat);
			}else{
				// Direct messages go to the bare JID with the contact number as the resource.
				message = new Message(line.bareJid + "/" + line.contactNo, Message.Type.chat);
			}
			if(ext!=null){
				message.addExtension(ext);
			}
			// The version, IV and HMAC are attached only when the line has a thread; IV and HMAC
			// each only when present.
			if (!StrUtils.isEmpty(line.thread)) {
				message.setThread(line.thread);
				message.setProperty("ver", line.ver);
				if (line.IV != null) message.setProperty("IV", line.IV);
				if (line.HMAC != null) message.setProperty("HMAC", line.HMAC);
			}

			message.setPacketID(line.packetId);
			if (!StrUtils.isEmpty(line.message)) {
				message.setBody(line.message);
			}
			message.setFrom(mService.getAccountUserFullJid());
			// Expiry is attached only when both its type and its wait are set.
			if(line.typeExpiry!=null&&line.timeWaitExpiry!=null){
				message.addExtension(new MessageExpiry(line.typeExpiry, line.timeWaitExpiry));
				
			}

			// The send result is not passed on; send returns false on both paths.
			offlineSingleSend(message);
		} 
		return false;
	}
	
	public boolean offlineSingleSend(Message message){
		boolean sent = false;
		if(!isLoggedIn()){
			Log.e(TAG, "NOT LoggedIn !!!");
		}else{
			try {
				// Group messages get no receipt request.
				if(message.getType()!=Message.Type.groupchat){
					ReceiptUtils.addRequest(message);
				}
				mService.addToWaitAckList(message, true);
				mConn.sendPacket(message);
				Log.e(TAG + "offlienSend", message.toXML());
				sent = true;
			} catch (Exception ex) {
				Log.e(TAG, "offlineSend error: ",ex);
				
			}
		}
		
		return sent;
	}

	/**
	 * Does nothing unless connected; lines are sent in list order.
	 */
	public void sendMessageOffline() {
		if (mConn!=null && mConn.isConnected()) {
			Log.e(TAG + ":Send Message Offline", "mConnection is connected");
			List<HistoryLine> list = HistoryDAO.getOfflines(mService);
			Log.i(TAG, "found " + list.size() + " offline messages");
			for (HistoryLine line : list) {
				send(line);
			}
		}
	}
	
	/**
	 * Same as sendMessageOffline, but limited to direct-chat lines.
	 */
	public void sendMessageOfflineSingle(){
		if (mConn!=null && mConn.isConnected()) {
			Log.e(TAG + ":Send Message Offline", "mConnection is connected");
			List<HistoryLine> list = HistoryDAO.getOfflinesSingle(mService);
			Log.i(TAG, "found " + list.size() + " offline messages");
			for (HistoryLine line : list) {
				send(line);
			}
		}
	}
	
	/**
	 * Same as sendMessageOffline, but limited to group lines.
	 */
	public void sendMessageOfflineGroup(){
		if (mConn!=null && mConn.isConnected()) {
			Log.e(TAG + ":Send Message Offline", "mConnection is not connected");
			List<HistoryLine> list = HistoryDAO.getOfflinesGroup(mService);
			Log.i(TAG, "found " + list.size() + " offline messages");
			for (HistoryLine line : list) {
				send(line);
			}
		}
	}

}
