/*
 * Stand-in for Google Play services (com.google.android.gms), which no registry serves: the
 * listener LocationClient gives location fixes to.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
