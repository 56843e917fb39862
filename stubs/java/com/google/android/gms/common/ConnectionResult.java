/*
 * Stand-in for Google Play services (com.google.android.gms), which no registry serves: the
 * result given to OnConnectionFailedListener. The local LocationClient never fails to connect.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
