/*
 * Checks that a later session reloads only the breakpoints whose cached cacheExpiration has
 * passed. The test writes gzipped cache entries in the on-disk format, one long expired and one
 * that never expires, before initializing. It then confirms that a single load request names only
 * the expired one and that the kept entry's expiration is untouched.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;

import com.quaderia.sdk.internal.SettingsStore;
import com.quaderia.sdk.internal.promo.BreakpointStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExpiredCacheTest {

    @Test
    public void aLaterSessionReloadsOnlyExpiredBreakpoints() throws Exception {
        TestHost.start();
        // Stores cache_breakpoints as false in the SDK preferences before initialize reads them.
        SettingsStore.getPreferences(TestHost.app).edit().putBoolean("cache_breakpoints", false).commit();
        // An expiration of 1 ms after the epoch is long past, so grid counts as expired, while
        // Long.MAX_VALUE keeps interstitial valid.
        cache("grid", 1L);
        cache("interstitial", Long.MAX_VALUE);
        TestHost.initialize();
        String load = TestHost.server.await("/load_multi_promotion", 1, 10000).get(0).json().getJSONArray("breakpoints").toString();
        assertEquals("[\"grid\"]", load);
        // Waits until the reloaded grid file carries an expiration in the future.
        TestHost.await(() -> expiration("grid") > System.currentTimeMillis());
        TestHost.drain();
        assertEquals(Long.MAX_VALUE, expiration("interstitial"));
        // Only one load request is made in total, so interstitial is never fetched.
        assertEquals(1, TestHost.server.requests("/load_multi_promotion").size());
    }

    /**
     * Returns 0 when the file is missing, is not gzip, or lacks the key, so the polling await on
     * grid reads false instead of throwing.
     */
    static long expiration(String name) {
        try {
            return new JSONObject(PreloadTest.read(name).getString("settings")).getLong("cacheExpiration");
        } catch (Exception e) {
            return 0;
        }
    }

    /** Writes a breakpoint cache entry as a previous session left it. */
    static void cache(String name, long expiration) throws Exception {
        String settings = new JSONObject().put("frequency", "1").put("cacheResources", false).put("cacheExpiration", expiration)
                .put("reloadOnPresent", false).put("checkForContentHashMatchOnPresent", false).toString();
        File file = new File(BreakpointStorage.directory(TestHost.app), name);
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(new JSONObject().put("name", name).put("settings", settings).toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
