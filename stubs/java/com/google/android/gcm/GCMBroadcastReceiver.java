/*
 * Stand-in for the GCM client library (com.google.android.gcm), a push service that cannot be
 * reached here: the receiver the manifest declares. A push (or registration) broadcast to it,
 * action com.google.android.c2dm.intent.RECEIVE (or .REGISTRATION), is passed on to the app's
 * <package>.GCMIntentService, which hands a push to onMessage.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        GCMBaseIntentService.runIntentInService(context.getApplicationContext(), new Intent(intent));
    }
}
