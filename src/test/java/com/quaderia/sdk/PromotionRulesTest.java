/*
 * Unit checks of promotion rules that need no server flow: the breakpoint name rule, the fallback
 * order of getBreakpointWithFallback with its report of missing names, and BreakpointSettings
 * parsing errors. Each check caches entries into the test activity's storage with Promo.cache and
 * inspects the result directly.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaderia.sdk.internal.promo.BreakpointStorage;
import com.quaderia.sdk.internal.promo.Promo;
import com.quaderia.sdk.internal.promo.PromotionManager;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.properties.BreakpointSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PromotionRulesTest {
    static final String GRID = "{\"type\":\"grid\",\"items\":[]}";
    /**
     * The activity is only built, not driven through its lifecycle. It serves as the context for
     * caching and lookup.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void breakpointNameRule() {
        // Letters, digits, underscore, dash and colon are accepted, and so is the empty name.
        // Null, a space and a slash are rejected.
        assertTrue(PromotionManager.isValidName("level_2-end:boss"));
        assertTrue(PromotionManager.isValidName(""));
        assertFalse(PromotionManager.isValidName(null));
        assertFalse(PromotionManager.isValidName("level 2"));
        assertFalse(PromotionManager.isValidName("level/2"));
    }

    @Test
    public void fallbackOrderAndWhatIsRequested() throws Exception {
        String settings = Promo.settings("1", false, false, "");
        // With nothing cached, no breakpoint is found and all three names are reported missing.
        assertEquals("null [_default, _default_grid, x]", fallback());
        Promo.cache(activity, "_default_grid", settings, GRID);
        assertEquals("_default_grid [_default, x]", fallback());
        Promo.cache(activity, "_default", settings, null);
        // A _default entry without a promotion body is skipped but no longer counts as missing, so
        // _default_grid is still chosen.
        assertEquals("_default_grid [x]", fallback());
        Promo.cache(activity, "_default", settings, GRID);
        // A complete _default takes precedence over _default_grid, and a cached x takes precedence
        // over both, so the order is x, _default, _default_grid.
        assertEquals("_default [x]", fallback());
        Promo.cache(activity, "x", settings, GRID);
        assertEquals("x []", fallback());
    }

    /**
     * Returns the chosen name and the missing names, for example "_default_grid [x]". The TreeMap
     * sorts the names alphabetically.
     */
    String fallback() {
        Map<String, Integer> missing = new TreeMap<>();
        Breakpoint breakpoint = PromotionManager.getBreakpointWithFallback(activity, "x", missing);
        return (breakpoint == null ? null : breakpoint.name) + " " + missing.keySet();
    }

    @Test
    public void settingsJsonErrors() throws Exception {
        // A frequency written as the number 0.5 instead of the string "0.5" still parses to 0.5f.
        String settings = Promo.settings("0.5", false, false, "").replace("\"0.5\"", "0.5");
        assertEquals(0.5f, new BreakpointSettings(settings).frequency, 0f);
        String missingKey = settings.replace("\"reloadOnPresent\":false,", "");
        for (String json : new String[] {"not json", missingKey}) {
            assertThrows(IllegalArgumentException.class, () -> new BreakpointSettings(json));
        }
        Promo.cache(activity, "bad", missingKey, GRID);
        // loadSettings turns a parse failure into null instead of throwing.
        assertNull(BreakpointStorage.loadSettings(activity, "bad"));
    }
}
