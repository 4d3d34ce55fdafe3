package com.quaderia.sdk.internal;

import com.quaderia.sdk.XplodeListener;

/**
 * Tells one listener that the SDK is initialized.
 */
final class SdkInitializedTask implements Runnable {
    final XplodeListener listener;

    SdkInitializedTask(ListenerBroadcaster listenerbroadcaster, XplodeListener xplodelistener) {
        listener = xplodelistener;
    }

    @Override
    public final void run() {
        listener.onSDKInitialized(true);
    }
}
