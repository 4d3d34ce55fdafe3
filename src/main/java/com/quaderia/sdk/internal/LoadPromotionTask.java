package com.quaderia.sdk.internal;

import android.app.Activity;

import com.quaderia.sdk.dependencies.b.a.l;
import com.quaderia.sdk.internal.ui.dock.ActivityRegistry;
import com.quaderia.sdk.internal.ui.dock.PromotionListener;
import com.quaderia.sdk.internal.ui.dock.PromotionState;

/**
 * Internal task to load the promotion ui into the promotion dock inside the current activity.
 */
public final class LoadPromotionTask implements Runnable {

    final XplodeSdk sdk;

    final Activity activity;

    /**
     * @param sdk the sdk singleton
     * @param activity the activity used as a state key
     */
    public LoadPromotionTask(XplodeSdk sdk, Activity activity) {
        this.sdk = sdk;
        this.activity = activity;
    }

    @Override
    public final void run() {
        PromotionState state = XplodeSdk.activityRegistry.get(ActivityRegistry.activityKey(this.activity));
        if (state == null) { return; }

        // The promotion UI is requested only when the state has loaded, is idle, and has a
        // promotion with a URL; in any other case this returns silently.
        if (!state.loaded
                || state.busy
                || state.promotion == null
                || state.promotion.url == null) {
            return;
        }

        // The listener is attached before the request is started, so no response can arrive
        // without it.
        l request = state.createRequest(state.promotion.url, false);
        request.a(new PromotionListener(state));
        request.a();
    }
}
