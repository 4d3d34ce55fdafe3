/*
 * Checks that the orientation set with Xplode.setPromotionOrientation is requested by the
 * promotion screen shown afterwards.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.quaderia.sdk.internal.promo.Promo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionOrientationTest {

    @Test
    public void thePromotionScreenRequestsTheOrientationSet() throws Exception {
        Activity host = Promo.ready();
        // The orientation is set before the show, and the screen created by that show carries it.
        Xplode.setPromotionOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, Promo.show(host, "grid").get().getRequestedOrientation());
    }
}
