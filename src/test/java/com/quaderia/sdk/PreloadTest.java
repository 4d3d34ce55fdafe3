/*
 * Checks that a first session caches every breakpoint through a single load request. The test also
 * holds cached and read, which other tests use to inspect the gzipped JSON cache files that
 * BreakpointStorage.directory holds.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quaderia.sdk.internal.promo.BreakpointStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class PreloadTest {
    /**
     * The four breakpoint names the first session is expected to cache.
     */
    static final String[] NAMES = {"grid", "interstitial", "recommended_apps", "video"};

    @Test
    public void theFirstSessionCachesEveryBreakpoint() throws Exception {
        TestHost.initialize();
        TestHost.await(() -> cached("video") && cached("grid") && cached("interstitial") && cached("recommended_apps"));
        TestHost.drain();
        // A single request covers all four breakpoints, and the next assertion shows that it
        // carries no breakpoints list.
        assertEquals(1, TestHost.server.requests("/load_multi_promotion").size());
        assertFalse(TestHost.server.requests("/load_multi_promotion").get(0).json().has("breakpoints"));
        for (String name : NAMES) {
            assertEquals(name, read(name).getString("name"));
        }
    }

    /**
     * Checks only that the file exists, not that its content parses.
     */
    static boolean cached(String name) {
        return new File(BreakpointStorage.directory(TestHost.app), name).exists();
    }

    /** A cached breakpoint, gunzipped. */
    static JSONObject read(String name) throws Exception {
        try (InputStream in = new GZIPInputStream(new FileInputStream(new File(BreakpointStorage.directory(TestHost.app), name)))) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
