/*
 * Runs on an executor to send one batched MultiPromotionsRequest for breakpoint names that are not
 * already being fetched. It records the new request in the manager's pendingRequests map before
 * enqueueing it, so later runs of this task filter against it through isRequestPending. Names
 * already inside a pending multi request are dropped, and if none remain no request is made.
 */
package com.quaderia.sdk.internal.promo;

import android.content.Context;

import com.quaderia.sdk.internal.network.request.MultiPromotionsRequest;
import com.quaderia.sdk.internal.network.NetworkQueue;
import com.quaderia.sdk.internal.utils.SdkPrefs;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class LoadMultiPromotionsTask implements Runnable {
    final PromotionManager manager;
    final Map requestParams;
    final Context context;

    LoadMultiPromotionsTask(PromotionManager promotionManager, Map requestParams, Context context) {
        this.manager = promotionManager;
        this.requestParams = requestParams;
        this.context = context;
    }

    @Override
    public final void run() {
        Map map = this.requestParams;
        if (map != null) {
            Map pendingRequests = this.manager.pendingRequests;
            map = new HashMap();
            // While an entry under the key "load_multi_promotion" is pending, the copy stays empty
            // and nothing is sent; otherwise {a=1, b=4}, with a already pending, becomes {b=4}.
            if (!pendingRequests.containsKey("load_multi_promotion")) {
                for (Map.Entry<String, Integer> e : (Set<Map.Entry<String, Integer>>)this.requestParams.entrySet()) {
                    if (!PromotionManager.isRequestPending(e.getKey(), pendingRequests)) {
                        map.put(e.getKey(), e.getValue());
                    }
                }
            }
        }

        // A null parameter map skips all filtering and still sends a request with null params.
        if (map == null || map.size() != 0) {
            MultiPromotionsRequest request = new MultiPromotionsRequest(SdkPrefs.getInstance().appId, this.context, map);
            this.manager.pendingRequests.put(request.getKey(), request);
            NetworkQueue.getInstance().enqueue(request);
        }
    }
}
