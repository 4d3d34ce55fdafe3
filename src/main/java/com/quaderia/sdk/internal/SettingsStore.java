package com.quaderia.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one private preferences file, the same for an Activity, a Service or the
 * Application.
 */
public final class SettingsStore {

    public static SharedPreferences getPreferences(Context context) {
        // The application context gives every caller the same file, whatever context it passes in.
        return context.getApplicationContext().getSharedPreferences("com.quaderia.sdk", Context.MODE_PRIVATE);
    }
}
