package com.quaderia.sdk.internal;

import android.app.Activity;

import com.quaderia.sdk.internal.ui.dock.ActivityRegistry;

/**
 * Internal task used to dismiss a dock.
 * It notifies the current promotion state of the dismissal.
 */
public final class DismissDockTask implements Runnable {

    final XplodeSdk sdk;

    final Activity activity;

    final int delayMs;

    /**
     * @param sdk the sdk singleton
     * @param activity the activity used as a state key
     * @param delayMs the time to pass before the dock disappears
     */
    public DismissDockTask(XplodeSdk sdk, Activity activity, int delayMs) {
        this.sdk = sdk;
        this.activity = activity;
        this.delayMs = delayMs;
    }

    @Override
    public final void run() {
        // Dismissal is delegated to the registry, which finds the state by the activity key and
        // the breakpoint id.
        XplodeSdk.activityRegistry.dismissDock(ActivityRegistry.activityKey(this.activity), this.delayMs);
    }
}
