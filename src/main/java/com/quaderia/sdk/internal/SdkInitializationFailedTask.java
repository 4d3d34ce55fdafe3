package com.quaderia.sdk.internal;

import com.quaderia.sdk.XplodeListener;

/**
 * Tells one listener that the SDK could not be initialized. The broadcaster field is stored but
 * never read by run.
 */
final class SdkInitializationFailedTask implements Runnable {
    final ListenerBroadcaster broadcaster;
    final XplodeListener listener;

    SdkInitializationFailedTask(ListenerBroadcaster listenerbroadcaster, XplodeListener xplodelistener) {
        broadcaster = listenerbroadcaster;
        listener = xplodelistener;
    }

    @Override
    public final void run() {
        // false is how the listener learns that initialization failed.
        listener.onSDKInitialized(false);
    }
}
