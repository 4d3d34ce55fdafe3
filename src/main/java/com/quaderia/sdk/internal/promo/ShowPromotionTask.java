/*
 * Picks the cached breakpoint to present for an activity. It collects in submittedBreakpoints each
 * breakpoint name that must be loaded, mapped to 1, and passes them to loadMultiPromotions.
 */
package com.quaderia.sdk.internal.promo;

import android.app.Activity;

import com.quaderia.sdk.PromotionPresentFailedReason;
import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.promo.model.Breakpoint;

import sdk.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a cached promotion for the given breakpoint or, failing that, for the
 * default breakpoint, and requests loading of the breakpoints that are missing.
 * <p/>
 * A present operation is triggered through
 * {@link PromotionManager#presentPromotion} when a promotion is available.
 */
public final class ShowPromotionTask implements Runnable
{

    final PromotionManager manager;
    final Activity activity;
    final String breakpointId;

    public ShowPromotionTask(PromotionManager parent, Activity activity, String breakpointId)
    {
        manager = parent;
        this.activity = activity;
        this.breakpointId = breakpointId;
    }

    @Override
    public final void run()
    {
        Map<String, Integer> submittedBreakpoints = new HashMap<>();
        Breakpoint breakpoint = PromotionManager.getBreakpoint(activity, breakpointId);


        // If the requested breakpoint is missing, the default one is shown when present. The
        // requested id is queued for loading either way, and _default is queued too when it is
        // also missing.
        if (breakpoint == null)
        {
            breakpoint = PromotionManager.getBreakpoint(activity, "_default");

            // Fall back to the default breakpoint.
            if (breakpoint != null)
            {
                Logger.info("Showing promotion [" + breakpoint.name + "] from cache...");
                manager.presentPromotion(activity, breakpoint, false);
            }
            else
            {
                // For a level_end request with neither breakpoint cached, the map ends up holding
                // _default and level_end, both mapped to 1, and a NO_PROMOTION failure is posted.
                PromotionManager.reportNoPromotion(breakpoint, "no_promotion");
                EventBus.getInstance().post(new PromotionEvents.PromotionPresentFailed(breakpointId, PromotionPresentFailedReason.NO_PROMOTION));
                Logger.info("No suitable promotion available for showing. ");
                submittedBreakpoints.put("_default", 1);
            }

            submittedBreakpoints.put(breakpointId, 1);


            if (submittedBreakpoints.size() > 0)
            {
                Logger.info("Caching promotion [" + breakpointId + "] ...");
                manager.loadMultiPromotions(activity, submittedBreakpoints);
            }

        }
        else
        {
            // A found breakpoint without settings counts as no promotion, so the failure is
            // reported and only that id is reloaded. With settings it is presented, and nothing is
            // loaded.
            if (breakpoint.settings != null)
            {
                Logger.info("Showing promotion [" + breakpoint.name + "] " +
                        "from cache...");

                manager.presentPromotion(activity, breakpoint, false);
            }
            else
            {
                PromotionManager.reportNoPromotion(breakpoint, "no_promotion");
                EventBus.getInstance().post(new PromotionEvents.PromotionPresentFailed(breakpointId, PromotionPresentFailedReason.
                        NO_PROMOTION));
                submittedBreakpoints.put(breakpointId, 1);


                Logger.info("Caching promotion [" + breakpointId + "] ...");
                manager.loadMultiPromotions(activity, submittedBreakpoints);
            }
        }

    }
}
