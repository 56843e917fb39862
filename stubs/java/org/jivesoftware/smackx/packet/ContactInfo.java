/*
 * Stand-in for the ContactInfo class of the app maker's modified Smack (stock Smack 3.2.1 has
 * none): a message extension carrying a shared contact card,
 * <contact xmlns="urn:xmpp:contact" first last><item jid number userid/>...</contact>,
 * with its provider. fullName is kept on the device only.
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ContactInfo implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:contact";
    public static final String ELEMENT = "contact";

    public String first;
    public String last;
    public String fullName;
    public List<Item> items = new ArrayList<Item>();

    public static class Item {
        public String jid;
        public String number;
        public String userid;
    }

    public String getElementName() {
        return ELEMENT;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /** Also the plain text of a secured payload, read back by com.privotra.xmpp.Encrypted. */
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\"");
        attr(buf, "first", first);
        attr(buf, "last", last);
        buf.append(">");
        for (Item item : items) {
            buf.append("<item");
            attr(buf, "jid", item.jid);
            attr(buf, "number", item.number);
            attr(buf, "userid", item.userid);
            buf.append("/>");
        }
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }

    private static void attr(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
        }
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            ContactInfo info = new ContactInfo();
            info.first = parser.getAttributeValue(null, "first");
            info.last = parser.getAttributeValue(null, "last");
            int depth = parser.getDepth();
            int eventType;
            while (!((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    Item item = new Item();
                    item.jid = parser.getAttributeValue(null, "jid");
                    item.number = parser.getAttributeValue(null, "number");
                    item.userid = parser.getAttributeValue(null, "userid");
                    info.items.add(item);
                }
            }
            return info;
        }
    }
}
