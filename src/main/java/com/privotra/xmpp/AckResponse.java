package com.privotra.xmpp;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Reply to AckRequest, carrying the direction that was enabled.
 */
public class AckResponse extends Packet {
	public static final String XMLNS = "urn:ccping:sm";
	/** Element name of the packet extension. */
	public static final String ENABLED = "enabled";
	/**
	 * These codes are ints while dir is a String, so comparing them needs a conversion.
	 */
	public static final int SERVER_TO_CLIENT = 1;
	public static final int CLIENT_TO_SERVER = 2;
	public static final int BOTH_WAYS = 3;
	public String dir;
	
	public String getDir() {
		return dir;
	}
	
	public void setDir(String dir) {
		this.dir = dir;
	}
	
	public AckResponse() {
		super();
	}

	public AckResponse(String dir) {
		super();
		this.dir = dir;
	}
	
	/**
	 * Returns the XML element name of the extension sub-packet root element.
	 * Always returns "enabled"
	 * 
	 * @return the XML element name of the packet extension.
	 */
	public String getElementName() {
		return ENABLED;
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
		// Produces e.g. <enabled dir="3" xmlns="urn:ccping:sm" />; dir is escaped before being
		// placed in the attribute.
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" dir=\"")
				.append(StringUtils.escapeForXML(dir)).append("\"");
		buf.append(" xmlns=\"").append(getNamespace()).append("\"");
		buf.append(" />");
		return buf.toString();
	}
}
