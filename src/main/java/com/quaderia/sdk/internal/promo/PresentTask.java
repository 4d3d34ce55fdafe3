package com.quaderia.sdk.internal.promo;

import android.app.Activity;

import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.ui.registry.ActivityRegistry;

final class PresentTask implements Runnable {
    final Breakpoint breakpoint;
    final PromotionManager manager;
    final Activity activity;

    PresentTask(PromotionManager promotionManager, Activity activity, Breakpoint breakpoint) {
        this.manager = promotionManager;
        this.activity = activity;
        this.breakpoint = breakpoint;
    }

    @Override
    public final void run() {
        SdkCore.getInstance();
        ActivityRegistry registry = SdkCore.getActivityRegistry();
        final Activity activity = this.activity;
        // The final true argument is passed for every present made through this task.
        registry.presentPromotion(activity, ActivityRegistry.activityKey(activity), this.breakpoint, true);
    }
}
