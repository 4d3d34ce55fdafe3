/*
 * Tests promotion dock setup and provides the shared helpers that the other dock tests reuse. host
 * initializes the SDK with preloading on and waits until the named breakpoint is cached. It
 * installs a plugin listener that records dock events into events, then returns a resumed host
 * activity. dock must follow host: it attaches the dock, waits for the registry state to report
 * loaded and advances the main looper, and state and idle are the building blocks it uses.
 */
package com.quaderia.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.ui.dock.PromotionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DockTest {
    /**
     * A copy-on-write list lets listener callbacks append entries while a test reads or prints the
     * list.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    /** Initialized SDK with the breakpoint cached, the dock events recorded, and a host activity. */
    static ActivityController<Activity> host(String name) throws Exception {
        // Preloading must be switched on before TestHost.initialize, because the wait on the next
        // line depends on the breakpoint being cached at launch.
        Xplode.preloadPromotionsOnLaunch(true);
        TestHost.initialize();
        TestHost.await(() -> Xplode.isPromotionCached(name));
        XplodePluginListener.getInstance().setListener(new XplodePluginListener.EventListener() {
            public boolean shouldPresentPromotion(String promotionName) {
                return true;
            }

            public void onPromotionEvent(int event, String promotionName) {
                // Only event codes 7 through 10 are kept, so other promotion events do not clutter
                // the expected "[7 grid, 8 grid]".
                if (event >= 7 && event <= 10) {
                    events.add(event + " " + promotionName);
                }
            }

            public void onSdkInitialized(boolean initialized) {
            }
        });
        // setup drives the activity through create, start and resume, so the dock has a live
        // content view to attach to.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    static PromotionState dock(Activity activity, String name, int position) {
        Xplode.setupPromotionDock(activity, name, true, position);
        TestHost.drain();
        // The registry may hold no state for the activity yet, so the null check must come before
        // reading loaded.
        TestHost.await(() -> state(activity) != null && state(activity).loaded);
        // Advancing the main looper clock by 1000 ms runs delayed main-thread work queued by the
        // setup, such as the slide-in, before callers inspect the views.
        idle(1000);
        return state(activity);
    }

    static PromotionState state(Activity activity) {
        return XplodeSdk.getActivityRegistry().getState(activity);
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void setupAttachesTheDockAndSlidesItIn() throws Exception {
        Activity activity = host("grid").get();
        assertFalse(Xplode.hasPromotionDock(activity));
        PromotionState state = dock(activity, "grid", 0);
        assertTrue(Xplode.hasPromotionDock(activity));
        assertTrue(Xplode.isPromotionDockVisible(activity));
        // The dock root is added directly to the activity's content frame, with bottom gravity per
        // the next assertion.
        assertEquals(activity.findViewById(android.R.id.content), state.dockViews.root.getParent());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) state.dockViews.root.getLayoutParams()).gravity);
        assertEquals("Games you may like", state.dockViews.title.getText().toString());
        assertEquals("Open", state.dockViews.action.getText().toString());
        // The image bitmap arrives asynchronously, so the test polls for it instead of asserting
        // at once.
        TestHost.await(() -> ((BitmapDrawable) state.dockViews.image.getDrawable()).getBitmap() != null);
        // Exactly two dock events, 7 and then 8, are expected for the grid dock.
        assertEquals("[7 grid, 8 grid]", events.toString());
    }
}
