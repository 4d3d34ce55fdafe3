/*
 * Docks a grid at the top, hides it with 500 and then shows it with 1000, checking visibility at
 * set times. The dock is still visible 400 ms into the hide and invisible after it; it is visible
 * 500 ms into the show and no longer visible 1500 ms later. The recorded events cover the hide,
 * the show and the later hide, so the pair from the first hide repeats at the end.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.quaderia.sdk.internal.ui.dock.PromotionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DockShowHideTest {

    @Test
    public void hideAndShowSlideTheDockAfterTheirTimes() throws Exception {
        Activity activity = DockTest.host("grid").get();
        PromotionState state = DockTest.dock(activity, "grid", 1);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) state.dockViews.root.getLayoutParams()).gravity);
        // Cleared so the list holds only what follows the docking.
        DockTest.events.clear();
        Xplode.hidePromotionDock(activity, 500);
        TestHost.drain();
        // 400 ms is before the 500 hide time, so the dock is still visible.
        DockTest.idle(400);
        assertTrue(Xplode.isPromotionDockVisible(activity));
        DockTest.idle(1000);
        assertFalse(Xplode.isPromotionDockVisible(activity));
        assertEquals(View.INVISIBLE, state.dockViews.root.getVisibility());
        Xplode.showPromotionDock(activity, 1000);
        TestHost.drain();
        DockTest.idle(500);
        assertTrue(Xplode.isPromotionDockVisible(activity));
        assertEquals(View.VISIBLE, state.dockViews.root.getVisibility());
        DockTest.idle(1500);
        assertFalse(Xplode.isPromotionDockVisible(activity));
        assertEquals("[9 grid, 10 grid, 7 grid, 8 grid, 9 grid, 10 grid]", DockTest.events.toString());
    }
}
