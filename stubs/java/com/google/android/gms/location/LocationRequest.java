/*
 * Stand-in for Google Play services (com.google.android.gms), which no registry serves: how
 * often LocationClient.requestLocationUpdates asks for fixes. The local client passes the
 * interval to LocationManager; the fastest interval and the priority are not used, since every
 * enabled provider is asked.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        // The fastest interval is ignored in this stub, unlike Play services, which keeps it.
        return this;
    }

    /**
     * The priority is ignored in this stub, unlike Play services, which keeps it.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
