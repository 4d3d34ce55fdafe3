/*
 * Runs after a tap on the dock: it resolves the activity through the listener's setup task, gets
 * the breakpoint for the listener's tag via getBreakpointWithFallback, and presents it through the
 * promotion manager, or only logs when none is cached.
 */
package com.quaderia.sdk.internal;

import android.app.Activity;

import sdk.logging.Logger;
import com.quaderia.sdk.internal.promo.PromotionManager;
import com.quaderia.sdk.internal.promo.model.Breakpoint;

final class ShowDockTask implements Runnable {

    final DockTouchListener parent;

    ShowDockTask(DockTouchListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        PromotionManager manager = XplodeSdk.promotionManager;
        Activity activity = this.parent.parent.activity;
        Breakpoint breakpoint = PromotionManager.getBreakpointWithFallback(activity, this.parent.tag, null);
        if (breakpoint == null) {
            Logger.info("No cached promotion when calling show promotion dock promotion!");
        } else {
            manager.presentPromotion(activity, breakpoint, true);
        }
    }
}
