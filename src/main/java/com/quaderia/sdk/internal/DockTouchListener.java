/*
 * Detects taps on the promotion dock view. A down event records its coordinates, and a later up
 * event within the touch slop of them submits a ShowDockTask to the shared TaskExecutor.
 */
package com.quaderia.sdk.internal;

import android.view.MotionEvent;
import android.view.View;

import com.quaderia.sdk.internal.utils.TouchUtils;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;

final class DockTouchListener implements View.OnTouchListener {

    /**
     * Largest movement, in pixels, that still counts as a tap; PromotionSetupTask passes the
     * activity's scaled touch slop.
     */
    final int touchSlop;

    final PromotionSetupTask parent;

    final String tag;

    private float downX;

    private float downY;

    DockTouchListener(PromotionSetupTask parent, int touchSlop, String tag) {
        this.parent = parent;
        this.touchSlop = touchSlop;
        this.tag = tag;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Every action other than down and up is ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                float upY = event.getY();
                if (TouchUtils.isTap(this.downX, upX, this.downY, upY, this.touchSlop)) {
                    TaskExecutor.getInstance().execute(new ShowDockTask(this));
                }
        }

        // Returning true consumes every event delivered to this listener, including the ignored
        // ones.
        return true;
    }
}
