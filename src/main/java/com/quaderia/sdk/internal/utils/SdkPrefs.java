package com.quaderia.sdk.internal.utils;

import android.content.Context;

import com.quaderia.sdk.internal.SettingsStore;

/**
 * Where requests go: the server's base URL (setting "base_url", else the production server) and
 * the app id sent with promotion loads.
 */
public final class SdkPrefs {

    static final String DEFAULT_BASE_URL = "https://api.quaderia.com";
    static final SdkPrefs instance = new SdkPrefs();

    public String baseUrl = DEFAULT_BASE_URL;
    public String appId;

    public static void initialize(final Context context) {
        // A base_url saved in the settings overrides the production server; without one the
        // default is kept.
        instance.baseUrl = SettingsStore.getPreferences(context).getString("base_url", DEFAULT_BASE_URL);
        // The package name is what gets sent as the app id.
        instance.appId = context.getPackageName();
    }

    public static SdkPrefs getInstance() {
        return instance;
    }
}
