package com.quaderia.sdk.internal.ui.dock;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.quaderia.sdk.dependencies.b.a.l;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.ui.DockViewFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The promotion docks of the app's activities, keyed by activity class, and what is remembered
 * of each dock across activity restarts. Callers may be on any thread; the views change on the
 * main thread.
 */
public final class ActivityRegistry {

    /**
     * Keyed by activityKey, so every instance of one activity class shares a single dock state,
     * and a recreated activity finds the state of the one before it.
     */
    public final Map<String, PromotionState> states = new ConcurrentHashMap<>();

    /** The time a dock was shown, keyed by activity key plus dock key. */
    public final Map<String, Long> presentTimes = new ConcurrentHashMap<>();

    /** Whether a dock was visible when last seen, keyed by activity key plus dock key. */
    public final Map<String, Boolean> visibleBefore = new ConcurrentHashMap<>();

    final Handler main = new Handler(Looper.getMainLooper());

    public static String activityKey(Activity activity) {
        return activity.getClass().getName();
    }

    public PromotionState getState(Activity activity) {
        return states.get(activityKey(activity));
    }

    public PromotionState get(String key) {
        return states.get(key);
    }

    /**
     * Forgets the activity's dock and takes it off the screen.
     */
    public void remove(String key) {
        // Removed from the map at once, on the caller's thread. The view work follows on the main
        // thread, where a pending show or dismiss then finds no state and returns.
        final PromotionState state = states.remove(key);
        if (state != null && state.dockViews != null) {
            main.post(() -> {
                View root = state.dockViews.root;
                // The root may never have been attached, for example when no layout pass had run
                // yet.
                if (root.getParent() != null) {
                    ((ViewGroup) root.getParent()).removeView(root);
                }
                state.setVisible(false);
            });
        }
    }

    /**
     * Slides the activity's dock in; when autoDismissMs is above 0 it slides out again after
     * that time.
     */
    public void showBreakpoint(final String key, final int autoDismissMs, final boolean animate) {
        main.post(() -> {
            PromotionState state = states.get(key);
            if (state == null || state.dockViews == null) {
                return;
            }
            // A dock already showing is not slid in again; only its remembered visibility and the
            // auto-dismiss are renewed.
            if (!state.visible) {
                if (animate) {
                    state.slideIn(state.dockViews.root, 0);
                } else {
                    state.setVisible(true);
                }
            }
            visibleBefore.put(key + state.dockKey, true);
            // At 0 or below, the dock stays up until dismissDock is called.
            if (autoDismissMs > 0) {
                // Runs inside the main-thread post, so the delay counts from when the dock was
                // shown, not from this call.
                dismissDock(key, autoDismissMs);
            }
        });
    }

    /**
     * Slides the activity's dock out after delayMs.
     */
    public void dismissDock(final String key, int delayMs) {
        main.postDelayed(() -> {
            PromotionState state = states.get(key);
            if (state == null || state.dockViews == null) {
                return;
            }
            // A dock already hidden is not slid out, but its remembered visibility is still set to
            // false.
            if (state.visible) {
                state.slideOut(state.dockViews.root);
            }
            visibleBefore.put(key + state.dockKey, false);
        }, Math.max(0, delayMs));
    }

    /**
     * Puts a newer version of the breakpoint into the activity's dock, if it has one.
     */
    public void presentPromotion(Activity activity, final String key, final Breakpoint breakpoint, boolean animate) {
        main.post(() -> {
            PromotionState state = states.get(key);
            // A breakpoint without a promotion leaves the dock as it was.
            if (state == null || state.dockViews == null || breakpoint.promotion == null) {
                return;
            }
            state.dockBreakpoint = breakpoint;
            state.setPromotion(breakpoint.promotion);
            state.dockViews.title.setText(TextUtils.isEmpty(state.title) ? state.name : state.title);
            state.dockViews.action.setText(state.actionLabel);
            state.dockViews.action.setVisibility(TextUtils.isEmpty(state.actionLabel) ? View.GONE : View.VISIBLE);
            // DockViewFactory creates the tagged view for every dock, so this lookup finds it. The
            // message is rebound only when one is already showing, so a new message never appears
            // in a dock that had none.
            if (state.dockViews.root.findViewWithTag(DockViewFactory.MESSAGE_TAG).getVisibility() == View.VISIBLE) {
                state.bindMessage(state.dockViews.root, state.message);
            }
            PromotionState.loadImage(state.context, state.dockViews.image, state.imageUrl);
            // The bounce keeps the image just loaded above (keepImage true). It is skipped while a
            // slide or another bounce runs, so the two translations do not fight.
            if (animate && state.visible && !state.busy) {
                l bounce = state.createRequest(state.imageUrl, true);
                bounce.a(new PromotionListener(state));
                bounce.a();
            }
        });
    }
}
