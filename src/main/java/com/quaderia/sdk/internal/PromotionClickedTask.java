package com.quaderia.sdk.internal;

import com.quaderia.sdk.XplodeListener;
import com.quaderia.sdk.internal.events.PromotionEvents;

/**
 * Delivers one AdLoaded event to one listener as a clicked callback. The broadcaster field is
 * stored but never read by run.
 */
final class PromotionClickedTask implements Runnable {
    final ListenerBroadcaster broadcaster;
    final XplodeListener listener;
    final PromotionEvents.AdLoaded event;

    PromotionClickedTask(ListenerBroadcaster listenerbroadcaster, XplodeListener xplodelistener, PromotionEvents.AdLoaded adloaded) {
        broadcaster = listenerbroadcaster;
        listener = xplodelistener;
        event = adloaded;
    }

    @Override
    public final void run() {
        // The event's value is handed to the listener as the promotion name.
        listener.onPromotionClicked(event.value);
    }
}
