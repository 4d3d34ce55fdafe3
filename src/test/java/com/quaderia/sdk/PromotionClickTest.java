/*
 * Checks what a click on a shown promotion does: it reports the click, opens the target and closes
 * the screen. A launcher activity is registered for the target package so the interstitial action
 * opens the app's custom URI with that package set. A click on the second grid item opens a web
 * URL. The recorded callbacks and the second /promo_click report are then checked.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.quaderia.sdk.internal.promo.Promo;
import com.quaderia.sdk.promotion.PromotionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PromotionClickTest {

    @Test
    public void aClickReportsOpensTheTargetAndCloses() throws Exception {
        Activity host = Promo.ready();
        // Registering a launcher entry for com.example.spaceminer makes the package resolvable,
        // and the action opens the app's URI with that package set.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.spaceminer";
        app.activityInfo.name = "Main";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.spaceminer"), app);

        Intent opened = click(Promo.show(host, "interstitial"), "action");
        assertEquals("spaceminer://open", opened.getDataString());
        assertEquals("com.example.spaceminer", opened.getPackage());
        // "item:1" is the view tag of the grid's second item, which opens its web URL.
        opened = click(Promo.show(host, "grid"), "item:1");
        assertEquals("https://example.com/rallycats", opened.getDataString());

        assertEquals("[present interstitial, clicked interstitial, closed interstitial, present grid, clicked grid, closed grid]",
                TestHost.calls.toString());
        // Waits for two click reports and checks the second, grid's, which has target tgt-grid-b
        // and type 1.
        JSONObject report = TestHost.server.await("/promo_click", 2, 5000).get(1).json();
        assertEquals("grid", report.get("breakpoint"));
        assertEquals("tgt-grid-b", report.get("target"));
        assertEquals(1, report.get("type"));
    }

    /**
     * Clicks the view with the given tag, requires the screen to be finishing and captures the
     * intent it started. It then destroys the screen and waits until no promotion is open, so each
     * call leaves nothing open for the next show.
     */
    static Intent click(ActivityController<PromotionActivity> screen, String tag) {
        Promo.view(screen.get(), tag).performClick();
        assertTrue(screen.get().isFinishing());
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause().stop().destroy();
        TestHost.await(() -> !Xplode.isPromotionOpen());
        return opened;
    }
}
