/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves: the
 * default marker icons, by hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        // The hue is ignored in this stub, unlike the real factory, which tints the icon by it.
        return new BitmapDescriptor();
    }
}
