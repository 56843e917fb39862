package com.privotra.thetachat.mgr;

import android.content.Context;

import com.privotra.thetachat.beans.SecuredTalk;
import com.privotra.thetachat.db.SecuredTalkDAO;

import org.json.JSONArray;
import org.json.JSONException;

public class SecuredChatManager {
	
	/**
	 * The array is positional. Index 0 or 1 is taken as the user, the peer of username: index 1
	 * when index 0 equals username, index 0 otherwise. Indices 2–4 and 9–11 are read, and 5–8 are
	 * skipped.
	 */
	public static SecuredTalk parse( String username, JSONArray jArr ) throws JSONException {
		
		SecuredTalk talk = new SecuredTalk();
	
		talk.user = jArr.getString( 0 );
		if( talk.user.equals( username ))
			talk.user = jArr.getString( 1 );
		
		talk.thread = jArr.getString( 2 );
		talk.token = jArr.getString( 3 );
		talk.title = jArr.getString( 4 );
					
		talk.type = jArr.getInt( 9 );
		talk.message = jArr.getString( 10 );
		talk.hmac = jArr.getString( 11 );
		
		return talk;
	}

	public static SecuredTalk parseAndSave( Context ctx, String username, JSONArray jArr ) throws JSONException  {
		SecuredTalk talk = parse( username, jArr );
		SecuredTalkDAO.save(ctx, talk);
		return talk;
	}
}
