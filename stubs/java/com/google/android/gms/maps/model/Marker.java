/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves: a
 * marker on the map. The plain map view lists each marker's position, and its title once its
 * info window is shown.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;
    private boolean infoWindowShown;
    private final Runnable onChange;

    /** onChange redraws the map view that shows this marker. */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        onChange.run();
    }

    @Override
    public String toString() {
        String text = options.position == null ? "" : options.position.latitude + ", " + options.position.longitude;
        if (infoWindowShown && options.title != null) {
            text = options.title + " (" + text + ")";
        }
        return text;
    }
}
