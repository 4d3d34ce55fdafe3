/*
 * Checks that isPromotionCached is true for a cached breakpoint and false for an unknown name or
 * null.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaderia.sdk.internal.promo.Promo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionCachedTest {

    @Test
    public void isPromotionCachedTellsTheCachedBreakpoints() throws Exception {
        Promo.ready();
        assertTrue(Xplode.isPromotionCached("grid"));
        assertFalse(Xplode.isPromotionCached("nope"));
        // A null name returns false rather than throwing.
        assertFalse(Xplode.isPromotionCached(null));
    }
}
