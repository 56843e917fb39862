/*
 * Stand-in for Google Play services maps (com.google.android.gms.maps), which no registry serves: a
 * marker icon. The plain map view draws no icons.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
