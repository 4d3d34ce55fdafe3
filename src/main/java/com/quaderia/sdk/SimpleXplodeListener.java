package com.quaderia.sdk;

/**
 * An XplodeListener that ignores every callback and allows every promotion to be presented;
 * extend it and override only what you need.
 */
public class SimpleXplodeListener implements XplodeListener {

    /**
     * Does nothing, whether initialization succeeded or not.
     */
    @Override
    public void onSDKInitialized(boolean initialized) {
    }

    @Override
    public boolean onPromotionPresent(String promotionName) {
        // Always true, so promotions are presented unless a subclass overrides this.
        return true;
    }

    @Override
    public void onPromotionPresentFailed(String promotionName, PromotionPresentFailedReason reason) {
    }

    @Override
    public void onPromotionPresentCancelled(String promotionName) {
    }

    @Override
    public void onPromotionClosed(String promotionName) {
    }

    @Override
    public void onPromotionClicked(String promotionName) {
    }

    @Override
    public void onVideoPlaybackFinished(String promotionName) {
    }
}
