package com.quaderia.sdk.internal;

import com.quaderia.sdk.XplodeListener;

/**
 * Tells one listener that the SDK could not be initialized.
 */
final class SdkInitializationFailedTask implements Runnable {
    final XplodeListener listener;

    SdkInitializationFailedTask(ListenerBroadcaster listenerbroadcaster, XplodeListener xplodelistener) {
        listener = xplodelistener;
    }

    @Override
    public final void run() {
        listener.onSDKInitialized(false);
    }
}
