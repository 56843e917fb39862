package com.privotra.xmpp;

import com.privotra.thetachat.db.DbProvider;
import com.privotra.thetachat.util.StrUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Message extension for a file shared as a link: <file xmlns=(XMLNS) name type url size/>.
 * type goes on the wire as the attachment description ("photo", "video", "voice", "other").
 * localPath and dBoxPath stay on this device and are not sent.
 */
public class CCPingFile implements PacketExtension {
	public static final String XMLNS = "urn:ccping:file";
	public static final String ELEMENT = "file";
	public String name;
	public int type;
	public String url;
	public long size;
	public String localPath;
	public String dBoxPath;
	
	public CCPingFile() {
	}
	
	public CCPingFile(String name, int type, String url, long size) {
		this.name = name;
		this.type = type;
		this.url = url;
		this.size = size;
	}
	
	/**
	 * Returns this so that the local path can be chained onto the constructor.
	 */
	public CCPingFile localPath(String localPath) {
		this.localPath = localPath;
		return this;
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
		// Also the plain text of a V2 secured payload, read back by Encrypted.parseDecryptedText.
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
		// name and url are omitted when null; type and size are always written.
		if (name != null)
			buf.append(" name=\"").append(StringUtils.escapeForXML(name)).append("\"");
		// type is written with getAttachDesc and read back with getAttachType, so the two must
		// agree for the value to survive the round trip.
		buf.append(" type=\"").append(DbProvider.History.Type.getAttachDesc(type)).append("\"");
		if (url != null)
			buf.append(" url=\"").append(StringUtils.escapeForXML(url)).append("\"");
		buf.append(" size=\"").append(size).append("\"");
		buf.append(" />");
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			CCPingFile obj = new CCPingFile();
			// An attribute that is absent reads as null.
			obj.name = parser.getAttributeValue(null, "name");
			obj.type = DbProvider.History.Type.getAttachType(parser.getAttributeValue(null, "type"));
			obj.url = parser.getAttributeValue(null, "url");
			// A missing size falls back to 0.
			obj.size = StrUtils.parseLong(parser.getAttributeValue(null, "size"), 0);
			// Leaves the parser on this element's end tag.
			int depth = parser.getDepth();
			// Skips any child content. An END_TAG at the start tag's depth is this element's own
			// end tag.
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			}
			return obj;
		}
	}
}
