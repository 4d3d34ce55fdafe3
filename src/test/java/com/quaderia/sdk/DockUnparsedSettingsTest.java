/*
 * Checks that a cached dock breakpoint whose settings fail to parse still shows and opens on a
 * tap. The test also checks that such a breakpoint is then requested again from the server. It
 * overwrites grid's cache entry with "{}" settings and the previously cached promotion body, taps
 * through DockTapTest.touch, and then inspects the last load request.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.quaderia.sdk.internal.promo.Promo;
import com.quaderia.sdk.internal.promo.model.Breakpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DockUnparsedSettingsTest {

    @Test
    public void aCachedDockWhoseSettingsDoNotParseShowsOpensAndIsReloaded() throws Exception {
        Activity activity = DockTest.host("grid").get();
        Promo.loaded();
        // "{}" has none of the required settings keys, which PromotionRulesTest shows makes
        // BreakpointSettings reject it.
        Promo.cache(activity, "grid", "{}", PreloadTest.read("grid").getString("promotion"));
        // The release point equals the press point (5, 40), so this is a clean tap.
        DockTapTest.touch(DockTest.dock(activity, "grid", 0).dockViews.root, 5, 40);
        assertEquals("grid", ((Breakpoint) shadowOf(activity).getNextStartedActivity().getParcelableExtra("p")).name);
        Promo.loaded();
        List<AdServer.Request> loads = TestHost.server.requests("/load_multi_promotion");
        // The most recent load request asks for grid alone, which shows that the unparsable entry
        // is reloaded.
        assertEquals("[\"grid\"]", loads.get(loads.size() - 1).json().getJSONArray("breakpoints").toString());
    }
}
