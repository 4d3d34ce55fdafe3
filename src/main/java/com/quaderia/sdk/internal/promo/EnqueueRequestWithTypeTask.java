/*
 * Works like EnqueueRequestTask but also passes an int type, using PromotionRequest's
 * seven-argument constructor. The request is built and put on the NetworkQueue singleton only when
 * run is called.
 */
package com.quaderia.sdk.internal.promo;

import com.quaderia.sdk.internal.network.NetworkQueue;
import com.quaderia.sdk.internal.network.request.PromotionRequest;
import com.quaderia.sdk.internal.promo.model.Breakpoint;

final class EnqueueRequestWithTypeTask implements Runnable
{

    final PromotionManager manager;
    final Breakpoint breakpoint;
    final long startTime;
    final boolean flag;
    final String name;
    final int type;

    EnqueueRequestWithTypeTask(PromotionManager parent, Breakpoint breakpoint, long startTime, boolean flag, String name, int type)
    {
        manager = parent;
        this.breakpoint = breakpoint;
        this.startTime = startTime;
        this.flag = flag;
        this.name = name;
        this.type = type;
    }

    @Override
    public final void run()
    {
        // The type goes through unchanged as the last argument, and the breakpoint's fields are
        // read at run time.
        PromotionRequest request = new PromotionRequest(breakpoint.name,
                breakpoint.promotion, breakpoint.active, startTime, flag, name, type);
        NetworkQueue.getInstance().enqueue(request);
    }
}
