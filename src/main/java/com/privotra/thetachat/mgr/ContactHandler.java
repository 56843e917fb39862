/*
 * Sends contact cards over XMPP and builds the card extension from stored contacts. sendContact
 * packs each stored contact of one person into a ContactInfo and records a HistoryLine for it.
 * When logged in, it also sends a message carrying that extension and an optional expiry. pack is
 * static and needs no connection. addToExisting passes a received card's items to ContactManager.
 */
package com.privotra.thetachat.mgr;

import com.privotra.thetachat.beans.Contact;
import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.db.ContactDAO;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.StrUtils;
import com.privotra.xmpp.MessageExpiry;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.ContactInfo;

public class ContactHandler extends XmppHandler
{
	private static String TAG = ContactHandler.class.getSimpleName();
	
	public ContactHandler(ServerService service) 
	{
		super(service);
	}
	
	public HistoryLine sendContact(String ccping, int pid, String sysid, boolean group, int expiry) 
	{
		final List<Contact> contacts = ContactDAO.getContactsByPesonId(mService, pid);
		// A group send has no contact jid. The room name is set on the line instead.
		final JidUtils.Jid jid = group ? null : JidUtils.parse(ccping);
		final ContactInfo info = pack(contacts);
        final HistoryLine line = HistoryLine.createContact(jid, info, mService.createId(), true).withEncrypted(sysid, null)
        		.withExpiry(expiry);
        if (group)
        	line.withRoom(ccping);
        if (!isLoggedIn())
        {
        	// Offline, the line is only saved, with packet state 6, and is still returned.
        	line.packetState = 6;
        	mService.saveMessage(line, false);
        }
        else
        {
	        // The line is saved before sending, so it stays stored even when sending fails and
	        // null is returned.
	        mService.saveMessage(line, false);
	        final Message message = mService.createMessage(group, ccping);
	        // The packet id and thread are copied from the line, so the sent message matches its
	        // stored history entry.
	        message.setPacketID(line.packetId);
	        message.setThread(line.thread);
	        message.addExtension(info);
	        // The expiry extension is added only for a positive expiry. Zero or less sends none.
	        if (expiry > 0)
	        {
	            message.addExtension(new MessageExpiry(expiry));
	        }
	        final boolean sent = mService.sendMessage(line, message, jid);
	        if (!sent)
	        	return null;
        }
        return line;
	}
	
	public static ContactInfo pack(List<Contact> contacts) 
	{
		final ContactInfo info = new ContactInfo();
		for (int i = 0; i < contacts.size(); i++)
		{			
			final Contact existing = contacts.get(i);
			// A non-numeric sysId throws NumberFormatException. A value above 0 marks a contact
			// that is in the address book.
			final boolean inAddrBook = Integer.parseInt(existing.getSysId()) > 0;
			final ContactInfo.Item item = new ContactInfo.Item();
			// The card's name comes only from the first contact. An empty list returns a card with
			// no items and first left null.
			if (info.first==null)
			{
				info.first = existing.getShortName();
				info.last = "";
			}
			
			item.number = existing.getPhoneNo();
			if (existing.isCCPing())
			{
			    // The jid is the username plus Mode.JID_TAG, or empty when there is no username.
			    // Contacts that are not CCPing carry only the phone number.
			    item.jid = StrUtils.isNotEmpty(existing.getUsername()) ? existing.getUsername() + Mode.JID_TAG : "";
			    item.userid = inAddrBook ? "" : StrUtils.isNotEmpty(existing.getUserId()) ? existing.getUserId() : "";
			}			
			info.items.add(item);
		}
		return info;
	}

	@Override
	public void destroy() {
		if (mConn != null)
    	{
    		mConn = null;
    	}
	}
	
	public static boolean addToExisting(ServerService service, ContactInfo info, int pid) 
	{
		// The card's items are merged into person pid. The result is what ContactManager reports.
		return ContactManager.addToExisting(service, pid, info.items);
	}
}
