package com.privotra.xmpp;

import com.privotra.thetachat.db.DbProvider;
import com.privotra.thetachat.util.StrUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Message extension for a file uploaded to the app's own server:
 * <filetransfer xmlns=(XMLNS) name size type key url/>.
 * type goes on the wire as the attachment description; localPath stays on this device.
 */
public class MessageCCPingTransfer implements PacketExtension {
	public static final String XMLNS = "urn:ccping:filetransfer";
	public static final String ELEMENT = "filetransfer";
	public String name;
	public long size;
	public int type;
	public String key;
	public String url;
	public String localPath;
	
	public MessageCCPingTransfer() {
	}
	
	/**
	 * key and url stay null here, so toXML leaves them out.
	 */
	public MessageCCPingTransfer(String name, long size, int type) {
		this.name = name;
		this.size = size;
		this.type = type;
	}
	
	public MessageCCPingTransfer(String name, long size, int type, String key, String url) {
		this(name, size, type);
		this.key = key;
		this.url = url;
	}
	
	/**
	 * Returns this so that the local path can be chained onto a constructor.
	 */
	public MessageCCPingTransfer localPath(String localPath) {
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
		// Attributes are written in the order name, size, type, key, url. Null name, key and url
		// are omitted; size and type are always written.
		if (name != null)
			buf.append(" name=\"").append(StringUtils.escapeForXML(name)).append("\"");
		buf.append(" size=\"").append(size).append("\"");
		// Written with getAttachDesc and read with getAttachType; both must map the same values.
		buf.append(" type=\"").append(DbProvider.History.Type.getAttachDesc(type)).append("\"");
		if (key != null)
			buf.append(" key=\"").append(StringUtils.escapeForXML(key)).append("\"");
		if (url != null)
			buf.append(" url=\"").append(StringUtils.escapeForXML(url)).append("\"");
		buf.append(" />");
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			MessageCCPingTransfer obj = new MessageCCPingTransfer();
			// Attributes that are absent stay null.
			obj.name = parser.getAttributeValue(null, "name");
			// A missing size falls back to 0.
			obj.size = StrUtils.parseLong(parser.getAttributeValue(null, "size"), 0);
			obj.type = DbProvider.History.Type.getAttachType(parser.getAttributeValue(null, "type"));
			// In secured V0 chats key and url arrive encrypted and are decrypted on download, so
			// the url is taken as sent rather than rebuilt from the key.
			obj.key = parser.getAttributeValue(null, "key");
			obj.url = parser.getAttributeValue(null, "url");
			int depth = parser.getDepth();
			// Skips children up to this element's end tag, the END_TAG at the start tag's depth.
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			}
			return obj;
		}
	}
}
