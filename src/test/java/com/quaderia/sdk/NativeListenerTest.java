/*
 * Checks that SDK callbacks and promotion event codes reach a native host library. The test loads
 * the library named by the xplode.native system property, registers the native listener and
 * initializes the SDK. It then shows an unknown name and the interstitial. NativeHost.calls()
 * returns newline-separated call records, and the final check filters them down to the
 * interstitial ones.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quaderia.sdk.promotion.PromotionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import nativehost.NativeHost;

@RunWith(RobolectricTestRunner.class)
public class NativeListenerTest {

    @Test
    public void callbacksAndEventsReachTheNativeHost() throws Exception {
        NativeHost.load(System.getProperty("xplode.native"));
        XplodeNativeListener.registerNativeListener();
        TestHost.initialize();
        // Event code 5 for interstitial is reported after launch, which shows that the native path
        // receives events.
        TestHost.await(() -> NativeHost.calls().contains("promotionNativeEvent(interstitial, 5)"));
        assertTrue(NativeHost.calls().contains("sdkInitialized(true)\n"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Xplode.showPromotion(host, "nope");
        TestHost.await(() -> NativeHost.calls().contains("promotionNativeEvent(nope, 5)"));
        // An unknown name yields both promotionFailed and event code 6.
        assertTrue(NativeHost.calls().contains("promotionFailed(nope)\n") && NativeHost.calls().contains("(nope, 6)"));
        Xplode.showPromotion(host, "interstitial");
        TestHost.drain();
        // The promotion screen is built by hand from the intent that showPromotion started,
        // because Robolectric records started activities without launching them.
        ActivityController<PromotionActivity> screen = Robolectric.buildActivity(PromotionActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screen.get().onBackPressed();
        // Driving the screen through pause, stop and destroy after the back press is what leads to
        // promotionClosed.
        screen.pause().stop().destroy();
        TestHost.await(() -> NativeHost.calls().contains("promotionClosed"));
        TestHost.drain();
        // Splitting on newlines into a TreeSet removes duplicates and sorts the entries, so the
        // comparison checks which calls arrived, not their order.
        Set<String> calls = new TreeSet<>(Arrays.asList(NativeHost.calls().split("\n")));
        calls.removeIf(call -> !call.contains("(interstitial"));
        // The interstitial received event codes 0, 1, 2, 3 and 5 plus present and closed. Code 4
        // is absent.
        assertEquals("[promotionClosed(interstitial), promotionNativeEvent(interstitial, 0), promotionNativeEvent(interstitial, 1), promotionNativeEvent(interstitial, 2), "
                + "promotionNativeEvent(interstitial, 3), promotionNativeEvent(interstitial, 5), promotionPresent(interstitial)]", calls.toString());
    }
}
