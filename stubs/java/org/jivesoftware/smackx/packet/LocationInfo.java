/*
 * Stand-in for the LocationInfo class of the app maker's modified Smack (stock Smack 3.2.1 has
 * none): a message extension carrying a position, <location xmlns="urn:xmpp:location" x y/>
 * with x the latitude and y the longitude, with its provider.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class LocationInfo implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:location";
    public static final String ELEMENT = "location";

    public double x;
    public double y;

    public LocationInfo(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public String getElementName() {
        return ELEMENT;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /** Also the plain text of a secured payload, read back by com.privotra.xmpp.Encrypted. */
    public String toXML() {
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\" x=\"" + x + "\" y=\"" + y + "\"/>";
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            LocationInfo info = new LocationInfo(Double.parseDouble(parser.getAttributeValue(null, "x")),
                    Double.parseDouble(parser.getAttributeValue(null, "y")));
            int depth = parser.getDepth();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            }
            return info;
        }
    }
}
