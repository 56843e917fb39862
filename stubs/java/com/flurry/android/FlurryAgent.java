/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android), which no registry serves: the app
 * only opens and closes analytics sessions and nothing reads them back, so these do nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    /** Would start an analytics session for the given API key; does nothing here. */
    public static void onStartSession(Context context, String apiKey) {
    }

    /** Would end the analytics session; does nothing here. */
    public static void onEndSession(Context context) {
    }
}
