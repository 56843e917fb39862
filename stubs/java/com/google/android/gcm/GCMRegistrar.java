/*
 * Stand-in for the GCM client library (com.google.android.gcm), a push service that cannot be
 * reached here. register answers at once: it makes a new registration id, stores it (kept in
 * the shared preferences "com.google.android.gcm") so getRegistrationId returns it straight
 * away, and sends it to the app's GCMIntentService (onRegistered) in a REGISTRATION intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS = "com.google.android.gcm";
    private static final String REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Nothing to check: the local push service works on every device. */
    public static void checkDevice(Context context) {
    }

    /** Nothing to check: the manifest entries are only needed to deliver pushes. */
    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString().replace("-", "");
        prefs(context).edit().putString(REG_ID, registrationId).commit();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        GCMBaseIntentService.runIntentInService(context, intent);
    }

    public static void unregister(Context context) {
        String registrationId = getRegistrationId(context);
        prefs(context).edit().remove(REG_ID).commit();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, registrationId);
        GCMBaseIntentService.runIntentInService(context, intent);
    }

    /** The stored registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        // Unlike the library, this stub keeps the stored id after an app update.
        return prefs(context).getString(REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /** Whether the app marked its id as sent to its server; the app never marks it. */
    public static boolean isRegisteredOnServer(Context context) {
        // This is always false because the stub has no setRegisteredOnServer flag.
        return false;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
