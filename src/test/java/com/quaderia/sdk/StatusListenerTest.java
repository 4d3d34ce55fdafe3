/*
 * Checks two rules of the status listeners. A listener removed before initialization is never
 * called, and the kept one's onSDKInitialized runs on the main looper. A listener returning false
 * from onPromotionPresent stops PromotionActivity from starting, while true lets it start. A start
 * is detected through the intent that Robolectric records on the host activity's shadow.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quaderia.sdk.promotion.PromotionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StatusListenerTest {

    @Test
    public void listenersAreCalledOnTheMainThreadAndMayVetoAShow() throws Exception {
        List<String> threads = new CopyOnWriteArrayList<>();
        XplodeListener removed = new SimpleXplodeListener() {
            @Override
            public void onSDKInitialized(boolean initialized) {
                threads.add("removed listener called");
            }
        };
        XplodeListener kept = new SimpleXplodeListener() {
            @Override
            public void onSDKInitialized(boolean initialized) {
                // Records "main" on the main looper and otherwise the thread's name, so a failure
                // shows where the callback ran.
                threads.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : Thread.currentThread().getName());
            }
        };
        Xplode.addStatusListener(removed);
        Xplode.addStatusListener(kept);
        Xplode.removeStatusListener(removed);
        TestHost.initialize();
        // Only "main": the removed listener added nothing, and the kept one ran exactly once.
        assertEquals("[main]", threads.toString());

        TestHost.await(() -> Xplode.isPromotionCached("interstitial"));
        // Lets tasks queued on the SDK's task thread after caching finish before the first show.
        TestHost.drain();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestHost.allowPresent = false;
        Xplode.showPromotion(activity, "interstitial");
        TestHost.drain();
        assertTrue(TestHost.calls.contains("present interstitial"));
        // The listener was asked, but with the veto no intent was started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        TestHost.allowPresent = true;
        Xplode.showPromotion(activity, "interstitial");
        TestHost.drain();
        // getNextStartedActivity consumes the intent, and the earlier null shows that this is the
        // only start.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), shown.getComponent().getClassName());
    }
}
