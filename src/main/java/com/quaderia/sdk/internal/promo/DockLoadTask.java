/*
 * Sets up the dock promotion for one breakpoint in an activity, either from stored breakpoints or
 * by asking for a load. When the manager's enabled flag is false, it schedules a load_promotion
 * request through scheduleRequest. Otherwise it looks the breakpoint up with fallback and preloads
 * it when it holds a promotion. It then loads any breakpoint names that the lookup put into
 * submittedBreakpoints.
 */
package com.quaderia.sdk.internal.promo;

import android.app.Activity;

import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.network.request.PromotionLoadRequest;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.ui.dock.ActivityRegistry;
import com.quaderia.sdk.internal.utils.SdkPrefs;

import sdk.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a dock promotion for the given breakpoint.
 */
public final class DockLoadTask implements Runnable {

    final Activity activity;

    final PromotionManager manager;
    final String breakpointId;

    public DockLoadTask(PromotionManager manager, String breakpointId, Activity activity) {
        this.manager = manager;
        this.breakpointId = breakpointId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Map<String, Integer> submittedBreakpoints = new HashMap<>();

        if(!manager.enabled){
            StringBuilder url = new StringBuilder();
            // With breakpoint id dock_main, the URL is the base URL followed by
            // /load_promotion?breakpoint=dock_main&type=!interstitial.
            url.append(SdkPrefs.getInstance().baseUrl).append("/load_promotion?breakpoint=").append(breakpointId);
            url.append("&type=!interstitial");
            PromotionLoadRequest request = new PromotionLoadRequest(url.toString(),
                    activity, breakpointId, 3);
            manager.scheduleRequest(activity, request);

        }else{
            // The lookup may add names to submittedBreakpoints; an empty map afterwards means
            // nothing needs loading.
            Breakpoint breakpoint = PromotionManager.getBreakpointWithFallback(activity, breakpointId, submittedBreakpoints);

            Map<String, Boolean> visibleBeforeState = XplodeSdk.getInstance().getActivityRegistry().visibleBefore;

            String key = ActivityRegistry.activityKey(activity);

            // Keys are the activity key followed by the breakpoint id. When that entry exists and
            // is false, the promotion is preloaded with no log and with no load of submitted
            // breakpoints.
            if (breakpoint != null && breakpoint.promotion != null && visibleBeforeState.containsKey(key + breakpointId) && visibleBeforeState.get(key + breakpointId) != true) {
                this.manager.preloadPromotion(breakpoint, activity);
            } else {
                if (breakpoint != null && breakpoint.promotion != null) {
                    Logger.info("Dock promotion [" + breakpointId + "] setup from cache.");
                    this.manager.preloadPromotion(breakpoint, activity);
                } else {
                    // Reached when the lookup returned null or a breakpoint without a promotion.
                    PromotionManager.reportNoPromotion(breakpoint, "no_promotion");

                    Logger.info("No suitable promotion available for dock");
                }
                // Runs whether or not a promotion was found above.
                if (submittedBreakpoints.size() > 0) {
                    Logger.info("Loading dock promotion [" + breakpointId + "] ...");
                    this.manager.loadMultiPromotions(this.activity, submittedBreakpoints);
                }
            }
        }
    }
}
