/*
 * Bridges SDK promotion callbacks and event-bus events to native code. A single instance, created
 * by registerNativeListener, registers itself both as an Xplode status listener and on the
 * EventBus. Status callbacks call the matching native method directly. Each subscribed bus event
 * is turned into the ordinal of a NativePromotionEvents constant and handed to
 * promotionNativeEvent through a task queued on TaskExecutor. The native methods must be bound
 * before the instance is registered, since any callback may call them.
 */
package com.quaderia.sdk;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;
import com.squareup.otto.Subscribe;
import sdk.logging.Logger;

/**
 * Forwards the SDK callbacks and promotion events to native code.
 *
 */
public class XplodeNativeListener extends SimpleXplodeListener {

    /**
     * Events that are dispatched to native code, identified by their ordinal.
     */
    public enum NativePromotionEvents {
        /**
         * Native code receives ordinal() values, so the order of these constants is part of the
         * contract: PromotionWillOpen is 0 and PromotionDidClick is 14, and inserting or moving a
         * constant shifts every later number. XplodePluginListener sends the same ordinals.
         */
        PromotionWillOpen,
        PromotionDidOpen,
        PromotionWillClose,
        PromotionDidClose,
        PromotionWillLoad,
        PromotionDidLoad,
        PromotionFailLoading,
        PromotionWillShowDock,
        PromotionDidShowDock,
        PromotionWillHideDock,
        PromotionDidHideDock,
        PromotionPlaybackDidStart,
        PromotionPlaybackDidFinish,
        PromotionPlaybackDidAbort,
        PromotionDidClick
    }

    /**
     * Holds the only instance; nothing in this class clears it, so the registered listener stays
     * reachable once created.
     */
    private static XplodeNativeListener instance = null;

    /**
     * Register the listener which will callback 'native' related functions.
     */
    public static synchronized void registerNativeListener() {
        // The synchronized method plus the null check mean repeated or concurrent calls create and
        // register at most one instance; later calls only log.
        if (instance == null) {
            instance = new XplodeNativeListener();
        }
        Logger.info("Native listener registered.");
    }

    private XplodeNativeListener() {
        // Forwarding starts in the constructor, and both registrations are needed because status
        // callbacks and bus events arrive by separate paths.
        Xplode.addStatusListener(this);
        EventBus.getInstance().register(this);
    }

    @Override
    public void onSDKInitialized(boolean initialized) {
        XplodeNativeListener.sdkInitialized(initialized);
    }

    @Override
    public boolean onPromotionPresent(final String promotionName) {
        // The boolean comes back unchanged from native code, so the native side decides the answer
        // for this promotion.
        return XplodeNativeListener.promotionPresent(promotionName);
    }

    @Override
    public void onPromotionPresentFailed(String promotionName, PromotionPresentFailedReason reason) {
        XplodeNativeListener.promotionFailed(promotionName);
        // Failures and cancellations both send PromotionFailLoading, so only the direct native
        // call just before tells them apart.
        dispatchPromotionNativeEvent(promotionName, NativePromotionEvents.PromotionFailLoading.ordinal());
    }

    @Override
    public void onPromotionPresentCancelled(String promotionName) {
        XplodeNativeListener.promotionCancelled(promotionName);
        dispatchPromotionNativeEvent(promotionName, NativePromotionEvents.PromotionFailLoading.ordinal());
    }

    @Override
    public void onPromotionClosed(String promotionName) {
        XplodeNativeListener.promotionClosed(promotionName);
    }

    @Subscribe
    public void onPromotionOpenStart(PromotionEvents.SessionEnded event) {
        // Each @Subscribe handler below maps its bus event type to one fixed ordinal and posts it
        // asynchronously, passing the event's value as the promotion name.
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionWillOpen.ordinal());
    }

    @Subscribe
    public void onPromotionOpenFinished(PromotionEvents.SessionStarted event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionDidOpen.ordinal());
    }

    @Subscribe
    public void onPromotionCloseStart(PromotionEvents.PromotionCancelled event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionWillClose.ordinal());
    }

    @Subscribe
    public void onPromotionClosed(PromotionEvents.PromotionRequested event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionDidClose.ordinal());
    }

    @Subscribe
    public void onPromotionLoadStart(PromotionEvents.PromotionDismissed event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionWillLoad.ordinal());
    }

    @Subscribe
    public void onPromotionLoadFinished(PromotionEvents.ViewState event) {
        // ViewState supplies its message field rather than value, and that string is what native
        // code receives as the promotion name.
        dispatchPromotionNativeEvent(event.message, NativePromotionEvents.PromotionDidLoad.ordinal());
    }

    @Subscribe
    public void onDockShowStart(PromotionEvents.PromotionClicked event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionWillShowDock.ordinal());
    }

    @Subscribe
    public void onDockShowFinished(PromotionEvents.PromotionShown event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionDidShowDock.ordinal());
    }

    @Subscribe
    public void onDockHideStart(PromotionEvents.PromotionLoaded event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionWillHideDock.ordinal());
    }

    @Subscribe
    public void onDockHideFinished(PromotionEvents.AdFailed event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionDidHideDock.ordinal());
    }

    @Subscribe
    public void onVideoStart(PromotionEvents.AdClosed event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionPlaybackDidStart.ordinal());
    }

    @Subscribe
    public void onVideoFinished(PromotionEvents.AdClicked event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionPlaybackDidFinish.ordinal());
    }

    @Subscribe
    public void onVideoAborted(PromotionEvents.AdShown event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionPlaybackDidAbort.ordinal());
    }

    @Subscribe
    public void onClick(PromotionEvents.AdLoaded event) {
        dispatchPromotionNativeEvent(event.value, NativePromotionEvents.PromotionDidClick.ordinal());
    }

    // Implemented in native code
    private static native boolean promotionPresent(String promotionName);

    private static native void promotionClosed(String promotionName);

    private static native void promotionFailed(String promotionName);

    private static native void promotionCancelled(String promotionName);

    private static native void sdkInitialized(boolean sdkInitialized);

    /**
     * Native callback directive for promotion events.
     *
     * @param event         event tracked
     * @param promotionName name of the promotion
     */
    static native void promotionNativeEvent(String promotionName, int event);

    private static void dispatchPromotionNativeEvent(final String promotionName, final int event) {
        // The call is queued instead of made inline, so the bus or listener callback returns
        // without waiting on native code; the ordinal and name are captured in the task.
        TaskExecutor.getInstance().execute(new NativePromotionEventTask(event, promotionName));
    }
}
