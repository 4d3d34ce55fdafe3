package com.quaderia.sdk.internal;

import android.app.Activity;

import com.quaderia.sdk.internal.ui.dock.ActivityRegistry;

/**
 * Internal task that shows a breakpoint on the dock of an activity.
 */
public final class ShowBreakpointTask implements Runnable {

    final XplodeSdk sdk;

    final Activity activity;

    final int autoDismissMs;

    /**
     * @param sdk the sdk singleton
     * @param activity the activity used as a state key
     * @param autoDismissMs the time to pass before the dock is dismissed if no interaction is detected
     */
    public ShowBreakpointTask(XplodeSdk sdk, Activity activity, int autoDismissMs) {
        this.sdk = sdk;
        this.activity = activity;
        this.autoDismissMs = autoDismissMs;
    }

    @Override
    public final void run() {
        // The true flag is passed as the third argument to showBreakpoint.
        XplodeSdk.activityRegistry.showBreakpoint(ActivityRegistry.activityKey(this.activity), this.autoDismissMs, true);
    }
}
