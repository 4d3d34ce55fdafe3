/*
 * Runnable that ListenerBroadcaster builds once per listener for each AdClicked event; run hands
 * the event's value to that listener's onVideoPlaybackFinished, with listener and event fixed when
 * the task is created.
 */
package com.quaderia.sdk.internal;

import com.quaderia.sdk.XplodeListener;
import com.quaderia.sdk.internal.events.PromotionEvents;

final class VideoPlaybackFinishedTask implements Runnable {
    final ListenerBroadcaster broadcaster;
    final XplodeListener listener;
    final PromotionEvents.AdClicked event;

    VideoPlaybackFinishedTask(ListenerBroadcaster listenerbroadcaster, XplodeListener xplodelistener, PromotionEvents.AdClicked adclicked) {
        broadcaster = listenerbroadcaster;
        listener = xplodelistener;
        event = adclicked;
    }

    @Override
    public final void run() {
        listener.onVideoPlaybackFinished(event.value);
    }
}
