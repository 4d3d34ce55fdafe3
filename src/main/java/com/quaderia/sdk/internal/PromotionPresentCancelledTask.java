/*
 * Runnable that ListenerBroadcaster creates once per listener for each PendingPayload event; run
 * passes the event's value to that listener's onPromotionPresentCancelled, with listener and event
 * fixed at construction.
 */
package com.quaderia.sdk.internal;

import com.quaderia.sdk.XplodeListener;
import com.quaderia.sdk.internal.events.PromotionEvents;

final class PromotionPresentCancelledTask implements Runnable {
    final ListenerBroadcaster broadcaster;
    final XplodeListener listener;
    final PromotionEvents.PendingPayload event;

    PromotionPresentCancelledTask(ListenerBroadcaster listenerbroadcaster, XplodeListener xplodelistener, PromotionEvents.PendingPayload pendingpayload) {
        broadcaster = listenerbroadcaster;
        listener = xplodelistener;
        event = pendingpayload;
    }

    @Override
    public final void run() {
        listener.onPromotionPresentCancelled(event.value);
    }
}
