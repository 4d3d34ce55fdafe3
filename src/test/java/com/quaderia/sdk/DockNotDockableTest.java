/*
 * An interstitial passed to setupPromotionDock must fail with NOT_DOCKABLE and leave no dock
 * views.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DockNotDockableTest {

    @Test
    public void anInterstitialGetsNoDock() throws Exception {
        Activity activity = DockTest.host("interstitial").get();
        Xplode.setupPromotionDock(activity, "interstitial", true);
        TestHost.await(() -> TestHost.calls.contains("failed interstitial NOT_DOCKABLE"));
        assertNull(DockTest.state(activity).dockViews);
    }
}
