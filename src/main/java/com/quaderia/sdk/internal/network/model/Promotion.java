/*
 * Network request that downloads the url held in key into the file MediaCache.file maps it to,
 * streaming into a sibling .tmp file and renaming that into place. Each failure path goes through
 * failed, which logs, posts TrackingRequest with the unchanged retry count and a retryable flag,
 * and returns a RequestException with code -2. Success posts ActivityReference with the absolute
 * path.
 */
package com.quaderia.sdk.internal.network.model;

import android.content.Context;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.network.RequestException;
import com.quaderia.sdk.internal.promo.MediaCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import sdk.logging.Logger;

/**
 * The download of a promotion's video (key = its url) into the media cache. Posts
 * ActivityReference when the file is in place, TrackingRequest when it is not, so the manager can
 * try again. Needs no session.
 */
public final class Promotion extends NetworkRequest {

    public final String key;
    /**
     * Held weakly so a queued download does not keep an Activity alive; when it has been cleared,
     * perform falls back to XplodeSdk.getContext.
     */
    final WeakReference<Context> contextRef;
    /**
     * Only passed through to TrackingRequest; nothing here reads or changes it.
     */
    final int retry;
    final String breakpointName;

    public Promotion(WeakReference<Context> contextRef, int retry, String breakpointName, String key) {
        super(-2L, null);
        this.contextRef = contextRef;
        this.retry = retry;
        this.breakpointName = breakpointName;
        this.key = key;
    }

    @Override
    public int getPriority() {
        return 500;
    }

    /**
     * Writes to a temporary file first, so the cache never holds half a video.
     */
    @Override
    public Object perform() throws RequestException {
        Context context = contextRef.get();
        if (context == null)
            context = XplodeSdk.getContext();

        File file = MediaCache.file(context, key);
        File temp = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            // Every status but 200 fails, other 2xx included: 404 gives retryable false, while 503
            // or 302 gives true.
            if (status != HttpURLConnection.HTTP_OK) {
                // A client error will not go away by asking again.
                throw failed(status < 400 || status >= 500, "status " + status);
            }

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each read, so a cancel stops the copy within one
                // 8 KB buffer; both streams are closed before the check below.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                temp.delete();
                // A cancelled download is reported as not retryable; this RequestException is not
                // an IOException, so the catch below does not report it a second time as
                // retryable.
                throw failed(false, "cancelled");
            }
            // renameTo reports failure by returning false, so it is turned into an IOException to
            // reach the temp cleanup and retryable report below.
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot move " + temp + " to " + file);
            }
        } catch (IOException e) {
            temp.delete();
            throw failed(true, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        EventBus.getInstance().post(new PromotionEvents.ActivityReference(contextRef, breakpointName, file.getAbsolutePath(), key));
        return file.getAbsolutePath();
    }

    private RequestException failed(boolean retryable, String reason) {
        Logger.warn("Media download [" + key + "] for breakpoint " + breakpointName + " failed: " + reason);
        EventBus.getInstance().post(new PromotionEvents.TrackingRequest(contextRef, retry, breakpointName, key, retryable));
        return new RequestException(-2);
    }
}
