/*
 * Checks that a tap on the dock's root view opens the promotion screen, but a touch that drifts
 * too far does not. The test uses DockTest's helpers to build the dock, then sends press and
 * release pairs through touch. It reads the started intent's extras and compares them with the
 * activity registry and with TestHost's recorded callbacks.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.promotion.PromotionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DockTapTest {

    @Test
    public void aTapWithinTheTouchSlopOpensThePromotion() throws Exception {
        Activity activity = DockTest.host("grid").get();
        View root = DockTest.dock(activity, "grid", 0).dockViews.root;
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // The release lands 1 + slop pixels below the press at (5, 40), which is just past the
        // touch slop. The assertion that follows shows that this counts as a drag, so no activity
        // is started.
        touch(root, 5, 41 + slop);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The release is offset by exactly slop on both axes, for example (5+8, 40+8) when slop is
        // 8, and this still counts as a tap and opens the promotion.
        touch(root, 5 + slop, 40 + slop);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("grid", ((Breakpoint) intent.getParcelableExtra("p")).name);
        assertTrue(intent.getBooleanExtra("has_p", false));
        // The registry keys present times by the activity class name followed by the breakpoint
        // name, here "android.app.Activitygrid". The intent must carry that same timestamp.
        assertEquals(XplodeSdk.getActivityRegistry().presentTimes.get(Activity.class.getName() + "grid"),
                (Long) intent.getLongExtra("p_present", 0));
        assertTrue(TestHost.calls.contains("present grid"));
    }

    /**
     * Always presses at (5, 40) and releases at the given point, so callers choose only the drift.
     * It then calls TestHost.drain before returning so that callers can assert afterwards.
     */
    static void touch(View root, float upX, float upY) {
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 40, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, upX, upY, 0));
        TestHost.drain();
    }
}
