/*
 * Attaches a dock promotion to an activity using the PromotionState that the ActivityRegistry
 * keeps for it. A missing state or a non-dockable promotion posts a NOT_DOCKABLE
 * PromotionPresentFailed event and stops. The first setup of a state records the breakpoint and
 * builds the dock views, and it sets their background, image, touch listener and insets. It also
 * records the present time, adds a DockView to the content frame and hides the dock or slides it
 * in. Whenever a state exists, a recommended-apps promotion is finally hidden if its breakpoint is
 * inactive or recorded as not visible.
 */
package com.quaderia.sdk.internal.promo;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.quaderia.sdk.PromotionPresentFailedReason;
import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.ui.DockViewFactory;
import com.quaderia.sdk.internal.ui.dock.ActivityRegistry;
import com.quaderia.sdk.internal.ui.dock.DockLayoutListener;
import com.quaderia.sdk.internal.ui.dock.PromotionState;
import com.quaderia.sdk.internal.utils.ViewUtils;
import com.quaderia.sdk.internal.views.DockBackground;
import com.quaderia.sdk.internal.views.DockView;

import sdk.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Dock setup task
 *
 * @see {@link DockBackground} for more info on actual dock rendering
 */
final class DockSetupTask implements Runnable {

    final Breakpoint breakpoint;
    final PromotionManager manager;
    /**
     * A cleared reference ends run with no effect.
     */
    final WeakReference<Activity> activityRef;

    DockSetupTask(PromotionManager promotionManager, WeakReference<Activity> activityRef, Breakpoint breakpoint) {
        manager = promotionManager;
        this.breakpoint = breakpoint;
        this.activityRef = activityRef;
    }

    @Override
    public final void run() {
        Activity activity = activityRef.get();

        if (activity == null)
            return;

        ActivityRegistry registry = XplodeSdk.getInstance().getActivityRegistry();

        PromotionState state = registry.getState(activity);

        Promotion promotion = breakpoint.promotion;
        // The promotion is read before this check, so the breakpoint must carry one.
        if (state == null || !promotion.isDockable()) {
            Logger.warn("This promotion cannot have a promotion dock!");
            EventBus.getInstance().post(new PromotionEvents.PromotionPresentFailed(breakpoint.name, PromotionPresentFailedReason.NOT_DOCKABLE));
            return;
        }

        // An existing dock breakpoint is left untouched; only the visibility check at the end
        // still runs.
        if (state.dockBreakpoint != null) {
            Logger.debug("When updating a promotion dock use update instead of" +
                    " setup.");
        }else {


            // This is set before the setupDone check because the view building below reads the
            // promotion back from state.dockBreakpoint.
            state.dockBreakpoint = breakpoint;
            state.setPromotion(breakpoint.promotion);

            // The dock views are created only once per state.
            if (!state.setupDone) {
                assert state.dockBreakpoint != null;
                // This is marked before building, so a later setup of the same state swaps only
                // the breakpoint and promotion and keeps the existing views.
                state.setupDone = true;
                Promotion realPromotion = state.dockBreakpoint.promotion;
                Context context = activity.getApplicationContext();
                // The last two arguments are the recommended-apps badge counts, and 0 for any other
                // promotion.
                DockViewFactory.DockViews views = DockViewFactory.create(context, state.name, state.title, state.message, state.actionLabel, true,
                        realPromotion instanceof RecommendedAppsPromotion, true, state.bottom,
                        realPromotion instanceof RecommendedAppsPromotion ? ((RecommendedAppsPromotion) realPromotion).newApps : 0,
                        realPromotion instanceof RecommendedAppsPromotion ? ((RecommendedAppsPromotion) realPromotion).totalApps : 0);

                // On large screens the message is bound to the root view, except for
                // recommended-apps docks.
                if (ViewUtils.isLargeScreen(context) && !(realPromotion instanceof RecommendedAppsPromotion)) {
                    state.bindMessage(views.root, state.message);
                }

                DockBackground background = (DockBackground) views.frame.getBackground();
                // The background is opaque only for a top dock, and invalidateSelf redraws it with
                // the new value.
                background.opaque = !state.bottom;
                background.invalidateSelf();

                if (state.imageUrl != null) {
                    // The previous bitmap is cleared first so that a stale image is not shown
                    // while the new one loads.
                    views.image.setImageBitmap(null);
                    PromotionState.loadImage(context, views.image, state.imageUrl);
                }

                // The views are stored here before the touch listener, attach and hide or slide
                // calls, all of which work on state.dockViews.
                state.dockViews = views;

                state.dockViews.root.setOnTouchListener(state.touchListener);

                // Cancel status bar insets when going full screen.
                if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) ==
                        WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    state.statusBarInset = false;
                }

                // Bottom docks keep the activity's bottom inset; top docks use 0.
                state.dockInset = state.bottom ? ViewUtils.getBottomInset(activity) : 0;


                // Record the setup time unless the dock was marked as not visible before.

                Map<String, Boolean> visibleBeforeState = XplodeSdk.getInstance().getActivityRegistry().visibleBefore;

                // Present times are keyed by the activity key plus dockKey, while the final check
                // uses the activity key plus the breakpoint name.
                String key = ActivityRegistry.activityKey(activity) + state.dockKey;

                // The time is recorded when the entry is absent or true, and it is skipped only
                // when the entry is false.
                if (!visibleBeforeState.containsKey(key) || visibleBeforeState.get(key) != false) {
                    XplodeSdk.getInstance().getActivityRegistry().presentTimes.put(key, System.currentTimeMillis());

                }

                // Deferred states are attached here; the others get a DockLayoutListener on the
                // decor view below instead.
                if (state.deferred) {
                    state.attach(activity);
                }

                // Attach a new DockView to the activity's content frame.
                FrameLayout root = (FrameLayout) activity.getWindow().getDecorView().findViewById
                        (android.R.id.content);
                // The DockView is tagged with the same activity-plus-dockKey string as the present
                // time, and it gets a freshly generated id before it is added.
                DockView dockView = new DockView(activity.getApplicationContext(), activity, ActivityRegistry.activityKey(activity) + state.dockKey);
                dockView.setId(ViewUtils.generateViewId());
                root.addView(dockView);


                if (!state.deferred) {
                    // Listen to layout events of the decor view.
                    activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new DockLayoutListener(state, activity));
                }

                // Both paths first hide the root with 0; animated docks then slide in after
                // slideDelay.
                if (!state.animateIn) {
                    state.hideView(state.dockViews.root, 0);
                } else {
                    state.hideView(state.dockViews.root, 0);
                    state.slideIn(state.dockViews.root, state.slideDelay);
                }
            }

        }

        Map<String, Boolean> lastVisibility = registry.visibleBefore;
        String visibilityKey = ActivityRegistry.activityKey(activity) + breakpoint.name;
        // A missing entry counts as visible.
        boolean visible = lastVisibility.containsKey(visibilityKey) ? lastVisibility.get(visibilityKey) : true;
        if (promotion instanceof RecommendedAppsPromotion && (!breakpoint.active || !visible)) {
                state.setVisible(false);
        }

    }

}
