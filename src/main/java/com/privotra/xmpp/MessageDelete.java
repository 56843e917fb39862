/*
 * Writes and reads the delete extension. toXML puts each of from, to and pid on the element only
 * when it is set, escaped for XML. Provider reads the same three attributes back, leaving any
 * absent one null. So values written by toXML come back unchanged after parsing.
 */
package com.privotra.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Message extension asking the peers to remove one sent message:
 * <delete xmlns=(XMLNS) from to pid/>, where pid is the packet id of the
 * message to remove, from the author's jid and to the chat target.
 */
public class MessageDelete implements PacketExtension {
	public static final String XMLNS = "urn:ccping:message-delete";
	public static final String ELEMENT = "delete";
	public String from;
	public String to;
	public String pid;
	
	public MessageDelete() {
	}
	
	public MessageDelete(String from, String to, String pid) {
		this.from = from;
		this.to = to;
		this.pid = pid;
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
		// A null field is left out instead of written as an empty attribute, so the receiver's
		// Provider gets null for it too.
		if (from != null)
			buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append("\"");
		if (to != null)
			buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append("\"");
		if (pid != null)
			buf.append(" pid=\"").append(StringUtils.escapeForXML(pid)).append("\"");
		// Self-closing: the element carries no children.
		buf.append(" />");
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			MessageDelete obj = new MessageDelete(parser.getAttributeValue(null, "from"),
					parser.getAttributeValue(null, "to"), parser.getAttributeValue(null, "pid"));
			// Depth of this element's start tag. Reading on until an end tag at that same depth
			// skips any children and leaves the parser on </delete>, where the caller expects it.
			int depth = parser.getDepth();
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			}
			return obj;
		}
	}
}
