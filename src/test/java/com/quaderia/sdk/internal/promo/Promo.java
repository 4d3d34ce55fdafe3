/*
 * Shared helpers for the promotion tests. ready() initializes through TestHost, waits for "video"
 * to be cached and for the pending loads, clears the listener calls, and installs a plugin
 * listener that always allows a show and records each event. show() turns a showPromotion call
 * into a running PromotionActivity built from the intent the host started. cache() writes a
 * breakpoint file directly, so a test can supply its own promotion JSON.
 */
package com.quaderia.sdk.internal.promo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quaderia.sdk.TestHost;
import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.XplodeNativeListener;
import com.quaderia.sdk.XplodePluginListener;
import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.promotion.PromotionActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * The promotion tests' host: an initialized SDK with the stand-in's breakpoints cached, and the
 * screen showPromotion opens. In this package to see the manager's pending loads.
 */
public final class Promo {
    /**
     * Static and never cleared by ready, so a test that compares it clears it itself.
     */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static Activity ready() throws Exception {
        TestHost.initialize();
        TestHost.await(() -> Xplode.isPromotionCached("video"));
        loaded();
        // Clears the initialization entries, so each test's expected log starts with its own
        // calls.
        TestHost.calls.clear();
        XplodePluginListener.getInstance().setListener(new XplodePluginListener.EventListener() {
            public boolean shouldPresentPromotion(String name) {
                return true;
            }

            public void onPromotionEvent(int event, String name) {
                // event is an ordinal into NativePromotionEvents, giving entries such as
                // "PromotionDidOpen interstitial".
                events.add(XplodeNativeListener.NativePromotionEvents.values()[event] + " " + name);
            }

            public void onSdkInitialized(boolean initialized) {
            }
        });
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Waits for the breakpoint loads asked for so far to be answered and cached. */
    public static void loaded() {
        // The first drain lets tasks that start loads register in pendingRequests before the
        // check, and the second lets the caching queued by the answers finish.
        TestHost.drain();
        TestHost.await(() -> !XplodeSdk.getPromotionManager().pendingRequests.containsKey("load_multi_promotion"));
        TestHost.drain();
    }

    /** showPromotion, then the screen it starts, opened; null when nothing was started. */
    public static ActivityController<PromotionActivity> show(Activity host, String name) {
        Xplode.showPromotion(host, name);
        TestHost.drain();
        // Consumes the next started intent; it is null when the show was vetoed or failed.
        Intent intent = shadowOf(host).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        ActivityController<PromotionActivity> screen = Robolectric.buildActivity(PromotionActivity.class, intent).setup();
        // Advances the main looper 500 ms, so work the screen posts with short delays during
        // startup runs before returning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return screen;
    }

    public static void close(ActivityController<PromotionActivity> screen) {
        // Clicks the view tagged "close", then drives the controller through pause, stop and
        // destroy.
        view(screen.get(), "close").performClick();
        screen.pause().stop().destroy();
    }

    public static View view(Activity activity, String tag) {
        // Returns null when no view carries the tag.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    public static String settings(String frequency, boolean reload, boolean hashCheck, String hash) {
        // settings("1", false, false, "") gives frequency "1", reloadOnPresent false,
        // checkForContentHashMatchOnPresent false and hash "", with cacheResources always false
        // and cacheExpiration Long.MAX_VALUE.
        return String.format("{\"frequency\":\"%s\",\"cacheResources\":false,\"cacheExpiration\":%d,\"reloadOnPresent\":%b,"
                + "\"checkForContentHashMatchOnPresent\":%b,\"hash\":\"%s\"}", frequency, Long.MAX_VALUE, reload, hashCheck, hash);
    }

    /** Writes a breakpoint cache file as BreakpointCachingTask does. */
    public static void cache(Context context, String name, String settings, String promotion) throws Exception {
        // putOpt leaves out a null value; settings and promotion are stored as JSON strings, not
        // nested objects.
        String json = new JSONObject().put("name", name).putOpt("settings", settings).putOpt("promotion", promotion).toString();
        // The UTF-8 JSON is gzip-compressed into a file named after the breakpoint; closing the
        // stream writes the gzip trailer.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(BreakpointStorage.directory(context), name)))) {
            out.write(json.getBytes("UTF-8"));
        }
    }
}
