package com.quaderia.sdk.internal.utils;

/**
 * Tells whether the app has Google Play Services 4.0.30 or newer, the release that brought the
 * advertising id client.
 */
public final class PlayServicesChecker {

    private PlayServicesChecker() {
    }

    public static boolean isAvailable() {
        try {
            // Only looks for the class on the classpath; Play Services itself is not contacted.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
