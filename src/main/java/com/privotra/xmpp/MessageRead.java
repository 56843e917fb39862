/*
 * Carries packet ids marked as read. listMsg holds the ids, filled by the string constructor when
 * sending or by Provider when receiving. toXML writes one msg child per entry, in list order, and
 * Provider collects each msg child's id until the read element closes.
 */
package com.privotra.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Message extension marking received messages as read, one <msg id/> per packet id:
 * <read xmlns=(XMLNS)><msg id="..."/>...</read>.
 */
public class MessageRead implements PacketExtension {
	public static final String XMLNS = "urn:ccping:messageread";
	public static final String ELEMENT = "read";
	public List<String> listMsg = new ArrayList<String>();
	
	public MessageRead() {
	}
	
	/**
	 * Takes the packet ids joined by ";" as ChatScr builds them, e.g. "a;b;c".
	 */
	public MessageRead(String ids) {
		// Empty pieces are dropped: "a;;b;" gives [a, b], and "" gives an empty list, which
		// becomes a read element with no msg children.
		for (String id : ids.split(";")) {
			if (id.length() > 0)
				listMsg.add(id);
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
		buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
		for (String id : listMsg) {
			buf.append("<msg id=\"").append(StringUtils.escapeForXML(id)).append("\" />");
		}
		// Always an explicit closing tag, even with no ids.
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			MessageRead obj = new MessageRead();
			int depth = parser.getDepth();
			int eventType;
			// The loop stops only at an end tag at the read element's own depth. The end tag of a
			// msg child sits one level deeper, so it does not stop the loop.
			while (!((eventType = parser.next()) == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				// Children other than msg are skipped, and so is a msg without an id.
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("msg")) {
					String id = parser.getAttributeValue(null, "id");
					if (id != null)
						obj.listMsg.add(id);
				}
			}
			return obj;
		}
	}
}
