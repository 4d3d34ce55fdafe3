/*
 * Checks that with launch preloading turned off, initialization makes no promotion load request
 * and leaves the breakpoint cache directory empty.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaderia.sdk.internal.promo.BreakpointStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreloadOffTest {

    @Test
    public void withoutPreloadTheFirstSessionLoadsNothing() throws Exception {
        Xplode.preloadPromotionsOnLaunch(false);
        TestHost.initialize();
        TestHost.drain();
        // Waits up to 1000 ms and expects no load request in that time.
        assertTrue(TestHost.server.await("/load_multi_promotion", 1, 1000).isEmpty());
        assertEquals(0, BreakpointStorage.directory(TestHost.app).list().length);
    }
}
