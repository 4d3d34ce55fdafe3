package com.quaderia.sdk.internal.utils;

import android.content.Context;

import com.quaderia.sdk.internal.SettingsStore;

/**
 * The app's credentials and the device id (IDID) the server gave this install. The IDID is kept
 * in the settings, so it survives restarts.
 */
public class DeviceIdentity {
    static final DeviceIdentity instance = new DeviceIdentity();

    Context context;
    public String appKey;
    public String secret;
    /**
     * Volatile, so an id written by setId is seen at once by threads building request headers.
     */
    public volatile String deviceId;

    public static void initialize(Context context, String appKey, String secret, int appVersion, String platform) {
        // The application context, so this singleton never holds on to an activity.
        instance.context = context.getApplicationContext();
        instance.appKey = appKey;
        instance.secret = secret;
        // Null until the server has given an id; after that it is read back from settings on every
        // start.
        instance.deviceId = SettingsStore.getPreferences(context).getString("idid", null);
    }

    public static DeviceIdentity getInstance() {
        return instance;
    }

    public String getId() {
        return deviceId;
    }

    public void setId(String id) {
        deviceId = id;
        SettingsStore.getPreferences(context).edit().putString("idid", id).apply();
    }

    public String getApiKey() {
        return appKey;
    }
}
