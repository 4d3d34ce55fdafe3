/*
 * Hides a docked recommended-apps promotion, recreates the host activity and docks again. The new
 * dock must start invisible, and the SDK must report it as not visible.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.quaderia.sdk.internal.ui.dock.PromotionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DockRecreateTest {

    @Test
    public void aHiddenDockStaysHiddenInTheRecreatedActivity() throws Exception {
        ActivityController<Activity> host = DockTest.host("recommended_apps");
        DockTest.dock(host.get(), "recommended_apps", 0);
        Xplode.hidePromotionDock(host.get(), 0);
        TestHost.drain();
        // Lets the hide finish before recreating.
        DockTest.idle(1000);
        host.recreate();
        PromotionState state = DockTest.dock(host.get(), "recommended_apps", 0);
        assertFalse(Xplode.isPromotionDockVisible(host.get()));
        assertEquals(View.INVISIBLE, state.dockViews.root.getVisibility());
    }
}
