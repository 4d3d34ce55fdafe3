package com.quaderia.sdk.internal;

import com.quaderia.sdk.XplodeListener;
import com.quaderia.sdk.internal.events.PromotionEvents;

/**
 * Delivers one PromotionRequested event to one listener as a closed callback. The broadcaster
 * field is stored but never read by run.
 */
final class PromotionClosedTask implements Runnable {
    final ListenerBroadcaster broadcaster;
    final XplodeListener listener;
    final PromotionEvents.PromotionRequested event;

    PromotionClosedTask(ListenerBroadcaster listenerbroadcaster, XplodeListener xplodelistener, PromotionEvents.PromotionRequested promotionrequested) {
        broadcaster = listenerbroadcaster;
        listener = xplodelistener;
        event = promotionrequested;
    }

    @Override
    public final void run() {
        // The event's value is handed to the listener as the promotion name.
        listener.onPromotionClosed(event.value);
    }
}
