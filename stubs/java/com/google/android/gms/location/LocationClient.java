/*
 * Stand-in for Google Play services (com.google.android.gms), which no registry serves: the
 * location client, answered by the device's own android.location.LocationManager. connect()
 * calls onConnected on the main thread; getLastLocation gives the newest last known fix of the
 * enabled providers; requestLocationUpdates passes the enabled providers' fixes on to the
 * listener on the main thread.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one LocationManager listener for each caller's listener, so that removal and disconnect
 * can unregister it.
 */
public class LocationClient {

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private volatile boolean connected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        // This stub ignores failedListener, so onConnectionFailed is never called.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs cancels the callback.
                if (connected) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        synchronized (listeners) {
            for (android.location.LocationListener l : listeners.values()) {
                locationManager.removeUpdates(l);
            }
            listeners.clear();
        }
    }

    public Location getLastLocation() {
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener l = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (listeners) {
            listeners.put(listener, l);
        }
        for (String provider : locationManager.getProviders(true)) {
            // Unlike Play services' single fused stream, each enabled provider is asked on its
            // own, so the listener may get fixes from several providers.
            locationManager.requestLocationUpdates(provider, request.interval, 0, l, Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener l;
        synchronized (listeners) {
            l = listeners.remove(listener);
        }
        if (l != null) {
            locationManager.removeUpdates(l);
        }
    }
}
