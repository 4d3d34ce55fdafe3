/*
 * Runs showPromotion through its outcomes in one sequence: vetoed by the host listener, an invalid
 * name, an uncached name that triggers a further breakpoint load, a successful show, a second show
 * while one is open, and a close. The last two assertions compare the full ordered log of TestHost
 * listener calls and the full log of plugin events. Adding, removing or reordering any step
 * changes both expected strings.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.quaderia.sdk.internal.promo.Promo;
import com.quaderia.sdk.promotion.PromotionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShowPromotionTest {

    @Test
    public void showPromotionOpensTheCachedBreakpoint() throws Exception {
        Activity host = Promo.ready();
        // With this false, the listener's onPromotionPresent returns false, so no screen starts
        // and show returns null, yet "present interstitial" is still logged.
        TestHost.allowPresent = false;
        assertNull(Promo.show(host, "interstitial"));
        TestHost.allowPresent = true;
        // Called directly rather than through Promo.show because no screen is expected; the space
        // and '!' fail with INVALID_CHARACTERS in the call log.
        Xplode.showPromotion(host, "bad name!");
        // The unknown name fails with NO_PROMOTION but makes the SDK load it, so the second
        // load_multi_promotion request carries "nope".
        assertNull(Promo.show(host, "nope"));
        TestHost.await(() -> Xplode.isPromotionCached("nope"));
        assertTrue(TestHost.server.requests("/load_multi_promotion").get(1).body.contains("\"nope\""));

        // Clears the plugin events so the expected event list starts at this show.
        Promo.events.clear();
        ActivityController<PromotionActivity> screen = Promo.show(host, "interstitial");
        assertTrue(Xplode.isPromotionOpen());
        assertEquals("Play now", ((TextView) Promo.view(screen.get(), "action")).getText().toString());
        assertEquals("ti-interstitial-1", TestHost.server.await("/promo_present", 1, 5000).get(0).json()
                .getJSONArray("trackingList").get(0));
        // While interstitial is open, this fails with ALREADY_VISIBLE and emits
        // PromotionFailLoading for grid.
        assertNull(Promo.show(host, "grid"));
        Promo.close(screen);
        TestHost.await(() -> !Xplode.isPromotionOpen());
        assertEquals("[present interstitial, failed bad name! INVALID_CHARACTERS, failed nope NO_PROMOTION, "
                + "present interstitial, failed grid ALREADY_VISIBLE, closed interstitial]", TestHost.calls.toString());
        assertEquals("[PromotionWillOpen interstitial, PromotionDidOpen interstitial, PromotionFailLoading grid, "
                + "PromotionWillClose interstitial, PromotionDidClose interstitial]", Promo.events.toString());
    }
}
