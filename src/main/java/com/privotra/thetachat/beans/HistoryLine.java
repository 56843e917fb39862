/*
 * Turns outgoing or received XMPP messages into chat-history records, and also builds records
 * directly from parts such as a contact, a location, a file or plain text. Each static create
 * method makes a new instance and stamps the peer and the current time through setJid. It then
 * calls one private setter that fills type, extra and sometimes message for that payload kind, and
 * sets state 0, the direction and the packet id. The build methods look for message extensions in
 * a fixed order and hand the first match to the matching create method; they return null when
 * nothing applies. The with methods change the same instance and return it, so they can be chained
 * after a create call.
 */
package com.privotra.thetachat.beans;

import android.content.Context;
import android.util.Log;

import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.mgr.SecuredChat;
import com.privotra.thetachat.util.DateUtils;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.JsonUtils;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.xmpp.CCPingFile;
import com.privotra.xmpp.Encrypted;
import com.privotra.xmpp.MessageCCPingTransfer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.ContactInfo;
import org.jivesoftware.smackx.packet.LocationInfo;

public class HistoryLine {
	public final static String TAG = HistoryLine.class.getSimpleName();

	/**
	 * Public mutable record fields; nothing here checks them, so callers must keep them consistent
	 * themselves.
	 */
	public int packetState = 0;
	/**
	 * Stays 0 unless withEncrypted receives security info, which sets it to 2.
	 */
	public int ver = 0;
	public long id;
	public int type;
	public double progress;
	public String contactNo;
	public String pathLocal;
	public String packetId;
	public String message;
	public String extra;
	public String roomJid;
	public long time;
	/**
	 * Starts equal to time in setJid.
	 */
	public long delayedTime;
	public boolean sendOut;
	public String bareJid;
	public String phoneNo;
	/**
	 * Set to true only by withRoom.
	 */
	public boolean inGroup;
	public Object tag;
	public boolean carbon;
	public int option;
	public int state;
	public String thread;

	/**
	 * Holds a number of seconds as text, filled by withExpiry; timeExpiry is not set anywhere in
	 * this class.
	 */
	public String timeWaitExpiry;
	public String typeExpiry;
	public long timeExpiry;
	public long timeDeliver;
	public long timeRead;
	public boolean isExpiring;
	public String IV;
	public String HMAC;
	public int talkId;

	/**
	 * A null jid leaves contactNo and bareJid untouched, but the time stamp is still taken, so
	 * every record built here gets a creation time.
	 */
	public void setJid(JidUtils.Jid jid) {
		if (jid != null) {
			this.contactNo = jid.lresource;
			this.bareJid = jid.bareJid;
		}

		this.time = DateUtils.nowTime();
		this.delayedTime = this.time;
	}

	public HistoryLine withRoom(String roomJid) {
		this.roomJid = roomJid;
		inGroup = true;
		return this;
	}
	
	/**
	 * thread is always overwritten, even with null; IV, HMAC and ver change only when sec2 is
	 * non-null.
	 */
	public HistoryLine withEncrypted(String thread, SecuredChat.SecuredV2Info sec2) {
		this.thread = thread;
		if (sec2 != null) {
			this.IV = sec2.getIV();
			this.HMAC = sec2.getHMAC();
			this.ver = 2;
		}
		return this;
	}
	
	/**
	 * Returns this so it can be chained after a create call.
	 */
	public HistoryLine withExpiry(int opt) {
		// Maps the expiry option to an expiry type code and a wait time in seconds
		switch (opt) {
		case 1:
			this.typeExpiry = "s";
			this.timeWaitExpiry = "60";
			break;
		case 2:
			this.typeExpiry = "s";
			this.timeWaitExpiry = "180";
			break;
		case 3:
			this.typeExpiry = "s";
			this.timeWaitExpiry = "300";
			break;
		case 4:
			this.typeExpiry = "r";
			this.timeWaitExpiry = "60";
			break;
		case 5:
			this.typeExpiry = "r";
			this.timeWaitExpiry = "180";
			break;
		case 6:
			this.typeExpiry = "r";
			this.timeWaitExpiry = "300";
			break;
		case 7:
			this.typeExpiry = "d";
			this.timeWaitExpiry = "60";
			break;
		case 8:
			this.typeExpiry = "d";
			this.timeWaitExpiry = "180";
			break;
		case 9:
			this.typeExpiry = "d";
			this.timeWaitExpiry = "300";
			break;
		}
		return this;
	}

	/**
	 * The attachment's own type becomes the record type, and its name is shown as the message
	 * text.
	 */
	private void setAttach(AttachInfo attach) {
		this.type = attach.type;
		this.extra = JsonUtils.buildAttach(attach);
		this.message = attach.name;
	}

	private void setLocation(LocationInfo locationInfo) {
		this.type = 8;
		this.extra = JsonUtils.buildLocation(locationInfo);
	}
	
	/**
	 * option 1 marks a record built from a file extension, and option 2 one built from a
	 * file-transfer extension; both store the attachment JSON in extra.
	 */
	private void setCCPingFile(CCPingFile ccpingfile) {
		this.type = ccpingfile.type;
		this.option = 1;
		AttachInfo att = AttachInfo.create(ccpingfile);
		this.extra = JsonUtils.buildAttach(att);
	}
	
	private void setCCPingTransfer(MessageCCPingTransfer cloudStorage) {
		this.type = cloudStorage.type;
		this.option = 2;
		AttachInfo att = AttachInfo.create(cloudStorage);
		this.extra = JsonUtils.buildAttach(att);
	}

	private void setContact(ContactInfo contactInfo) {
		this.type = 7;
		this.extra = JsonUtils.buildContact(contactInfo);
	}
	
	/**
	 * The encrypted payload goes into extra and message is left null.
	 */
	private void setEncryptedText(Encrypted text) {
		this.type = 15;
		this.extra = text.message;
	}

	public static HistoryLine createAttach(JidUtils.Jid jid, AttachInfo attach, String packetId, boolean sendOut) {
		HistoryLine his = new HistoryLine();
		his.setJid(jid);
		his.setAttach(attach);
		his.state = 0;
		his.sendOut = sendOut;
		his.packetId = packetId;
		return his;
	}

	public static HistoryLine createLocation(JidUtils.Jid jid, LocationInfo locationInfo, String packetId, boolean sendOut) {
		HistoryLine his = new HistoryLine();
		his.setJid(jid);
		his.setLocation(locationInfo);
		his.state = 0;
		his.sendOut = sendOut;
		his.packetId = packetId;
		return his;
	}

	public static HistoryLine createContact(JidUtils.Jid jid, ContactInfo contactInfo, String packetId, boolean sendOut) {
		HistoryLine his = new HistoryLine();
		his.setJid(jid);
		his.setContact(contactInfo);
		his.state = 0;
		his.sendOut = sendOut;
		his.packetId = packetId;
		return his;
	}

	public static HistoryLine createCCPingFile(JidUtils.Jid jid, CCPingFile ccpingfile, String packetId, boolean sendOut) {
		HistoryLine his = new HistoryLine();
		his.setJid(jid);
		his.setCCPingFile(ccpingfile);
		his.state = 0;
		his.sendOut = sendOut;
		his.packetId = packetId;
		return his;
	}

	public static HistoryLine createCCPingTransfer(JidUtils.Jid jid, MessageCCPingTransfer cloudStorage, String packetId, boolean sendOut) {
		HistoryLine his = new HistoryLine();
		his.setJid(jid);
		his.setCCPingTransfer(cloudStorage);
		his.state = 0;
		his.sendOut = sendOut;
		his.packetId = packetId;
		return his;
	}
	
	public static HistoryLine createMessageEncrypted(JidUtils.Jid jid, Encrypted text, String packetId, boolean sendOut) {
		HistoryLine his = new HistoryLine();
		his.setJid(jid);
		his.setEncryptedText(text);
		his.state = 0;
		his.sendOut = sendOut;
		his.packetId = packetId;
		return his;
	}
	
	/**
	 * Delegates with subType 0, so a plain text record has type 0.
	 */
	public static HistoryLine createMessage(JidUtils.Jid jid, String message, String packetId, boolean sendOut) {
		return createMessage(jid, message, 0, packetId, sendOut);
	}

	public static HistoryLine createMessage(JidUtils.Jid jid, String message, int subType, String packetId, boolean sendOut) {
		HistoryLine his = new HistoryLine();
		his.setJid(jid);
		his.state = 0;
		his.type = subType;
		his.packetId = packetId;
		his.sendOut = sendOut;
		his.message = message;
		return his;
	}

	/**
	 * Always treated as incoming with type 9 and a null message.
	 */
	public static HistoryLine createFriendJoined(JidUtils.Jid jid, String packetId) {
		HistoryLine his = new HistoryLine();
		his.setJid(jid);
		his.state = 0;
		his.type = 9;
		his.packetId = packetId;
		his.sendOut = false;
		return his;
	}

	/**
	 * Resolves the peer from the recipient when sending and from the sender otherwise. The same
	 * extension chain as buildSingleArchive then picks the payload, and null is returned when the
	 * body is empty and no extension matches.
	 */
	public static HistoryLine buildSingle(Context mCtx, Message message, boolean sendOut, String accountNo) {
		HistoryLine his = null;
		String packetId = message.getPacketID();
		JidUtils.Jid jid = JidUtils.parse(sendOut ? message.getTo() : message.getFrom());
		String userId = ContactDAO.getPhoneNumberByUsername(mCtx, accountNo, jid.luser);

		// When the lookup finds a value, it replaces the resource and rebuilds the full jid; for
		// example, bare "a@h" with "123" becomes "a@h/123", which setJid then stores as contactNo.
		if (userId != null) {
			jid.lresource = userId;
			jid.jid = jid.bareJid + "/" + userId;
		}

		// The order of checks sets priority: a message that has both a contact and a location
		// extension is recorded only as a contact.
		ContactInfo contactInfo = (ContactInfo) message.getExtension("urn:xmpp:contact");

		if (contactInfo != null) {
			his = HistoryLine.createContact(jid, contactInfo, packetId, sendOut);
		} else {

			LocationInfo locationInfo = (LocationInfo) message.getExtension("urn:xmpp:location");

			if (locationInfo != null) {
				his = HistoryLine.createLocation(jid, locationInfo, packetId, sendOut);
			} else {
				MessageCCPingTransfer cloudStorage = (MessageCCPingTransfer) message
						.getExtension("urn:ccping:filetransfer");

				if (cloudStorage != null) {
					his = HistoryLine.createCCPingTransfer(jid, cloudStorage, packetId, sendOut);
				} else {
					CCPingFile ccpingfile = (CCPingFile) message.getExtension("urn:ccping:file");
					
					if (ccpingfile != null) {
						his = HistoryLine.createCCPingFile(jid, ccpingfile, packetId, sendOut);
					} else {
						Encrypted text = (Encrypted) message.getExtension("ccping:en");
						
						if (text != null) {
							his = HistoryLine.createMessageEncrypted(jid, text, packetId, sendOut);
						} else {
							if (StrUtils.isNotEmpty(message.getBody())) {
								his = HistoryLine.createMessage(jid, message.getBody(), packetId, sendOut);
							}
						}
					}
				}
			}
		}
		return his;
	}

	/**
	 * Does the same as buildSingle, but takes the jid and packet id from the caller, with no
	 * contact lookup.
	 */
	public static HistoryLine buildSingleArchive(JidUtils.Jid jid, Message message, String packetId, Boolean sendOut) {
		HistoryLine his = null;
		ContactInfo contactInfo = (ContactInfo) message.getExtension("urn:xmpp:contact");

		if (contactInfo != null) {
			his = HistoryLine.createContact(jid, contactInfo, packetId, sendOut);
		} else {
			LocationInfo locationInfo = (LocationInfo) message.getExtension("urn:xmpp:location");

			if (locationInfo != null) {
				his = HistoryLine.createLocation(jid, locationInfo, packetId, sendOut);
			} else {
				MessageCCPingTransfer cloudStorage = (MessageCCPingTransfer) message
						.getExtension("urn:ccping:filetransfer");
				if (cloudStorage != null) {
					his = HistoryLine.createCCPingTransfer(jid, cloudStorage, packetId, sendOut);
				} else {
					CCPingFile ccpingfile = (CCPingFile) message.getExtension("urn:ccping:file");
					
					if (ccpingfile != null) {
						his = HistoryLine.createCCPingFile(jid, ccpingfile, packetId, sendOut);
					} else {
						Encrypted encrypted = (Encrypted) message.getExtension("ccping:en");
						
						if (encrypted != null) {
							his = HistoryLine.createMessageEncrypted(jid, encrypted, packetId, sendOut);
						} else {
							if (StrUtils.isNotEmpty(message.getBody())) {
								his = HistoryLine.createMessage(jid, message.getBody(), packetId, sendOut);
							}
						}
					}
				}
			}
		}
		return his;
	}

	/**
	 * Group notices come first. Otherwise the extension chain matches the single builders except
	 * that "ccping:en" is not checked, and every result is tagged with the room.
	 */
	public static HistoryLine buildInGroup(String roomJid, JidUtils.Jid jid, Message message, boolean sendOut) {
		HistoryLine his = null;
		// A missing property, or one that is not an Integer, counts as 0, which means an ordinary
		// message.
		int notiType = message.getProperty("notifyType") instanceof Integer ? (Integer) message.getProperty("notifyType") : 0;
		String packetId = message.getPacketID();

		// For notices the record peer is the jid in notifyValue, not the sender. The type equals
		// notifyType, the text is empty, and sendOut is forced to false whatever was passed in.
		if (notiType == 1 || notiType == 2) {
			JidUtils.Jid fromJid = JidUtils.parse((String) message.getProperty("notifyValue"));
			// A notifyValue that does not parse is only logged, and the method returns null.
			if (fromJid == null) {
				Log.e(TAG, "Notifyvalue is not Jid " + message.getProperty("notifyValue"));
			} else {
				his = HistoryLine.createMessage(fromJid, "", notiType, packetId, false).withRoom(roomJid);
			}
		} else {
			ContactInfo contactInfo = (ContactInfo) message.getExtension("urn:xmpp:contact");

			if (contactInfo != null) {
				his = HistoryLine.createContact(jid, contactInfo, packetId, sendOut).withRoom(roomJid);
			} else {
				LocationInfo locationInfo = (LocationInfo) message
						.getExtension("urn:xmpp:location");

				if (locationInfo != null) {
					his = HistoryLine.createLocation(jid, locationInfo, packetId, sendOut).withRoom(roomJid);
				} else {
					MessageCCPingTransfer cloudStorage = (MessageCCPingTransfer) message
							.getExtension("urn:ccping:filetransfer");

					if (cloudStorage != null) {
						his = HistoryLine.createCCPingTransfer(jid, cloudStorage, packetId, sendOut).withRoom(roomJid);
					} else {
						CCPingFile ccpingfile = (CCPingFile) message
								.getExtension("urn:ccping:file");

						if (ccpingfile != null) {
							his = HistoryLine.createCCPingFile(jid, ccpingfile, packetId, sendOut).withRoom(roomJid);
						} else if (StrUtils.isNotEmpty(message.getBody())) {
							his = HistoryLine.createMessage(jid, message.getBody(), packetId, sendOut)
									.withRoom(roomJid);
						}
					}
				}
			}
		}
		return his;
	}
}
