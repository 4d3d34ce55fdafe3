// Stand-in for Google Play Services' exception of the same name (not on Maven Central).
package com.google.android.gms.common;

/**
 * Google Play Services is present but must be updated or enabled first.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
