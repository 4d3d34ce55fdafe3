package com.quaderia.sdk.internal.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.ui.dock.ActivityRegistry;
import com.quaderia.sdk.internal.ui.dock.PromotionState;

/**
 * An empty view in the activity's content that remembers, when the activity's views go away,
 * whether its dock was visible, so a recreated activity can restore it.
 */
public final class DockView extends View {

    final Activity activity;

    final String key;

    public DockView(Context context, Activity activity, String key) {
        super(context);
        this.activity = activity;
        this.key = key;
        // Never shown; it is added only to get the detach callback.
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ActivityRegistry registry = XplodeSdk.getActivityRegistry();
        PromotionState state = registry.getState(activity);
        if (state != null) {
            // Stored under the key, not the activity, because a recreated activity is a new
            // object.
            registry.visibleBefore.put(key, state.visible);
        }
    }
}
