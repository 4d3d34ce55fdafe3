/*
 * When run, builds a PromotionPresentRequest from the breakpoint's name, promotion and active flag
 * plus the stored start time and key set. It then puts the request on the NetworkQueue singleton.
 */
package com.quaderia.sdk.internal.promo;

import com.quaderia.sdk.internal.network.NetworkQueue;
import com.quaderia.sdk.internal.network.request.PromotionPresentRequest;
import com.quaderia.sdk.internal.promo.model.Breakpoint;

import java.util.Set;

final class EnqueueDownloadTask implements Runnable
{

    final PromotionManager manager;
    final Breakpoint breakpoint;
    final long startTime;
    final Set<String> keys;

    EnqueueDownloadTask(PromotionManager parent, Breakpoint breakpoint, long startTime, Set<String> keys)
    {
        manager = parent;
        this.breakpoint = breakpoint;
        this.startTime = startTime;
        this.keys = keys;
    }

    @Override
    public final void run()
    {
        // The breakpoint's fields are read when the task runs, not when it is built.
        PromotionPresentRequest request =
                new PromotionPresentRequest(breakpoint.name, breakpoint.promotion,
                        breakpoint.active, startTime, keys);

        NetworkQueue.getInstance().enqueue(request);
    }
}
