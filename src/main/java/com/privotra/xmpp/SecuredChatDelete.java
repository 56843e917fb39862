/*
 * Writes and reads a single empty element with an optional thread attribute. toXML escapes the
 * thread and leaves the attribute out when it is null. The nested Provider builds an instance from
 * that attribute, then moves the parser to the element's own end tag.
 */
package com.privotra.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Message extension telling the peer that a secured chat was removed:
 * <delete xmlns=(XMLNS) thread/>, thread being the secured thread id.
 */
public class SecuredChatDelete implements PacketExtension {
	public static final String XMLNS = "urn:ccping:secured-chat";
	public static final String ELEMENT = "delete";
	public String thread;
	
	public SecuredChatDelete() {
	}
	
	public SecuredChatDelete(String thread) {
		this.thread = thread;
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
		if (thread != null)
			buf.append(" thread=\"").append(StringUtils.escapeForXML(thread)).append("\"");
		buf.append(" />");
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			SecuredChatDelete obj = new SecuredChatDelete(parser.getAttributeValue(null, "thread"));
			int depth = parser.getDepth();
			// Skips any child content. Only an END_TAG back at the starting depth ends the loop,
			// so the end tag of a nested element does not stop it early.
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			}
			return obj;
		}
	}
}
