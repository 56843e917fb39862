package com.privotra.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Message extension asking the receiver to destroy the message:
 * <expiry xmlns=(XMLNS) type time/>. type is "s" (counted from sending),
 * "d" (from delivery) or "r" (from reading); time is the wait in seconds, as text.
 */
public class MessageExpiry implements PacketExtension {
	public static final String XMLNS = "urn:ccping:messageexpiry";
	public static final String ELEMENT = "expiry";
	public String type;
	public String time;
	
	public MessageExpiry() {
	}
	
	public MessageExpiry(String type, String time) {
		this.type = type;
		this.time = time;
	}
	
	/**
	 * Same mapping as HistoryLine.withExpiry: options 1-3 give "s", 4-6 "r", 7-9 "d", each group
	 * waiting 60, 180 or 300 seconds.
	 */
	public MessageExpiry(int option) {
		// Outside 1-9 both fields stay null, and toXML writes a bare expiry element.
		if (option >= 1 && option <= 9) {
			this.type = option <= 3 ? "s" : option <= 6 ? "r" : "d";
			// The wait comes from the position inside the group, e.g. option 5 gives "r" and
			// (5-1)%3 = 1, so 180.
			this.time = String.valueOf(new int[] {60, 180, 300}[(option - 1) % 3]);
		}
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return XMLNS;
	}
	
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
		if (type != null)
			buf.append(" type=\"").append(StringUtils.escapeForXML(type)).append("\"");
		if (time != null)
			buf.append(" time=\"").append(StringUtils.escapeForXML(time)).append("\"");
		buf.append(" />");
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Both values are kept as sent text; they are not checked against "s", "d" or "r", or
			// as numbers.
			MessageExpiry obj = new MessageExpiry(parser.getAttributeValue(null, "type"),
					parser.getAttributeValue(null, "time"));
			int depth = parser.getDepth();
			// Skips any children up to this element's own end tag.
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			}
			return obj;
		}
	}
}
