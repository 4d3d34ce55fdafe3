/*
 * Removing the dock must detach its root view and make the SDK report neither a dock nor a visible
 * one.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DockRemoveTest {

    @Test
    public void removeTakesTheDockAway() throws Exception {
        Activity activity = DockTest.host("grid").get();
        View root = DockTest.dock(activity, "grid", 0).dockViews.root;
        Xplode.removePromotionDock(activity);
        TestHost.drain();
        assertFalse(Xplode.hasPromotionDock(activity));
        assertFalse(Xplode.isPromotionDockVisible(activity));
        // A root taken out of the view hierarchy has no parent.
        assertNull(root.getParent());
    }
}
