/*
 * Starts with stale cache settings and an extra cached file, initializes, and waits until all four
 * promotions are preloaded. It then checks that the file is gone, that exactly one load request
 * went out without a "breakpoints" field, that the cache_flush flag is cleared, and that the
 * server's cache hash is stored.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import com.quaderia.sdk.internal.SettingsStore;
import com.quaderia.sdk.internal.promo.BreakpointStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheFlushTest {

    @Test
    public void aCacheFlushAnswerEmptiesTheCacheAndReloadsItOnce() throws Exception {
        TestHost.start();
        SharedPreferences prefs = SettingsStore.getPreferences(TestHost.app);
        // Earlier settings: breakpoints not cached and a hash the last assertion expects to see
        // replaced.
        prefs.edit().putBoolean("cache_breakpoints", false).putString("cache_hash", "old").commit();
        // A cached entry that the flush must delete.
        ExpiredCacheTest.cache("retired", Long.MAX_VALUE);
        TestHost.initialize();
        TestHost.await(() -> PreloadTest.cached("video") && PreloadTest.cached("grid")
                && PreloadTest.cached("interstitial") && PreloadTest.cached("recommended_apps"));
        TestHost.drain();
        assertFalse(new File(BreakpointStorage.directory(TestHost.app), "retired").exists());
        assertEquals(1, TestHost.server.requests("/load_multi_promotion").size());
        assertFalse(TestHost.server.requests("/load_multi_promotion").get(0).json().has("breakpoints"));
        // The default is true, so the key must exist and be false.
        assertFalse(prefs.getBoolean("cache_flush", true));
        assertEquals(TestHost.server.cacheHash(), prefs.getString("cache_hash", null));
    }
}
