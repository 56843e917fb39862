/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves: the
 * map of a SupportMapFragment. Nothing is drawn: it keeps the camera and the markers it is
 * given and lists them as text in the fragment's plain view (the camera's target first, then
 * one line per marker). With the my-location layer on, getMyLocation gives the newest last
 * known fix of the device's enabled location providers.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final LocationManager locationManager;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera;
    private boolean myLocationEnabled;
    private TextView view;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            redraw();
        }
    };

    GoogleMap(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    void setView(TextView view) {
        this.view = view;
        redraw();
    }

    /** Only the normal map type is offered. */
    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The camera jumps at once in this stub, unlike the real map, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        redraw();
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    private void redraw() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (camera != null && camera.target != null) {
            text.append(camera.target.latitude).append(", ").append(camera.target.longitude);
        }
        for (Marker marker : markers) {
            text.append('\n').append(marker);
        }
        view.setText(text);
    }
}
