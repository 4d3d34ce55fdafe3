// Stand-in for Google Play Services' exception of the same name (not on Maven Central).
package com.google.android.gms.common;

/**
 * Google Play Services is missing on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
