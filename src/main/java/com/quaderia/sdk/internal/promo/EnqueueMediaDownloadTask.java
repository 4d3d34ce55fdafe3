/*
 * When run, enqueues a PromotionPresentRequest for a media promotion on the NetworkQueue
 * singleton. The request carries the breakpoint's name, promotion and active flag along with the
 * stored start time and flag.
 */
package com.quaderia.sdk.internal.promo;

import com.quaderia.sdk.internal.network.NetworkQueue;
import com.quaderia.sdk.internal.network.request.PromotionPresentRequest;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.MediaPromotion;

final class EnqueueMediaDownloadTask implements Runnable
{

    final PromotionManager manager;
    final Breakpoint breakpoint;
    final long startTime;
    final boolean flag;

    EnqueueMediaDownloadTask(PromotionManager parent, Breakpoint breakpoint, long startTime, boolean flag)
    {
        manager = parent;
        this.breakpoint = breakpoint;
        this.startTime = startTime;
        this.flag = flag;
    }

    @Override
    public final void run()
    {
        // The breakpoint must hold a MediaPromotion; otherwise the cast throws ClassCastException
        // when the task runs.
        PromotionPresentRequest request =
                new PromotionPresentRequest(breakpoint.name,
                        (MediaPromotion) breakpoint.promotion, breakpoint.active, startTime, flag);

        NetworkQueue.getInstance().enqueue(request);

    }
}
