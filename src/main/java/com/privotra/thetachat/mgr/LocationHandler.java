/*
 * Registers for network and GPS location updates when it reconnects, then reads the last known
 * position on request. It also builds, saves and sends location messages. The listener does
 * nothing with the updates; getLocation asks the manager for its last fix from the best provider.
 * locationTo turns that fix into a history line and an XMPP message carrying the location, plus an
 * expiry extension if one is given.
 */
package com.privotra.thetachat.mgr;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.privotra.thetachat.beans.HistoryLine;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.xmpp.MessageExpiry;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.LocationInfo;

// Support the sharing location

public class LocationHandler extends XmppHandler {

	private static String TAG = LocationHandler.class.getSimpleName();

	public LocationHandler(ServerService service) {
		super(service);
	}
	
	private LocationManager locationManager = null;
	/**
	 * Empty callbacks: the registration only keeps providers active so last-known fixes exist.
	 */
	LocationListener locationListener = new LocationListener() {
	    @Override
	    public void onLocationChanged(Location location) {
	    }

	    @Override
	    public void onProviderDisabled(String provider) {
	    }

	    @Override
	    public void onProviderEnabled(String provider) {
	    }

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    }
	};
	
	public boolean isProviderGPSEnabled(){
		boolean enabled = false;
		if(locationManager!=null){
			enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return enabled;
	}
	
	/**
	 * Returns null before reconnect has set the manager, or when the chosen provider has no last
	 * fix; enabledOnly false lets getBestProvider pick a disabled provider.
	 */
	public LocationInfo getLocation() {
		LocationInfo location = null;
		if(locationManager!=null){
			Criteria criteria = new Criteria();
		    String provider = locationManager.getBestProvider(criteria, false);
		    Location myLocation = locationManager.getLastKnownLocation(provider);
		    if(myLocation!=null){
			    Log.i(TAG, "Provider " + provider + " has been selected.");
			    double mLatitude = myLocation.getLatitude();
			    double mLongitude = myLocation.getLongitude();
				location = new LocationInfo(mLatitude, mLongitude);
		    }
		}
		
		return location;
	}
	
	/**
	 * Returns null for a null location, or when no message could be created or sent; when logged
	 * out, it returns the saved line without sending it.
	 */
	public HistoryLine locationTo(LocationInfo location, String target, String thread, boolean inGroup, int expiry) {
		HistoryLine line = null;
		if(location==null){
			Log.e(TAG, "Location Info is null");
		}else{
			JidUtils.Jid jid = null;
			if(!inGroup){
				// Only direct chats get a parsed jid; group lines carry the room through withRoom
				// instead.
				jid = JidUtils.parse(target);
			}
			line = HistoryLine.createLocation(jid, location, mService.createId(), true).
					withEncrypted(thread, null).withExpiry(expiry);
			if(inGroup){
				line.withRoom(target);
			}
			
			if (!isLoggedIn()) {
				line.packetState = 6;
				mService.saveMessage(line, false);
				return line;
			}

			Message message = null;
			// Saved before sending, so the line stays in history even when the send fails and null
			// is returned.
			mService.saveMessage(line, false);
			
			message = mService.createMessage(inGroup, target);
			if (message != null) {
				message.setPacketID(line.packetId);
				message.setThread(line.thread);
				message.addExtension(location);
				// Expiry of zero or below adds no expiry extension.
				if(expiry > 0){
					message.addExtension(new MessageExpiry(expiry));
				}
				boolean sent = mService.sendMessage(line, message, jid);
				if(!sent){
					line = null;
				}
			} else {
				line = null;
			}
		}
		
		return line;
	}
	
	public void destroy() {
		// Requires reconnect to have run, since the manager is only assigned there.
		locationManager.removeUpdates(locationListener);
		if(mConn!=null){
			mConn = null;
		}
	}

	@Override
	public void reconnect() {
		// Minimum time and distance of 0 ask for every update the providers give.
		locationManager = (LocationManager) mService.getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(
		        LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(
		        LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}
	
	@Override
	protected boolean setup() {
		reconnect();
		return true;
	}
}
