/*
 * When run, enqueues on the NetworkQueue singleton a PromotionRequest built from the breakpoint's
 * name, promotion and active flag. The start time, flag and name given to the constructor go into
 * the request as well.
 */
package com.quaderia.sdk.internal.promo;

import com.quaderia.sdk.internal.network.NetworkQueue;
import com.quaderia.sdk.internal.network.request.PromotionRequest;
import com.quaderia.sdk.internal.promo.model.Breakpoint;

public final class EnqueueRequestTask implements Runnable
{

    final PromotionManager manager;
    final Breakpoint breakpoint;
    final long startTime;
    final boolean flag;
    final String name;

    public EnqueueRequestTask(PromotionManager parent, Breakpoint breakpoint, long startTime, boolean flag, String name)
    {
        manager = parent;
        this.breakpoint = breakpoint;
        this.startTime = startTime;
        this.flag = flag;
        this.name = name;
    }

    @Override
    public final void run()
    {
        // Breakpoint fields are read at run time, so the request reflects the breakpoint as it is
        // at that moment.
        PromotionRequest request = new PromotionRequest(breakpoint.name,
                breakpoint.promotion, breakpoint.active, startTime, flag, name);
        NetworkQueue.getInstance().enqueue(request);
    }

}
