/*
 * When run, wraps the stored key set in a RecommendedAppsBadgeRequest and hands it to the shared
 * NetworkQueue singleton; the manager reference is kept but run does not read it.
 */
package com.quaderia.sdk.internal.promo;

import com.quaderia.sdk.internal.network.request.RecommendedAppsBadgeRequest;
import com.quaderia.sdk.internal.network.NetworkQueue;

import java.util.Set;

public final class CancelRequestsTask implements Runnable {
    final PromotionManager manager;
    final Set requestKeys;

    public CancelRequestsTask(PromotionManager promotionManager, Set requestKeys) {
        this.manager = promotionManager;
        this.requestKeys = requestKeys;
    }

    @Override
    public final void run() {
        RecommendedAppsBadgeRequest request = new RecommendedAppsBadgeRequest(this.requestKeys);
        NetworkQueue.getInstance().enqueue(request);
    }
}
