/*
 * Mirrors the server privacy list named after the account's bare JID in itemList, and uses it to
 * block and unblock contacts. ensurePrivacyList() fetches the list once per connection, or creates
 * it empty, and makes it the default and active list. blockUsers() edits a copy of itemList, sends
 * it to the server, and only then replaces the local copy. isBlocked() answers from the local copy
 * alone. The two listener callbacks refresh itemList from server pushes and broadcast
 * "ccping.blocklist.changed". reconnect() clears loaded so the list is fetched again.
 */
package com.privotra.thetachat.mgr;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.JidUtils;
import com.privotra.thetachat.util.JidUtils.Jid;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.PrivacyListListener;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.packet.PrivacyItem.Type;

public class PrivacyHandler extends XmppHandler implements PrivacyListListener {

	private static String TAG = PrivacyHandler.class.getSimpleName();

	PrivacyListManager privacyManager = null;
	/**
	 * Set once the list has been read or found missing. While it is true, ensurePrivacyList()
	 * returns true without asking the server.
	 */
	boolean loaded = false;
	private String privacyName = null;
	LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(mService);
	/**
	 * Null means no list has been loaded. blockUsers() then creates the server list from scratch
	 * instead of editing a copy.
	 */
	List<PrivacyItem> itemList;
	
	public PrivacyHandler(ServerService service) {
		super(service);		
	}
	
	private synchronized void setItemList(List<PrivacyItem> itemList)	{
		this.itemList = itemList;
	}	

	public synchronized boolean ensurePrivacyList() {
		boolean ret=true;
        try {

        	// Once the list is loaded this returns true at once. The server copy is then kept
        	// current only through blockUsers() and the listener callbacks.
        	if( !loaded ) {
        		if( privacyManager==null) privacyManager = PrivacyListManager.getInstanceFor( mConn );

 	        	if( privacyManager!=null ) {
		        	PrivacyList privacyList = privacyManager.getPrivacyList( privacyName );
		        	if( privacyList != null) {
		        		// An existing list that is not active is made both the default and the
		        		// active list, so the server applies its rules.
		        		if( !privacyList.isActiveList() ) {
			        		privacyManager.setDefaultListName(privacyName);			        		
			        		privacyManager.setActiveListName(privacyName);	
		        		}
		        	}
		        	else {	
		        		privacyManager.createPrivacyList(privacyName, new ArrayList<PrivacyItem>());
		        		privacyManager.setDefaultListName(privacyName);			        		
		        		privacyManager.setActiveListName(privacyName);	
		        	}
		        	
					// When the list was just created, privacyList is still null here, so the
					// local copy starts empty.
					itemList = privacyList != null ? privacyList.getItems() : new ArrayList<PrivacyItem>();
					loaded = true;
	 	        } 
        	}
    	} catch (XMPPException e) {
            // A 404 (item-not-found; the server sends the condition without the old numeric code)
            // means the server has no list yet; loaded is set so that the next block creates
            // it from scratch through the null itemList path.
            if( e!=null && 
            	e.getXMPPError()!=null && 
            	"item-not-found".equals(e.getXMPPError().getCondition())) {  
            	Log.d(new StringBuilder(TAG).append(":ensurePrivacyList").toString(), "item not found ",e);
            	loaded = true;
    		}    
		    else {
				Log.e(new StringBuilder(TAG).append(":ensurePrivacyList").toString(), "Cannot get privacy list ",e);
				// Other errors leave loaded false, so the next block or reconnect fetches the list
				// again.
				ret = false;
			}    
	    } 
		catch(ClassCastException ex) { ret = false; }
		
		return ret;
	}

	/**
	 * Clearing loaded first forces setup() to fetch the list again over the new connection.
	 */
	@Override public void reconnect() { loaded = false; setup(); }
	
	
	@Override
	protected boolean setup() {

		privacyName = mService.getAccountUserBareJid();
		
		privacyManager = PrivacyListManager.getInstanceFor( mConn );
		
		boolean ret=true;
		// A disconnected connection skips both the list fetch and the listener registration, and
		// setup() returns false.
		if(!mConn.isConnected()) { 
			Log.d(new StringBuilder(TAG).append(":setup").toString(), "mConnection is not connected");
			ret = false;
		}else {
			ensurePrivacyList();

			//  Add Listener to Privacy List Manager
			if( privacyManager!=null ) privacyManager.addListener(this);			

		}
		return ret;
	}
	
	/**
	 * Wraps one contact in a list so both paths share blockUsers().
	 */
	public synchronized boolean blockUser( Jid oUser, boolean isBlocked ) {
		List<Jid> jidList = new ArrayList<Jid>();
		jidList.add(oUser);
		return blockUsers(jidList, isBlocked);
	}
	

	/**
	 * isBlocked true writes deny items and false writes allow items. New items always get order 3.
	 * For example, blocking a@x when itemList is [b@x allow 3] appends [a@x deny 3], and the
	 * server list becomes [b@x allow 3, a@x deny 3]. Returns false if the list cannot be ensured
	 * or the server rejects the change. In that case itemList is left as it was.
	 */
	public synchronized boolean blockUsers( List<Jid> jidList, boolean isBlocked ) {

		boolean ret = false;
        try {
        
	        if( ensurePrivacyList() ) {	        	
	        	// This path is reached after the server answered item-not-found, so the whole list
	        	// is created from the requested items.
	        	if(itemList==null) {
	        		Log.i(TAG,"itemList is null !");
		        	
	        		List<PrivacyItem> reqList = new ArrayList<PrivacyItem>();
	        		PrivacyItem privacyItem;
	        		for( Jid jid : jidList ) {
	        			privacyItem = new PrivacyItem( PrivacyItem.Type.jid.name(), !isBlocked, 3);
	        			privacyItem.setValue( jid.bareJid );
	        			reqList.add( privacyItem );
	        			Log.i(TAG, "Get Privacy Item "+privacyItem.toXML());
	        		}
	        		privacyManager.createPrivacyList(privacyName, reqList);			        		
      		        privacyManager.setDefaultListName(privacyName);
      		        privacyManager.setActiveListName(privacyName);

	        		itemList = reqList;        		
	 				ret = true;				        	
	        	}
	        	else {
					// The edits go to a copy so that a failed update leaves itemList unchanged.
					List<PrivacyItem> reqList = cloneList();		        	
					for( Jid jid : jidList ) {
						List<PrivacyItem> findList = findItem( reqList , jid.bareJid );
						
						// Existing user found
				        if(findList.size() > 0 ) {
				        	// Change the action but keep the order
					        for( PrivacyItem item : findList ) {
					        	// Each item is rebuilt with the new allow flag but keeps its
					        	// order, so the rule keeps its place. findItem() returns objects
					        	// taken from reqList itself, so indexOf finds each one.
					        	PrivacyItem flipped = new PrivacyItem( PrivacyItem.Type.jid.name(), !isBlocked, item.getOrder());
					        	flipped.setValue( item.getValue() );
					        	reqList.set( reqList.indexOf( item ), flipped );
				        	}		        	
						}
						// Add Privacy Rule
				        else {
				    		PrivacyItem privacyItem = null;
							privacyItem = new PrivacyItem( PrivacyItem.Type.jid.name(), !isBlocked, 3);					
							privacyItem.setValue( jid.bareJid );
							reqList.add( privacyItem );
				        }							
					}
						
					privacyManager.setActiveListName(privacyName);        		
					privacyManager.updatePrivacyList( privacyName, reqList);
        		
					itemList = reqList;       
					ret = true;
	        	}
					
				
	        } else Log.e(TAG,"Cannot populate privacy list");
        
		} catch (XMPPException e) {
			Log.e(TAG, "Cannot (un)block user "+e.getMessage(), e);
    		ret = false;
		}		
		return ret;
	}	

	/**
	 * user must match a stored value exactly, and values are stored as bare JIDs. The first jid
	 * item for user decides. No matching item means not blocked, and a missing list also returns
	 * false.
	 */
	public synchronized boolean isBlocked( String user ) {
		boolean ret = false;
		
		if(itemList!=null) {
			Boolean blocked = false;
			for( PrivacyItem item : itemList ) {
				if(item.getType() == Type.jid && item.getValue().equals( user ) ) {
					blocked = !item.isAllow();
					break;
				}
			}
			ret = blocked;
		}
		else {
			Log.e(new StringBuilder(TAG).append(":IsBlocked").toString(), "Privacy List is null !! (Are you in offline mode)");
		}
		
		return ret;
	}
	
	/**
	 * Every copy keeps the original type, and value, allow and order are
	 * preserved.
	 */
	private List<PrivacyItem> cloneList() {
		List<PrivacyItem> cloneList = new ArrayList<PrivacyItem>();

		PrivacyItem privacyItem;
		for( PrivacyItem item : itemList ) {
			privacyItem = new PrivacyItem( item.getType() == null ? null : item.getType().name(), item.isAllow(), item.getOrder());
			privacyItem.setValue( item.getValue() );
			Log.i(TAG,"cloneList: "+privacyItem.getValue()+" / isAllow(): "+privacyItem.isAllow()+" / Order: "+privacyItem.getOrder() );
			cloneList.add( privacyItem );
		}
		
		return cloneList;
	}
	
	/**
	 * Collects every jid-type item whose value equals value exactly, so duplicates are all
	 * returned and later all changed.
	 */
	private List<PrivacyItem> findItem(List<PrivacyItem> list, String value) {
		List<PrivacyItem> findList = new ArrayList<PrivacyItem>();
		
		for( PrivacyItem item : list ) {
			if( item.getType() == PrivacyItem.Type.jid && 
				value.equals(item.getValue())) {
				Log.i(TAG,"found item: "+item);
				findList.add(item);
			}
		}
		
		return findList;
	}

	@Override
	public void setPrivacyList(String listName, List<PrivacyItem> listItem) {
		// Listener callback. It replaces the local copy with the items it is given, whatever
		// listName is, and tells the UI the block list changed.
		setItemList(listItem);
		for(PrivacyItem item : itemList) Log.i(TAG, "Set Privacy List "+item.toXML());
		mLocalBroadcastManager.sendBroadcast(new Intent("ccping.blocklist.changed"));		
	}

	// Synchronized like blockUsers, so a list fetched for an older push cannot overwrite the
	// items of a block that finished in the meantime.
	@Override
	public synchronized void updatedPrivacyList(String jid) {
		try {
			Log.i(TAG,"Updating Privacy List: "+jid+" / privacyName: "+privacyName );
			Jid jidObj = JidUtils.parse(jid);
			// The pushed name is parsed as a JID. Lists are named after the account's bare JID, so
			// only the account's own list is reloaded here.
			if(mService.getAccountUserFullJid().contains(jidObj.bareJid)) {    
		        
		    	PrivacyList privacyList = privacyManager.getPrivacyList( privacyName );
		    	if( privacyList != null) {
		    		if( !privacyList.isActiveList() ) {
		        		privacyManager.setDefaultListName(privacyName);			        		
		        		privacyManager.setActiveListName(privacyName);	
		    		}
		    	}
		    	else {	
		    		privacyManager.createPrivacyList(privacyName, new ArrayList<PrivacyItem>());
		    		privacyManager.setDefaultListName(privacyName);			        		
		    		privacyManager.setActiveListName(privacyName);	
		    	}
		    	
				// When the list had to be created just above, privacyList is null, so the local
				// copy becomes empty.
				itemList = privacyList != null ? privacyList.getItems() : new ArrayList<PrivacyItem>();
				for(PrivacyItem item : itemList) Log.i(TAG, "Updating Privacy List "+item.toXML());
				mLocalBroadcastManager.sendBroadcast(new Intent("ccping.blocklist.changed"));		    
			}
		} catch (XMPPException e) {
			Log.e(TAG, "err", e);
		}
	}


}
