/*
 * Runnable that ListenerBroadcaster builds once per listener for each PromotionPresentFailed
 * event, such as the one XplodeSdk.showPromotion posts for an invalid breakpoint name; run passes
 * the event's promotionId and reason to onPromotionPresentFailed.
 */
package com.quaderia.sdk.internal;

import com.quaderia.sdk.XplodeListener;
import com.quaderia.sdk.internal.events.PromotionEvents;

final class PromotionPresentFailedTask implements Runnable {
    final ListenerBroadcaster broadcaster;
    final XplodeListener listener;
    final PromotionEvents.PromotionPresentFailed event;

    PromotionPresentFailedTask(ListenerBroadcaster listenerbroadcaster, XplodeListener xplodelistener, PromotionEvents.PromotionPresentFailed promotionpresentfailed) {
        broadcaster = listenerbroadcaster;
        listener = xplodelistener;
        event = promotionpresentfailed;
    }

    @Override
    public final void run() {
        listener.onPromotionPresentFailed(event.promotionId, event.reason);
    }
}
