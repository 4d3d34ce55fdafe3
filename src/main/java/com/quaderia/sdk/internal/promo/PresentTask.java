/*
 * Defers a presentation: run asks the SDK's ActivityRegistry to present the breakpoint for the
 * stored activity, keyed by ActivityRegistry.activityKey, with the last flag set to true.
 */
package com.quaderia.sdk.internal.promo;

import android.app.Activity;

import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.ui.dock.ActivityRegistry;

final class PresentTask implements Runnable {
    final Breakpoint breakpoint;
    final PromotionManager manager;
    /**
     * Held as a strong reference, unlike the weak references PromotionManager hands its other
     * tasks, so the activity stays reachable while this task is queued.
     */
    final Activity activity;

    PresentTask(PromotionManager promotionManager, Activity activity, Breakpoint breakpoint) {
        this.manager = promotionManager;
        this.activity = activity;
        this.breakpoint = breakpoint;
    }

    @Override
    public final void run() {
        XplodeSdk.getInstance();
        ActivityRegistry registry = XplodeSdk.getActivityRegistry();
        registry.presentPromotion(activity, ActivityRegistry.activityKey(activity), this.breakpoint, true);
    }
}
