/*
 * Docks a grid promotion, bounces the dock, and samples its vertical offset frame by frame. The
 * dock must rise more than 10 px while busy, then be idle and back at offset 0 after a further
 * second.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaderia.sdk.internal.ui.dock.PromotionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class DockBounceTest {

    @Test
    public void bounceMovesTheDockAndBringsItBack() throws Exception {
        Activity activity = DockTest.host("grid").get();
        PromotionState state = DockTest.dock(activity, "grid", 0);
        // frames follow idleFor, so the bounce can be seen under way
        ShadowChoreographer.setPaused(true);
        Xplode.bouncePromotionDock(activity);
        TestHost.drain();
        // The most negative translationY so far, that is, the highest point reached.
        float highest = 0;
        // 20 steps of 20 ms sample the first 400 ms of the bounce.
        for (int i = 0; i < 20; i++) {
            DockTest.idle(20);
            highest = Math.min(highest, state.dockViews.root.getTranslationY());
        }
        assertTrue(state.busy);
        assertTrue(highest < -10);
        DockTest.idle(1000);
        assertFalse(state.busy);
        assertEquals(0f, state.dockViews.root.getTranslationY(), 0f);
    }
}
