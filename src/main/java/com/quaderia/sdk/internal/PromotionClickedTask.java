package com.quaderia.sdk.internal;

import com.quaderia.sdk.XplodeListener;
import com.quaderia.sdk.internal.events.PromotionEvents;

/**
 * Delivers one AdLoaded event to one listener as a clicked callback.
 */
final class PromotionClickedTask implements Runnable {
    final XplodeListener listener;
    final PromotionEvents.AdLoaded event;

    PromotionClickedTask(ListenerBroadcaster listenerbroadcaster, XplodeListener xplodelistener, PromotionEvents.AdLoaded adloaded) {
        listener = xplodelistener;
        event = adloaded;
    }

    @Override
    public final void run() {
        listener.onPromotionClicked(event.value);
    }
}
