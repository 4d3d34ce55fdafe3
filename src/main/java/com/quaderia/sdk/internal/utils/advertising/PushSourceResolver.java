package com.quaderia.sdk.internal.utils.advertising;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

/**
 * The Play Services facts the SDK needs: the advertising id and its limit flag, and the type of
 * a received push message.
 */
public final class PushSourceResolver {

    private PushSourceResolver() {
    }

    /**
     * Never null: "ADVERTISING_ID_IO_ERROR" when the id could not be read, and
     * "ADVERTISING_ID_NOT_AVAILABLE" when Play Services or the id are missing.
     */
    public static String getAdvertisingId(Context context) {
        try {
            // Blocks, and throws when called on the main thread; here that reads as
            // ADVERTISING_ID_NOT_AVAILABLE.
            String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            return id != null ? id : "ADVERTISING_ID_NOT_AVAILABLE";
        } catch (IOException e) {
            return "ADVERTISING_ID_IO_ERROR";
        } catch (Exception | LinkageError e) {
            return "ADVERTISING_ID_NOT_AVAILABLE";
        }
    }

    public static boolean isLimitAdTrackingEnabled(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
        } catch (Exception | LinkageError e) {
            // When the flag cannot be read, tracking counts as not limited.
            return false;
        }
    }

    /**
     * True when the Play Services advertising id is available. From 1 August 2014 Play policy
     * then forbids sending other device identifiers.
     */
    public static boolean isTrackingRestricted(Context context) {
        // Also true for ADVERTISING_ID_IO_ERROR: Play Services is there and only the read failed.
        return !"ADVERTISING_ID_NOT_AVAILABLE".equals(getAdvertisingId(context));
    }

    /**
     * What GCM calls the message type: null unless the intent is a GCM receive, else its
     * "message_type" extra, or "gcm" for a plain data message.
     */
    public static String getMessageType(Context context, Intent intent) {
        // Any other action, including a null one, is not a push message.
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
