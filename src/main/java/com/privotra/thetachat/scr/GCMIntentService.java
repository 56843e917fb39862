/*
 * Reacts to GCM callbacks by making sure ServerService is running. On an error or an incoming
 * message, and only if Prefs allows starting the service, it starts the service when it is not
 * running, or otherwise broadcasts "ccping.start_service_login". After a message it also starts
 * the service again. It returns the single sender ID from Mode.
 */
package com.privotra.thetachat.scr;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.service.ServerService;
import com.privotra.thetachat.util.Mode;

/**
 * 구글 푸시 메세지 처리 
 *
 */
public class GCMIntentService extends GCMBaseIntentService {
	@Override
	protected void onError(Context context, String errorId) {
		// Unlike onMessage, an error with the service already running only broadcasts and does not
		// call startService.
		if (Prefs.allowStartService(this)) {
			if (!Prefs.isServiceRunning(this)) {
				Log.i("GCMIntentService:onError", "Service is NOT START ! START SERVICE");
				Intent serviceIntent = new Intent(this, ServerService.class);
				startService(serviceIntent);
			} else {
				Log.i("GCMIntentService:onError", "Service Already START ! Need Check");
				context.sendBroadcast(new Intent("ccping.start_service_login"));
			}
		}
	}

	@Override
	protected void onMessage(Context context, Intent i) {
		if (Prefs.allowStartService(this)) {
			if (!Prefs.isServiceRunning(this)) {
				Log.i("GCMIntentService:onMessage", "Service is NOT START ! START SERVICE");
				Intent serviceIntent = new Intent(this, ServerService.class);
				startService(serviceIntent);
			} else {
				Log.i("GCMIntentService:onMessage", "Service Already START ! Need Check");
				context.sendBroadcast(new Intent("ccping.start_service_login"));
				Intent serviceIntent = new Intent(this, ServerService.class);
				// startService on a running service does not create a second instance; it only
				// delivers another start command to it.
				startService(serviceIntent);
			}
		} else Log.e("GCMIntentService:onMessage", "NOT ALLOW START SERVICE");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Unregistration from the client side also clears the server registration if GCMRegistrar
		// reports one.
		if (GCMRegistrar.isRegisteredOnServer(context)) GCMRegistrar.unregister(context);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		String[] senders = { Mode.GCM_SENDER_ID };
		return senders;
	}

}
