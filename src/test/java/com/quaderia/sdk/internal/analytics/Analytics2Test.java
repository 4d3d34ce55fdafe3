/*
 * Checks trackEvent's naming rules by putting in an EventStore whose add only records each name it
 * receives. Names logged as custom (flag false) gain the "__/custom" prefix when valid, and
 * internal names (flag true) end up with a "__/" prefix. Invalid names never reach the store.
 */
package com.quaderia.sdk.internal.analytics;

import static org.junit.Assert.assertEquals;

import com.quaderia.sdk.internal.analytics.event.EventStore;
import com.quaderia.sdk.internal.analytics.event.TrackedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Analytics2Test {

    @Test
    public void namesArePrefixedOrDropped() {
        Analytics2.initialize(RuntimeEnvironment.getApplication());
        List<String> names = new ArrayList<>();
        // Nothing is stored; add returns the true from names.add.
        Analytics2.instance.eventStore = new EventStore(null, null) {
            @Override
            public boolean add(TrackedEvent event) {
                return names.add(event.name);
            }
        };
        // "level1" becomes "__/customlevel1" and "a/b_c-d:e" is kept whole, while "_x",
        // "__/customx", "level 1" and the empty name are dropped.
        for (String name : new String[]{"level1", "a/b_c-d:e", "_x", "__/customx", "level 1", ""}) {
            Analytics2.instance.trackEvent(name, null, false);
        }
        // "session/start" gains "__/", "__/store/x" is kept as is, and "a b" and a bare "__/" are
        // dropped.
        for (String name : new String[]{"session/start", "__/store/x", "a b", "__/"}) {
            Analytics2.instance.trackEvent(name, null, true);
        }
        assertEquals("[__/customlevel1, __/customa/b_c-d:e, __/session/start, __/store/x]", names.toString());
    }
}
