package com.quaderia.sdk;

/**
 * Hands one promotion event code to the native side of XplodeNativeListener.
 */
final class NativePromotionEventTask implements Runnable {
    final int event;
    final String promotionName;

    NativePromotionEventTask(int event, String promotionName) {
        this.event = event;
        this.promotionName = promotionName;
    }

    @Override
    public final void run() {
        // The name comes first and the event second here, the reverse of the constructor.
        XplodeNativeListener.promotionNativeEvent(promotionName, event);
    }
}
