/*
 * Adds a load request to the network queue and records it in the manager's pendingRequests map
 * under its key. This task never enqueues a second request under a key already present there; it
 * updates the pending request's load reason instead.
 */
package com.quaderia.sdk.internal.promo;

import android.app.Activity;

import com.quaderia.sdk.internal.network.NetworkQueue;
import com.quaderia.sdk.internal.network.request.PromotionLoadRequest;

import sdk.logging.Logger;

import java.lang.ref.WeakReference;

/**
 * Enqueues a promotion load request unless a request with the same key
 * is already pending.
 */
final class RequestScheduleTask implements Runnable
{

    final PromotionManager manager;
    final PromotionLoadRequest request;
    final WeakReference<Activity> activityRef;

    RequestScheduleTask(PromotionManager promotionManager, WeakReference<Activity> activityRef, PromotionLoadRequest request)
    {
        manager = promotionManager;
        this.activityRef = activityRef;
        this.request = request;
    }

    @Override
    public final void run()
    {
        // Locking on the manager makes the lookup, enqueue and put a single step with respect to
        // any code that locks the same object.
        synchronized (manager)
        {
            Activity activity = activityRef.get();

            // A cleared activity reference drops the request without enqueuing or recording it.
            if (activity == null)
                return;

            // Try to find an existing pending request
            PromotionLoadRequest pending = (PromotionLoadRequest) manager.pendingRequests.get(request.getKey());
            // Take two requests with the same key and reasons A then B: the first is enqueued, and
            // the second only changes the pending reason to B.
            if (pending != null)
            {
                Logger.debug("Request already scheduled. Load reason for request " + request.getKey() +
                        " changed from " + pending.loadReason + " to " + request.loadReason);
                // Update the load reason
                pending.loadReason = request.loadReason;
                return;
            }

            NetworkQueue.getInstance().enqueue(request);
            manager.pendingRequests.put(request.getKey(), request);
        }
    }

}
