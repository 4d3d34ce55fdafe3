package com.quaderia.sdk.internal.utils.tasks;

import android.content.Context;

import com.quaderia.sdk.internal.SettingsStore;

/**
 * Keeps the "signature" value of the app start answer in the SDK settings.
 */
public final class PostTask implements Runnable {
    final Context context;
    final String signature;

    public PostTask(Context context, String signature) {
        this.context = context;
        this.signature = signature;
    }

    @Override
    public final void run() {
        // apply() writes to disk in the background; later reads in this process already see the
        // new value.
        SettingsStore.getPreferences(context).edit().putString("signature", signature).apply();
    }
}
