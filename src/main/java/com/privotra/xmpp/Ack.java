package com.privotra.xmpp;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The acknowledge packet is send by the server to client or other way round to
 * indicate that a particular message has been received.
 */
public class Ack extends Packet {

    public static final String XMLNS = "urn:ccping:sm";
    /** Element name of the packet extension. */
    public static final String ACK = "ack";
    /**
     * Shared by all instances; the Ack(boolean) constructor changes this global flag, not anything
     * on the new packet.
     */
    public static boolean enabled = false;
    public String msgid;

    public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public Ack() {
        super();
    }

    public Ack(String id) {
        super();
        msgid = id;
    }
    
    public Ack(boolean isEnabled) {
        super();
        setEnabled(isEnabled);
    }

    /**
     * Returns the XML element name of the extension sub-packet root element.
     * Always returns "ack"
     *
     * @return the XML element name of the packet extension.
     */
    public String getElementName() {
        return ACK;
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
        // Produces a self-closing element such as <ack msgid="abc" xmlns="urn:ccping:sm" />; msgid
        // is escaped so quotes or ampersands cannot break the attribute.
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" msgid=\"").
            append(StringUtils.escapeForXML(msgid)).append("\"");
        buf.append(" xmlns=\"").append(getNamespace()).append("\"");
        buf.append(" />");
        return buf.toString();
    }
}
