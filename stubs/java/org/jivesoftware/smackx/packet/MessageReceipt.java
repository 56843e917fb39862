/*
 * Stand-in for the MessageReceipt class of the app maker's modified Smack (stock Smack 3.2.1 has
 * none): XEP-0184 message delivery receipts, <request xmlns="urn:xmpp:receipts"/> on a sent
 * message and <received xmlns="urn:xmpp:receipts" id="..."/> in the answer, with its provider.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class MessageReceipt implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String REQUEST = "request";
    public static final String RECEIVED = "received";

    private final boolean request;
    private final String packetID;

    /** A receipt request. */
    public MessageReceipt() {
        this(true, null);
    }

    /** A receipt for the message whose packet id is given. */
    public MessageReceipt(String packetID) {
        this(false, packetID);
    }

    private MessageReceipt(boolean request, String packetID) {
        this.request = request;
        this.packetID = packetID;
    }

    public boolean isRequest() {
        return request;
    }

    /** The id of the message this receipt acknowledges; null for a request. */
    public String getPacketID() {
        return packetID;
    }

    public String getElementName() {
        return request ? REQUEST : RECEIVED;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(NAMESPACE).append("\"");
        if (packetID != null) {
            buf.append(" id=\"").append(StringUtils.escapeForXML(packetID)).append("\"");
        }
        buf.append("/>");
        return buf.toString();
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            MessageReceipt receipt = REQUEST.equals(parser.getName()) ? new MessageReceipt()
                    : new MessageReceipt(parser.getAttributeValue(null, "id"));
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            }
            return receipt;
        }
    }
}
