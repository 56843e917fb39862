/*
 * Stand-in for the GCM client library (com.google.android.gcm), a push service that cannot be
 * reached here: the base of the app's GCMIntentService. It gets the intents that GCMRegistrar
 * and GCMBroadcastReceiver send it and hands them to the app:
 *   action com.google.android.c2dm.intent.REGISTRATION, extra "registration_id" -> onRegistered,
 *                                                      extra "unregistered"    -> onUnregistered,
 *   action com.google.android.c2dm.intent.RECEIVE (a push)                     -> onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /** The sender ids the app registers for; the local registrar accepts any. */
    protected abstract String[] getSenderIds(Context context);

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
            // An "error" extra is ignored here, while the GCM library hands it to onError.
            if (registrationId != null) {
                onRegistered(this, registrationId);
            } else if (unregistered != null) {
                onUnregistered(this, unregistered);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            // Every push goes to onMessage, including deleted-messages notices, which the library
            // sends to onDeletedMessages.
            onMessage(this, intent);
        }
    }

    /** Starts the app's <package>.GCMIntentService with the intent. */
    static void runIntentInService(Context context, Intent intent) {
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
