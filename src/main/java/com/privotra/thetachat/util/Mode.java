package com.privotra.thetachat.util;

/**
 * Where the app's servers are: the XMPP server and the HTTP backend, both on this machine.
 */
public class Mode {

    /** XMPP host; ConnectionConfiguration takes it as the service name too. */
    public static final String SERVER = "localhost";
    /**
     * Standard XMPP client port.
     */
    public static final int PORT = 5222;

    /** "@" + XMPP domain: username + JID_TAG is a bare JID. */
    public static final String JID_TAG = "@" + SERVER;

    /** Multi-user chat service of the XMPP server. */
    public static final String MUC_SERVICE = "conference." + SERVER;
    /**
     * Room name + CONF_JID_TAG is the room's bare address.
     */
    public static final String CONF_JID_TAG = "@" + MUC_SERVICE;

    /** HTTP backend prefix, without a trailing slash: RemoteMethods paths start with "/". */
    public static final String URL = "http://" + SERVER + ":8090";

    /** Sender id passed to the push registration. */
    public static final String GCM_SENDER_ID = "000000000000";
}
