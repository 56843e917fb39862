package com.privotra.thetachat.mgr;

import android.util.Log;

import com.privotra.thetachat.service.ServerService;

import org.jivesoftware.smack.Connection;

/**
 * Base of the handlers that ServerService sets up on each login, reconnects after Smack's
 * automatic re-login and destroys when it clears the XMPP state.
 */
public abstract class XmppHandler {
	private static String TAG = XmppHandler.class.getSimpleName();

	protected ServerService mService;
	protected Connection mConn;
	private boolean done = false;

	public XmppHandler(ServerService service) {
		mService = service;
	}

	/**
	 * Registers the handler on mConn; true when it is set up.
	 */
	protected boolean setup() {
		return true;
	}

	/**
	 * Sets the handler up on conn, again when conn is a new connection or the last setup failed.
	 * An exception from setup is logged here so the other handlers still get set up.
	 */
	public boolean ensureSetup(Connection conn) {
		if (conn == null) {
			return false;
		}
		// A new connection is always set up. The same connection is set up again only after its
		// last setup failed.
		if (conn != mConn || !done) {
			mConn = conn;
			try {
				done = setup();
			} catch (Exception e) {
				Log.e(TAG, getClass().getSimpleName() + " setup failed", e);
				done = false;
			}
		}
		return done;
	}

	/**
	 * Called after the same connection logged in again; nothing to do by default.
	 */
	public void reconnect() {
	}

	public void destroy() {
		// After this, the next ensureSetup sets the handler up again, even on a previous
		// connection.
		mConn = null;
		done = false;
	}

	protected boolean isLoggedIn() {
		return mService.isLoggedIn();
	}
}
