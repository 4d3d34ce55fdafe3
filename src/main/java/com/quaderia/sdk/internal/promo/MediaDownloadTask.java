/*
 * When run, packs the breakpoint's name, promotion and active flag, together with the stored
 * delay, forced flag, tag and retry flag, into a PromotionRequest and enqueues it on the shared
 * NetworkQueue singleton.
 */
package com.quaderia.sdk.internal.promo;

import com.quaderia.sdk.internal.network.request.PromotionRequest;
import com.quaderia.sdk.internal.network.NetworkQueue;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.MediaPromotion;

public final class MediaDownloadTask implements Runnable {
    final Breakpoint breakpoint;
    final PromotionManager manager;
    final long delay;
    final boolean forced;
    final String tag;
    final boolean retryable;

    public MediaDownloadTask(PromotionManager promotionManager, Breakpoint breakpoint, long timestamp, boolean isForced, String phase, boolean canRetry) {
        this.manager = promotionManager;
        this.breakpoint = breakpoint;
        this.delay = timestamp;
        this.forced = isForced;
        this.tag = phase;
        this.retryable = canRetry;
    }

    @Override
    public final void run() {
        // The breakpoint's promotion must be a MediaPromotion; any other type makes this cast
        // throw ClassCastException when the task runs, not when it is built.
        PromotionRequest download = new PromotionRequest(this.breakpoint.name, (MediaPromotion) this.breakpoint.promotion, this.breakpoint.active, this.delay, this.forced, this.tag, this.retryable);
        NetworkQueue.getInstance().enqueue(download);
    }
}
