/*
 * Receives message carbons from the XMPP server and hands the wrapped original message to the
 * service. setup registers a listener filtered on the forwarding extension, then sends the enable
 * request. reconnect sends only the request again, because the listener stays registered on the
 * connection. handleCarbon processes each matched packet: it keeps only copies sent from the
 * account's own bare address and drops chat-state notices other than active. destroy removes the
 * listener and clears the connection reference, after which enableCarbons sends nothing.
 */
package com.privotra.thetachat.mgr;

import android.util.Log;

import com.privotra.thetachat.service.ServerService;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.provider.MessageCarbonProvider;

public class CarbonHandler extends XmppHandler 
{
    public static final String CHATSTATE_XMLNS = "http://jabber.org/protocol/chatstates";

    private static String TAG = CarbonHandler.class.getSimpleName();
    private PacketFilter packetFilter;
    private PacketListener packetListener;

    public CarbonHandler(ServerService service) 
    {
    	super(service);
        // The filter admits any packet carrying the forwarding extension. handleCarbon also
        // requires the carbon extension, so other forwarded packets that pass this filter are
        // ignored there.
        packetFilter = new PacketExtensionFilter("urn:xmpp:forward:0");
    }

    @Override
    public void reconnect()
    {
        enableCarbons();
    }
    
    @Override
    protected boolean setup() 
    {
        packetListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                handleCarbon(packet);
            }
        };
      
        mConn.addPacketListener(packetListener, packetFilter);
        // The listener is registered before the enable request is sent, so copies the server
        // starts sending right after it accepts are already caught.
        enableCarbons();
        return true;
    }

    /** Carbons are per session: the server copies messages to this resource only once asked (XEP-0280). */
    private void enableCarbons()
    {
        IQ enable = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<enable xmlns=\"urn:xmpp:carbons:2\"/>";
            }
        };
        // The request must have type set, because a Smack IQ defaults to get.
        enable.setType(IQ.Type.SET);
        if (mConn != null)
            mConn.sendPacket(enable);
    }

    private void handleCarbon(Packet packet) 
    {
        try 
        {
	        final Message message = (Message) packet;
	        MessageCarbonProvider.ForwardedMessage fwd =
            	(MessageCarbonProvider.ForwardedMessage) message.getExtension("urn:xmpp:forward:0");
	        if (fwd != null)
	        {
		        MessageCarbonProvider.MessageCarbon carbon = 
		        (MessageCarbonProvider.MessageCarbon) message.getExtension("urn:xmpp:carbons:1");
		        if (carbon != null)
		        {
		            // This compares bare addresses without case. For example, a sender
		            // "alice@host" and a user "Alice@host/phone" both reduce to the same bare
		            // address and match.
		            if (!isFromOwnAccount(message)) {
		                return;
		            }
		            ChatStateExtension chatState = (ChatStateExtension) message.getExtension(CHATSTATE_XMLNS);
		            // Chat-state notices are dropped unless their element is active. A copy with
		            // no chat-state extension passes.
		            if (chatState != null && !"active".equals(chatState.getElementName())) {
		                return;
		            }
		        	final Message ori = fwd.oriMessage;
		        	// The service gets the unwrapped original message rather than the carbon
		        	// wrapper, together with the sent flag parsed from the carbon element.
		        	mService.handleSingle(ori, true, carbon.sent);
		        }
	        }
        }
        catch(Exception ex)
        {
        	// Any failure is logged and swallowed, so one bad packet does not escape the listener.
        	// This includes a ClassCastException when the packet is not a Message.
        	Log.e(TAG, "err", ex);
        }
    }

    private boolean isFromOwnAccount(Message message)
    {
        final String from = message.getFrom();
        final String user = mConn != null ? mConn.getUser() : null;
        // A missing sender or no logged-in user counts as not own, so the carbon is dropped.
        if (from == null || user == null) {
            return false;
        }
        return StringUtils.parseBareAddress(from).equalsIgnoreCase(StringUtils.parseBareAddress(user));
    }

	@Override
	public void destroy() 
	{
		if (mConn != null)
    	{
			// The listener is removed while the connection reference still exists. Once mConn is
			// null, a second destroy does nothing.
			mConn.removePacketListener(packetListener);
			packetListener = null;
    		mConn = null;
    	}
	}
}
