package com.quaderia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.quaderia.sdk.internal.SettingsStore;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import server.AdServer;

/**
 * What a host app does before it calls the SDK, for the tests: the ad-server stand-in, the
 * granted permissions, "base_url" pointed at the stand-in, and a listener that records its calls.
 */
public final class TestHost {
    public static AdServer server;
    public static Application app;
    /**
     * Copy-on-write because await reads the list while the SDK may still be adding to it.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Read by onPromotionPresent. While false, every show is vetoed, so a test that clears it sets
     * it back.
     */
    public static boolean allowPresent = true;

    public static final XplodeListener listener = new XplodeListener() {
        @Override
        public void onSDKInitialized(boolean initialized) {
            calls.add("initialized " + initialized);
        }

        @Override
        public boolean onPromotionPresent(String name) {
            calls.add("present " + name);
            return allowPresent;
        }

        @Override
        public void onPromotionPresentFailed(String name, PromotionPresentFailedReason reason) {
            calls.add("failed " + name + " " + reason);
        }

        @Override
        public void onPromotionPresentCancelled(String name) {
            calls.add("cancelled " + name);
        }

        @Override
        public void onPromotionClosed(String name) {
            calls.add("closed " + name);
        }

        @Override
        public void onPromotionClicked(String name) {
            calls.add("clicked " + name);
        }

        @Override
        public void onVideoPlaybackFinished(String name) {
            calls.add("video finished " + name);
        }
    };

    /** The host app up to the SDK call: server, permissions, base_url. */
    public static Application start() throws IOException {
        // Static, so one server is started and then reused by every later call.
        if (server == null) {
            server = AdServer.start();
        }
        app = RuntimeEnvironment.getApplication();
        // Granted as a host app's manifest would grant them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // commit writes synchronously, so the URL is stored before initialize can read it.
        SettingsStore.getPreferences(app).edit().putString("base_url", server.baseUrl()).commit();
        return app;
    }

    /** start, then Xplode.initialize with the recording listener, waiting for the outcome. */
    public static void initialize() throws IOException {
        start();
        Xplode.addStatusListener(listener);
        Xplode.initialize(app, "handle", "secret");
        // Either outcome ends the wait, so a failed initialize does not time out here.
        await(() -> calls.contains("initialized true") || calls.contains("initialized false"));
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void await(BooleanSupplier condition) {
        // The deadline is 10,000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; calls " + calls + ", server " + server.requests());
            }
            // Robolectric runs main-thread posts, such as listener calls, only when the looper is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever was posted in the pass that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the SDK's task thread has run what was queued before. */
    public static void drain() {
        final CountDownLatch latch = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(latch::countDown);
        // Waiting through await rather than latch.await keeps the main looper turning, so
        // main-thread work those tasks post also runs.
        await(() -> latch.getCount() == 0);
    }
}
