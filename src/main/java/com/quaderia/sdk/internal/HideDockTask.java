package com.quaderia.sdk.internal;

import android.app.Activity;

import com.quaderia.sdk.internal.ui.dock.ActivityRegistry;

/**
 * Internal task that removes the dock state of an activity.
 */
public final class HideDockTask implements Runnable {

    final XplodeSdk sdk;

    final Activity activity;

    /**
     * @param sdk the sdk singleton
     * @param activity the activity to remove the dock from
     */
    public HideDockTask(XplodeSdk sdk, Activity activity) {
        this.sdk = sdk;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removing the registry entry is all this task does; the key comes from the activity, so
        // any other activity's dock is untouched.
        XplodeSdk.activityRegistry.remove(ActivityRegistry.activityKey(this.activity));
    }
}
