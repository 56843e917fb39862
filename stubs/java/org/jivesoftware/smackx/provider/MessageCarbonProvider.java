/*
 * Stand-in for the MessageCarbonProvider of the app maker's modified Smack (stock Smack 3.2.1 has
 * no XEP-0280 support): parses message carbons in the carbons:1 layout the app reads, where
 * <sent/> or <received/> (urn:xmpp:carbons:1) and <forwarded> (urn:xmpp:forward:0, holding the
 * copied <message>) are both direct children of the wrapping message.
 * The server here speaks carbons:2, which nests <forwarded> inside <sent>/<received>
 * (urn:xmpp:carbons:2): such an element gives the same MessageCarbon, and its <forwarded> is left
 * to the message parser, which then reads it as the next child, as in the carbons:1 layout.
 */
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

public class MessageCarbonProvider implements PacketExtensionProvider {

    public static final String CARBONS_NAMESPACE = "urn:xmpp:carbons:1";
    private static final String CARBONS_2_NAMESPACE = "urn:xmpp:carbons:2";
    public static final String FORWARD_NAMESPACE = "urn:xmpp:forward:0";

    /** <sent/> (a copy of a message this account sent from another resource) or <received/>. */
    public static class MessageCarbon implements PacketExtension {
        public boolean sent;

        public MessageCarbon(boolean sent) {
            this.sent = sent;
        }

        public String getElementName() {
            return sent ? "sent" : "received";
        }

        public String getNamespace() {
            return CARBONS_NAMESPACE;
        }

        public String toXML() {
            return "<" + getElementName() + " xmlns=\"" + CARBONS_NAMESPACE + "\"/>";
        }
    }

    /** <forwarded> with the copied message. */
    public static class ForwardedMessage implements PacketExtension {
        public Message oriMessage;

        public ForwardedMessage(Message oriMessage) {
            this.oriMessage = oriMessage;
        }

        public String getElementName() {
            return "forwarded";
        }

        public String getNamespace() {
            return FORWARD_NAMESPACE;
        }

        public String toXML() {
            return "<forwarded xmlns=\"" + FORWARD_NAMESPACE + "\">"
                    + (oriMessage != null ? oriMessage.toXML() : "") + "</forwarded>";
        }
    }

    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String name = parser.getName();
        int depth = parser.getDepth();
        if ("forwarded".equals(name)) {
            Message message = null;
            int eventType;
            while (!((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                // parseMessage leaves the parser on </message>; other children (delay) are skipped.
                if (eventType == XmlPullParser.START_TAG && parser.getDepth() == depth + 1
                        && "message".equals(parser.getName())) {
                    message = (Message) PacketParserUtils.parseMessage(parser);
                }
            }
            return new ForwardedMessage(message);
        }
        if (CARBONS_2_NAMESPACE.equals(parser.getNamespace())) {
            // the parser stays on <sent>/<received>: its <forwarded> child is parsed next
            return new MessageCarbon("sent".equals(name));
        }
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
        }
        return new MessageCarbon("sent".equals(name));
    }
}
