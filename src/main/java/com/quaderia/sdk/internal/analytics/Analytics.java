package com.quaderia.sdk.internal.analytics;

import android.app.Activity;

import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;

import sdk.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Static entry point of analytics: tracks events through Analytics2 and turns activity starts
 * and stops into session events and upload scheduling.
 */
public final class Analytics {

    private Analytics() {
    }

    /**
     * Synchronous, so it may be called on a crashing thread.
     */
    public static void trackEvent(String name, Map data, boolean isSystem) {
        // Events tracked before analytics is initialized are logged and dropped.
        if (!Analytics2.isInitialized()) {
            Logger.info("Tried to access uninitialized analytics.");
            return;
        }
        Analytics2.getInstance().trackEvent(name, data, isSystem);
    }

    public static void track(String name, String key, Throwable error) {
        Map<String, String> data = new HashMap<>();
        data.put("key", key);
        // A null error is recorded as "null".
        data.put("error", String.valueOf(error));
        trackEvent(name, data, true);
    }

    public static void track(String name, String key, String code, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("key", key);
        data.put("code", code);
        data.put("body", body);
        trackEvent(name, data, true);
    }

    public static void activityStarted(Activity activity) {
        // Session work is queued on the TaskExecutor rather than run on the caller's thread.
        TaskExecutor.getInstance().execute(Analytics::startSession);
    }

    public static void activityStopped(Activity activity) {
        TaskExecutor.getInstance().execute(Analytics::endSession);
    }

    /**
     * getSession rebuilds a stale session before session/start marks the session as running.
     */
    static void startSession() {
        if (!Analytics2.isInitialized()) {
            return;
        }
        XplodeSdk.getSessionManager().getSession();
        // Any scheduled upload is cancelled while an activity is started. endSession schedules it
        // again.
        Analytics2.getInstance().unscheduleUpload();
        trackEvent("session/start", null, true);
    }

    static void endSession() {
        if (!Analytics2.isInitialized()) {
            return;
        }
        // session/end is tracked before the upload is scheduled.
        trackEvent("session/end", null, true);
        Analytics2.getInstance().scheduleUpload();
    }
}
