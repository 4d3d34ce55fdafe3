/*
 * Checks the plugin listener's three callbacks against real SDK flows. The listener logs every
 * call into got and vetoes presenting grid through shouldPresentPromotion. After initialization
 * the test expects event 5 for both cached breakpoints. It then shows a vetoed name, an unknown
 * name and an allowed name, and checks which activity starts and which codes are logged.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PluginListenerTest {

    @Test
    public void listenerGetsInitVetoAndEventCodes() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        XplodePluginListener.getInstance().setListener(new XplodePluginListener.EventListener() {
            public boolean shouldPresentPromotion(String name) {
                got.add("present " + name);
                // Returning false for grid vetoes its presentation, while every other name is
                // allowed.
                return !name.equals("grid");
            }

            public void onPromotionEvent(int event, String name) {
                got.add(event + " " + name);
            }

            public void onSdkInitialized(boolean initialized) {
                got.add("initialized " + initialized);
            }
        });
        TestHost.initialize();
        TestHost.await(() -> got.contains("5 grid") && got.contains("5 interstitial"));
        assertTrue(got.contains("initialized true"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Xplode.showPromotion(host, "grid");
        TestHost.drain();
        // The veto means no promotion activity was started for grid.
        assertNull(shadowOf(host).getNextStartedActivity());
        Xplode.showPromotion(host, "nope");
        Xplode.showPromotion(host, "interstitial");
        // An unknown name is reported with event code 6.
        TestHost.await(() -> got.contains("6 nope"));
        TestHost.drain();
        // The veto is still asked for grid, but only the allowed interstitial gets event code 0.
        // The message got.toString() shows the whole log when the check fails.
        assertTrue(got.toString(), got.containsAll(List.of("present grid", "present interstitial", "0 interstitial")) && !got.contains("0 grid"));
        assertNotNull(shadowOf(host).getNextStartedActivity());
    }
}
