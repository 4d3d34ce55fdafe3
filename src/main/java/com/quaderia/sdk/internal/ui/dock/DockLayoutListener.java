package com.quaderia.sdk.internal.ui.dock;

import android.app.Activity;
import android.view.ViewTreeObserver;

import com.quaderia.sdk.internal.XplodeSdk;

/**
 * Attaches a dock once the activity's window has been laid out, then records where the dock
 * landed and stops listening. It also stops when the dock was removed meanwhile.
 */
public final class DockLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final PromotionState state;

    final Activity activity;

    public DockLayoutListener(PromotionState state, Activity activity) {
        this.state = state;
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // The registry now holds another state, or none, for this activity class, so this dock is
        // stale.
        if (XplodeSdk.getActivityRegistry().getState(activity) != state) {
            stop();
        } else if (state.dockViews.root.getParent() == null) {
            state.attach(activity);
        } else if (state.dockViews.root.getHeight() > 0) {
            state.updateTop();
            stop();
        }
    }

    void stop() {
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
