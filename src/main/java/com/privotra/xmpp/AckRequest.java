package com.privotra.xmpp;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks the peer to enable acknowledgements; dir holds one of the direction string codes below.
 */
public class AckRequest extends Packet {
	public static final String XMLNS = "urn:ccping:sm";
	/** Element name of the packet extension. */
	public static final String ENABLE = "enable";
	/**
	 * Direction codes are sent as text: "1", "2" or "3", with "3" meaning both ways.
	 */
	public static final String SERVER_TO_CLIENT = "1";
	public static final String CLIENT_TO_SERVER = "2";
	public static final String BOTH_WAYS = "3";
	public String dir;
	
	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public AckRequest() {
		super();
	}
	
	public AckRequest(String dir) {
		super();
		this.dir = dir;
	}
	
	/**
	 * Returns the XML element name of the extension sub-packet root element.
	 * Always returns "enable"
	 * 
	 * @return the XML element name of the packet extension.
	 */
	public String getElementName() {
		return ENABLE;
	}

	/**
	 * Returns the XML namespace of the extension sub-packet root element.
	 * Always returns "urn:ccping:sm".
	 * 
	 * @return the XML namespace of the packet extension.
	 */
	public String getNamespace() {
		return XMLNS;
	}
	
	@Override
	public String toXML() {
		// Produces e.g. <enable dir="3" xmlns="urn:ccping:sm" />; dir is escaped before being
		// placed in the attribute.
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" dir=\"")
				.append(StringUtils.escapeForXML(dir)).append("\"");
		buf.append(" xmlns=\"").append(getNamespace()).append("\"");
		buf.append(" />");
		return buf.toString();
	}

}
