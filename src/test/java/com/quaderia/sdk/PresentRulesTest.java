/*
 * Checks the present-time rules: frequency, unparsable settings, fallback to _default, and which
 * breakpoints are reloaded after a show. The test caches several breakpoints that differ only in
 * their settings, shows them in turn and records the callbacks through TestHost.calls. It then
 * compares the breakpoint lists of the load requests that follow the first one, since request 0 is
 * not checked here.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.quaderia.sdk.internal.promo.BreakpointStorage;
import com.quaderia.sdk.internal.promo.Promo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PresentRulesTest {

    @Test
    public void frequencySettingsFallbackAndHashReloads() throws Exception {
        Activity host = Promo.ready();
        File cache = BreakpointStorage.directory(host);
        // Copying the cached interstitial to _default gives the fallback a complete entry to show.
        Files.copy(new File(cache, "interstitial").toPath(), new File(cache, "_default").toPath());
        String grid = "{\"type\":\"grid\",\"items\":[]}";
        Promo.cache(host, "rare", Promo.settings("0", false, false, ""), grid);
        // Removing the reloadOnPresent key makes these settings fail to parse, as
        // PromotionRulesTest shows.
        Promo.cache(host, "broken", Promo.settings("1", false, false, "").replace("\"reloadOnPresent\":false,", ""), grid);
        Promo.cache(host, "main", Promo.settings("1", true, true, "h1"), grid);
        Promo.cache(host, "same", Promo.settings("1", true, true, "H1"), grid);
        Promo.cache(host, "other", Promo.settings("1", true, true, "h2"), grid);
        Promo.cache(host, "kept", Promo.settings("1", false, true, "h1"), grid);

        // Frequency "0" means rare is never shown and reports no callback at all.
        assertNull(Promo.show(host, "rare"));
        // broken returns null and reports failed with NO_PROMOTION, as the expected call list
        // shows.
        assertNull(Promo.show(host, "broken"));
        Promo.loaded();
        // missing has no cache entry, so _default is shown in its place.
        Promo.close(Promo.show(host, "missing"));
        Promo.loaded();
        Promo.close(Promo.show(host, "main"));
        Promo.loaded();
        assertEquals("[failed broken NO_PROMOTION, present _default, closed _default, present main, closed main]",
                TestHost.calls.toString());
        List<AdServer.Request> loads = TestHost.server.requests("/load_multi_promotion");
        // Request 1 reloads broken and request 2 requests missing. Showing main yields request 3
        // for broken, main, missing and same, while other and kept are not requested.
        assertEquals("[[broken], [missing], [broken, main, missing, same]]",
                List.of(names(loads.get(1)), names(loads.get(2)), names(loads.get(3))).toString());
    }

    /**
     * Sorting the names makes the comparison independent of the order in the request.
     */
    static TreeSet<Object> names(AdServer.Request request) throws Exception {
        JSONArray names = request.json().getJSONArray("breakpoints");
        TreeSet<Object> sorted = new TreeSet<>();
        for (int i = 0; i < names.length(); i++) {
            sorted.add(names.get(i));
        }
        return sorted;
    }
}
