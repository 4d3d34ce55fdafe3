/*
 * Installed as an uncaught-exception handler, it renders the throwable's stack trace to text. When
 * the trace involves SDK code, it records a crash analytics event. It then passes the exception to
 * the handler held in crashHandler.previousHandler.
 */
package com.quaderia.sdk.internal.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import com.quaderia.sdk.internal.analytics.Analytics;

/**
 * Reports uncaught exceptions that come from the SDK and then passes them on
 * to the previously installed handler
 */
final class CrashReporter implements Thread.UncaughtExceptionHandler {

    final CrashHandler crashHandler;

    CrashReporter(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable exception) {
        final ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        final PrintWriter printWriter = new PrintWriter(outstream);
        // printStackTrace also prints every "Caused by" section, so the package check below sees
        // SDK frames anywhere in the cause chain.
        exception.printStackTrace(printWriter);
        printWriter.flush();
        if (printWriter.checkError()) {
            printWriter.close();
            return;
        }
        String trace;
        try {
            trace = new String(outstream.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            printWriter.close();
            return;
        }
        printWriter.close();
        // Any trace that mentions SDKNotInitializedException is not reported, even if other SDK
        // frames appear in it.
        if (trace.contains("com.quaderia.sdk") && !trace.contains("com.quaderia.sdk.SDKNotInitializedException")) {
            Map<String, Object> metadata = new HashMap<String, Object>();
            metadata.put("stacktrace", trace);
            Analytics.trackEvent("__/error/crash", metadata, true);

            Log.d("__/error/crash", "Exception in XplodeSDK: " + exception.toString());
        }
        crashHandler.previousHandler.uncaughtException(thread, exception);
    }
}
