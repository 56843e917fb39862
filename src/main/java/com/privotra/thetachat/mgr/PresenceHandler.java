/*
 * Keeps the account's presence and vCard in step with the server over a Smack connection. setup()
 * loads shared preferences and the local broadcast manager, sends an online presence and registers
 * a listener for every incoming Presence packet. The listener re-announces the stored presence
 * when this account's own session is replaced or goes unavailable. It also turns directed "dnd"
 * unavailable presences from contacts into a local broadcast. The vCard and directed-presence
 * methods need setup() to have run first, because they read mPrefs, mLocalBroadcastManager and
 * mConn.
 */
package com.privotra.thetachat.mgr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.JidUtils.Jid;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smackx.packet.VCard;

public class PresenceHandler extends XmppHandler {

	private static String TAG = PresenceHandler.class.getSimpleName();	

	private LocalBroadcastManager mLocalBroadcastManager = null;
	private SharedPreferences mPrefs = null;
	private PacketListener packetListener = null;
	
	
	public PresenceHandler(ServerService service) {
		super(service);
	}
	
	@Override
	protected boolean setup() {
		mPrefs = Prefs.get(mService);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mService);
		if(mService!=null) mService.sendPresenceOnline();	
		
		// The listener is registered through mConn below, and destroy() removes this same
		// instance, so the field must keep this reference.
		packetListener = new PacketListener() {
				
			@Override
			public void processPacket(Packet packet) {
				final Presence presence = (Presence) packet;
				try {
				// Any failure in this block is swallowed by the catch below. That includes a bad
				// sender address, or a presence with no status, where equalsIgnoreCase throws.
				// Either way the packet is dropped.
				final Jid jidFrom = JidUtils.parse(presence.getFrom());
				
					if( presence.getType() == Presence.Type.available ) {					
						// contains() on origin also matches other resources of the same account,
						// so it catches the session that took over this connection.
						if( jidFrom.origin.contains( mService.getAccountUserBareJid() )) {						
							String status = presence.getStatus();
							if( status.equalsIgnoreCase("Replaced by new connection xmpp") || status.equalsIgnoreCase("Replaced by new connection") ) {
								// Saves an available presence with priority 128 and mode chat,
								// then resends it, so this client announces itself again after
								// being displaced.
								Presence p = new Presence(Type.available, null, 128, Mode.chat);
								Prefs.savePresence( mPrefs , p);
								mService.sendPresence();
							}
						}					
					}
					else if( presence.getType() == Presence.Type.unavailable ) {
						// Another session of this account went unavailable, so this client resends
						// its own presence.
						if( jidFrom.bareJid.equals( mService.getAccountUserBareJid() ) ) {
							mService.sendPresence();
						}
						else if( presence.getMode()==Mode.dnd && mLocalBroadcastManager!=null ) {
							Intent intent = new Intent("ccping.user_status_clear");
							intent.putExtra("JID", presence.getFrom());					
							mLocalBroadcastManager.sendBroadcast(intent);						
						}
					}	
				}
				catch( Exception e) {
					// Skip this message, the packet is incorrect
				}
				
			}
		};

        mConn.addPacketListener(packetListener, new PacketTypeFilter(Presence.class));	

		return true;
	}

	@Override
	public void destroy() {
		// The check on mConn means a second call does nothing, because the first call sets mConn
		// to null.
		if(( mConn!=null )) {
			mConn.removePacketListener( packetListener );
			packetListener = null;		
			mConn = null;
		}
	}


	/**
	 * The "set_vcard" flag makes this run only until a load or save succeeds. If no name is stored
	 * locally, the name is pulled from the server. Otherwise the local name is pushed to the
	 * server, and listeners are told the user's details changed.
	 */
	public void setVCard() {
		if(mPrefs!=null)	{
			boolean set = mPrefs.getBoolean("set_vcard", false);
			if( !set ) {			
				String fName = mPrefs.getString("first_name", null);
				String lName = mPrefs.getString("last_name", null);
	
				if(( fName==null ) && ( lName==null ))  {
					loadVCard();	//	It loads the vCard from server
				}
				else  {
					saveVCard( fName , lName);	//	It uploads the vCard to server
					
					if( mLocalBroadcastManager!=null ) {
						Intent intent = new Intent("ccping.current_user_change_presence");						
						mLocalBroadcastManager.sendBroadcast(intent);
					}
				}
			}
		} 
	}
	
	public void loadVCard() {
		// When not authenticated, the flag is cleared instead, so a later setVCard() call tries
		// again.
		if( (mConn!=null) && mConn.isAuthenticated() && isLoggedIn()) {
			try {
				VCard vCard = new VCard();
				vCard.load(mConn);
				Prefs.saveName(mPrefs, vCard.getFirstName(), vCard.getLastName());
				Prefs.setVCard(mPrefs, true);
			} catch (XMPPException e) {
				Prefs.setVCard(mPrefs, false);
				Log.e(TAG , "Cannot Load VCard !!!");
			}
		}
		else if(mPrefs!=null) {
			Prefs.setVCard(mPrefs, false);
		}
	}
	
	/**
	 * Returns true only when the connection is authenticated and both the load and the save
	 * succeed. Any other path clears "set_vcard" and returns false.
	 */
	public boolean saveVCard( String firstName, String lastName ) {
		boolean ret=true;
		
		if( (mConn!=null) && mConn.isAuthenticated() && isLoggedIn()) {
			try {
				VCard vCard = new VCard();
				// The current vCard is loaded first so that fields other than the two names
				// survive the save.
				vCard.load(mConn);
				vCard.setFirstName(firstName);
				vCard.setLastName(lastName);
				vCard.save(mConn);
				
				Prefs.saveName(mPrefs, vCard.getFirstName(), vCard.getLastName());
				Prefs.setVCard(mPrefs, true);
			} catch (XMPPException e) {
				Prefs.setVCard(mPrefs, false);
				ret = false;
			}	
		}
		else { 
			if(mPrefs!=null) Prefs.setVCard(mPrefs, false);
			ret = false;
		}
		return ret;
	}

	@Override
	public void reconnect() {
		if(mService!=null) mService.sendPresenceOnline();			
	}	
	
	/**
	 * Sends a directed unavailable presence marked dnd to one contact. The receiver's listener
	 * reads that as a request to clear this user's status. Any exception, or a connection that is
	 * not connected, means nothing is sent.
	 */
	public void sendPresenceOffline(String jid ) {
		if( mConn!=null ) {
			try {
				Presence presence = new Presence(Type.unavailable);	
				presence.setTo( jid );
				presence.setMode(Mode.dnd);
				Log.e(new StringBuilder(TAG).append(":sendPresenceOffline").toString(), presence.toXML());

				if( (mConn!=null) && mConn.isConnected() ) mConn.sendPacket( presence );				
			} catch (Exception e)  {
				// NOP
			} 					
		}		
	}

	public void sendPresenceOnline(String jid ) {
		if( mConn!=null ) {
			try {
				// Starts from the presence saved in preferences, forces mode chat and sends it
				// only to jid.
				Presence presence = Prefs.getPresence(mPrefs);
				presence.setMode(Mode.chat);
				presence.setTo( jid );

				if( (mConn!=null) && mConn.isConnected() ) mConn.sendPacket( presence );				
			} catch (Exception e)  {
				// NOP
			} 					
		}		
	}
	
}
