package com.privotra.thetachat.util;

/**
 * Build setting: in development mode the registration screens fill verification codes from the
 * "path" field of the server's answer instead of waiting for an SMS or typing.
 */
public class SettingMode {

    /**
     * Compile-time constant. Setting it to true turns development mode on for the whole build.
     */
    private static final boolean ON_DEV = false;

    public static boolean isOndev() {
        return ON_DEV;
    }
}
