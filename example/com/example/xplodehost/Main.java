/*
 * Runs the single Robolectric test class Run through JUnitCore, prints each failure's stack trace
 * and a pass/fail summary, and exits with 0 only if every test passed. Run drives the host app end
 * to end in one process. It starts the ad server, prepares permissions, preferences, storage and
 * Wi-Fi, and registers the native and plugin listeners. It then shows each promotion kind,
 * exercises the dock, logs analytics, and feeds a push message and a push registration through the
 * receiver. The helpers at the end advance Robolectric's main looper while background SDK threads
 * run on real time.
 */
package com.example.xplodehost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.XplodeNativeListener;
import com.quaderia.sdk.XplodePluginListener;
import com.quaderia.sdk.XplodePushReceiver;
import com.quaderia.sdk.XplodePushService;
import com.quaderia.sdk.internal.SettingsStore;
import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.promotion.PromotionActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nativehost.NativeHost;
import server.AdServer;

/**
 * Runs the example host app under Robolectric against the ad-server stand-in and prints what
 * happened: listener callbacks, promotion events, screens opened and what the server received.
 * Started by `mvn -q -B process-test-classes exec:java`.
 */
public final class Main {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Passed is runs minus failures; one test with no failure prints "1 passed, 0 failed".
        System.out.println("example: " + (result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
        // The exit code lets a shell or build step see the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host app's process, as the system would run it. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void hostApp() throws Exception {
            AdServer server = AdServer.start();
            System.out.println("server: " + server.baseUrl());
            Application app = RuntimeEnvironment.getApplication();
            // An installed app holds the permissions of its manifest.
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            // commit writes synchronously, and this happens before the host activity exists, so
            // the server's URL is already in the SDK preferences file when initialize runs.
            SettingsStore.getPreferences(app).edit().putString("base_url", server.baseUrl()).commit();
            // The device is on Wi-Fi, where the SDK downloads promotion videos, and has a system
            // partition, which sizes the SDK's video cache.
            ShadowStatFs.registerStats(Environment.getRootDirectory(), 262144, 0, 0);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

            // The game-engine plugin and a plugin listener, as an engine host registers them.
            NativeHost.load(System.getProperty("xplode.native"));
            // The native listener and the plugin listener are registered before the activity is
            // built, so they are in place from the SDK's first event.
            XplodeNativeListener.registerNativeListener();
            XplodePluginListener.getInstance().setListener(new XplodePluginListener.EventListener() {
                @Override
                public boolean shouldPresentPromotion(String promotionName) {
                    // Allowing every promotion here matches HostActivity, so neither listener path
                    // blocks a presentation.
                    return true;
                }

                @Override
                public void onPromotionEvent(int event, String promotionName) {
                    // The int code indexes the native event enum; a code outside its range would
                    // throw ArrayIndexOutOfBoundsException.
                    System.out.println("plugin: " + XplodeNativeListener.NativePromotionEvents.values()[event] + " (" + event + ") " + promotionName);
                }

                @Override
                public void onSdkInitialized(boolean sdkInitState) {
                    System.out.println("plugin: onSdkInitialized(" + sdkInitState + ")");
                }
            });

            // setup drives create, start and resume, so HostActivity.onCreate initializes the SDK
            // and onResume forwards to it.
            ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
            HostActivity activity = host.get();
            // Waits until the SDK is initialized, the video promotion is cached, and the server
            // has been asked for the video file.
            waitFor(() -> Xplode.isInitialized() && Xplode.isPromotionCached("video") && server.requests("/media/dragon-road.mp4").size() > 0);
            System.out.println("cached: interstitial=" + Xplode.isPromotionCached("interstitial") + " grid=" + Xplode.isPromotionCached("grid")
                    + " recommended_apps=" + Xplode.isPromotionCached("recommended_apps") + " video=" + Xplode.isPromotionCached("video"));

            // Each kind is opened, interacted with and torn down before the next, so
            // getNextStartedActivity finds one new screen per pass.
            for (String name : new String[] {"interstitial", "grid", "recommended_apps", "video"}) {
                activity.showOffer(name);
                ActivityController<PromotionActivity> screen = screen(activity);
                System.out.println("screen: PromotionActivity for " + name + ", open=" + Xplode.isPromotionOpen());
                if (name.equals("video")) {
                    View video = find(screen, "video");
                    // Calling the VideoView's completion listener directly simulates playback
                    // reaching its end; the null player is what the test passes.
                    shadowOf((android.widget.VideoView) video).getOnCompletionListener().onCompletion(null);
                    idle(100);
                }
                // The interstitial is dismissed through its "action" view, so a target activity
                // may be started; the other kinds use "close".
                find(screen, name.equals("interstitial") ? "action" : "close").performClick();
                idle(500);
                // Robolectric does not finish the screen on its own, so its lifecycle is ended by
                // hand before the next promotion.
                screen.pause().stop().destroy();
                idle(100);
                // Null unless the click started another activity, such as the interstitial's
                // action target.
                Intent opened = shadowOf(app).getNextStartedActivity();
                System.out.println("screen closed, open=" + Xplode.isPromotionOpen() + (opened == null ? "" : ", target opened: " + opened));
            }
            // An unknown name exercises the failure path; no screen is expected, so screen() is
            // not called, since it would time out after 20 s.
            activity.showOffer("no_such_offer");
            idle(500);

            activity.addDock("grid");
            waitFor(() -> Xplode.isPromotionDockVisible(activity));
            System.out.println("dock: attached=" + Xplode.hasPromotionDock(activity) + " visible=" + Xplode.isPromotionDockVisible(activity));
            // A duration of 0 is passed to both hide and show; each is then confirmed by polling
            // the visibility.
            Xplode.hidePromotionDock(activity, 0);
            waitFor(() -> !Xplode.isPromotionDockVisible(activity));
            System.out.println("dock: hidden, visible=" + Xplode.isPromotionDockVisible(activity));
            Xplode.showPromotionDock(activity, 0);
            waitFor(() -> Xplode.isPromotionDockVisible(activity));
            Xplode.bouncePromotionDock(activity);
            idle(1000);
            // The dock's root view is taken from the SDK's internal activity registry, the only
            // way here to send it touches.
            View dock = XplodeSdk.getActivityRegistry().getState(activity).dockViews.root;
            // A down and an up at the same point (5, 5), 10 ms apart, form a tap that should open
            // a PromotionActivity.
            dock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            dock.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
            ActivityController<PromotionActivity> fromDock = screen(activity);
            System.out.println("dock tapped: PromotionActivity opened, open=" + Xplode.isPromotionOpen());
            find(fromDock, "close").performClick();
            idle(500);
            fromDock.pause().stop().destroy();
            Xplode.removePromotionDock(activity);
            waitFor(() -> !Xplode.hasPromotionDock(activity));
            System.out.println("dock: removed, attached=" + Xplode.hasPromotionDock(activity));

            activity.levelUp(2);
            activity.purchased();
            // The pause reaches the SDK through HostActivity.onPause; the run then waits for the
            // server to see an /analytics request.
            host.pause();
            server.await("/analytics", 1, 20000);

            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("type", "quaderia").putExtra("title", "Double coins").putExtra("tickerTitle", "Double coins today")
                    .putExtra("description", "All weekend long").putExtra("bigImageUrl", server.baseUrl() + "/media/grid-a.png")
                    .putExtra("imageUrl", server.baseUrl() + "/media/grid-b.png").putExtra("count", "3")
                    .putExtra("promotionTracking", "push-1");
            // The receiver starts the push service but Robolectric only records the start, so the
            // recorded intent is fetched and onStartCommand is called on a built service.
            new XplodePushReceiver().onReceive(app, message);
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildIntentService(XplodePushService.class, started).create().get().onStartCommand(started, 0, 1);
            waitFor(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0);
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
            System.out.println("push: notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" ticker=\"" + notification.tickerText
                    + "\" number=" + notification.number + " bigPicture=" + (notification.extras.get(Notification.EXTRA_PICTURE) != null));
            // A registration intent carrying a token makes the receiver queue a registration
            // request; the run waits for it at /register_push.
            new XplodePushReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
            server.await("/register_push", 1, 10000);

            System.out.println("native host calls:\n  " + NativeHost.calls().trim().replace("\n", "\n  "));
            System.out.println("server received:");
            for (AdServer.Request request : server.requests()) {
                System.out.println("  " + request);
            }
            // The server is stopped only on success; an earlier failure leaves it running until
            // System.exit.
            server.stop();
        }

        static ActivityController<PromotionActivity> screen(HostActivity activity) {
            // A one-slot array lets the lambda store the intent it found, since a lambda cannot
            // assign a local variable.
            final Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
            ActivityController<PromotionActivity> screen = Robolectric.buildActivity(PromotionActivity.class, next[0]).setup();
            // 600 ms of main-looper time lets the screen's posted setup work run before callers
            // look up its views.
            idle(600);
            return screen;
        }

        static View find(ActivityController<PromotionActivity> screen, String tag) {
            // Views are found by tag in the whole decor view; a missing tag returns null and the
            // caller's click throws.
            return screen.get().getWindow().getDecorView().findViewWithTag(tag);
        }

        static void idle(long ms) {
            // Advances Robolectric's main-looper clock, running any tasks due within that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }

        static void waitFor(BooleanSupplier condition) {
            // The 20 s deadline is wall-clock time, not looper time, because background SDK
            // threads run in real time.
            long end = System.currentTimeMillis() + 20000;
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("example: timed out");
                }
                // Each round idles the main looper 10 ms and sleeps 10 ms, so posted callbacks and
                // background threads both progress.
                idle(10);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
