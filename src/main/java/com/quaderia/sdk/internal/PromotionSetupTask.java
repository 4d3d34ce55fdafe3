package com.quaderia.sdk.internal;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.quaderia.sdk.internal.promo.DockLoadTask;
import com.quaderia.sdk.internal.ui.dock.ActivityRegistry;
import com.quaderia.sdk.internal.ui.dock.PromotionState;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;

/**
 * Internal task to setup a promotion dock for a specific activity.
 * It prepares the promotion state for the activity and schedules the loading of promotions
 */
public final class PromotionSetupTask implements Runnable {

    final XplodeSdk sdk;

    final String tag;

    final Activity activity;

    final boolean autoShow;

    final int position;

    /**
     * @param sdk the sdk singleton
     * @param tag the tag of the promotions wanted
     * @param activity the activity where the dock is required
     * @param autoShow should the dock show automatically when receiving promo data
     * @param position the position in window where the promotion dock must show
     */
    public PromotionSetupTask(XplodeSdk sdk,
                              String tag,
                              Activity activity,
                              boolean autoShow,
                              int position) {
        this.sdk = sdk;
        this.tag = tag;
        this.activity = activity;
        this.autoShow = autoShow;
        this.position = position;
    }

    @Override
    public final void run() {
        // An empty or null tag becomes "_default". Every tag used below is this normalized value,
        // except the comparison just after this.
        final String promotionTag = TextUtils.isEmpty(this.tag) ? "_default" : this.tag;

        // Remove the dock state if its pending promotion tag is not the same as the new one
        PromotionState current = XplodeSdk.activityRegistry.states.get(ActivityRegistry.activityKey(this.activity));
        // This compares against the raw tag, not the normalized one, so a null tag never matches
        // the pending state.
        if (current != null && current.touchListener != null && !((DockTouchListener) current.touchListener).tag.equals(this.tag)) {
            XplodeSdk.activityRegistry.remove(ActivityRegistry.activityKey(this.activity));
        }

        int touchSlop = ViewConfiguration.get(this.activity).getScaledTouchSlop();
        DockTouchListener listener = new DockTouchListener(this, touchSlop, promotionTag);

        // Creates the dock state of the activity
        String key = ActivityRegistry.activityKey(this.activity);
        // The existing state is always replaced, so calling setup twice on the same activity
        // restarts the dock from scratch.
        XplodeSdk.activityRegistry.remove(key);
        PromotionState state = new PromotionState(this.activity.getApplicationContext(), this.autoShow,
                listener, promotionTag, this.position);
        XplodeSdk.activityRegistry.states.put(key, state);

        // Schedules the loading of the dock promotions
        TaskExecutor.getInstance().execute(new DockLoadTask(XplodeSdk.promotionManager, promotionTag, this.activity));
    }
}
