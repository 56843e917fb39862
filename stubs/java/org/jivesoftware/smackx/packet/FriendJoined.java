/*
 * Stand-in for the FriendJoined class of the app maker's modified Smack (stock Smack 3.2.1 has
 * none): the notice the server side sends (from its admin account) when a contact registers,
 * <joined xmlns=(NAMESPACE) user phone oriphone/>: user is the new account's
 * XMPP user name, phone its number, oriphone the number as the contact was stored before (may
 * be absent). With its provider.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class FriendJoined implements PacketExtension {

    public static final String NAMESPACE = "urn:ccping:friend-joined";
    public static final String ELEMENT = "joined";

    public String user;
    public String phoneNo;
    public String oriPhone;

    public String getElementName() {
        return ELEMENT;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\"");
        if (user != null) buf.append(" user=\"").append(StringUtils.escapeForXML(user)).append("\"");
        if (phoneNo != null) buf.append(" phone=\"").append(StringUtils.escapeForXML(phoneNo)).append("\"");
        if (oriPhone != null) buf.append(" oriphone=\"").append(StringUtils.escapeForXML(oriPhone)).append("\"");
        buf.append("/>");
        return buf.toString();
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            FriendJoined joined = new FriendJoined();
            joined.user = parser.getAttributeValue(null, "user");
            joined.phoneNo = parser.getAttributeValue(null, "phone");
            joined.oriPhone = parser.getAttributeValue(null, "oriphone");
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            }
            return joined;
        }
    }
}
