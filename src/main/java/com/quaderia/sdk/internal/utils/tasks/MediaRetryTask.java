package com.quaderia.sdk.internal.utils.tasks;

import android.content.Context;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.network.NetworkQueue;
import com.quaderia.sdk.internal.network.model.Promotion;

import java.lang.ref.WeakReference;

/**
 * Starts (or starts again) the download of a promotion's video. The download is announced before
 * it is queued, so the manager records its key before the download can finish.
 */
public final class MediaRetryTask implements Runnable {

    /**
     * Weak, so a retry still waiting to run does not keep an activity alive.
     */
    final WeakReference<Context> contextRef;
    final int retry;
    final String breakpointName;
    final String mediaKey;

    public MediaRetryTask(WeakReference<Context> contextRef, int retry, String breakpointName, String mediaKey) {
        this.contextRef = contextRef;
        this.retry = retry;
        this.breakpointName = breakpointName;
        this.mediaKey = mediaKey;
    }

    @Override
    public void run() {
        // retry is passed on unchanged; this task does not count attempts itself.
        Promotion request = new Promotion(contextRef, retry, breakpointName, mediaKey);
        EventBus.getInstance().post(new PromotionEvents.PromotionFetched(request));
        NetworkQueue.getInstance().enqueue(request);
    }
}
