package com.quaderia.sdk;

/**
 * Callbacks of the SDK status and of promotions, registered with Xplode.addStatusListener.
 * onPromotionPresent is asked synchronously; the others run on the main thread.
 */
public interface XplodeListener {

    /**
     * initialized is false when initialization failed.
     */
    void onSDKInitialized(boolean initialized);

    /**
     * Returns false to stop the named promotion from being presented.
     */
    boolean onPromotionPresent(String promotionName);

    /**
     * reason tells why the named promotion could not be presented.
     */
    void onPromotionPresentFailed(String promotionName, PromotionPresentFailedReason reason);

    void onPromotionPresentCancelled(String promotionName);

    void onPromotionClosed(String promotionName);

    void onPromotionClicked(String promotionName);

    void onVideoPlaybackFinished(String promotionName);
}
