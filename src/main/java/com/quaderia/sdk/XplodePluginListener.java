/*
 * Relays promotion status callbacks and event-bus events to one replaceable EventListener.
 * getInstance lazily builds a single instance that registers itself on the EventBus and as an
 * Xplode status listener. setListener can then attach, swap or clear the target at any time. Every
 * event is reported as an ordinal of XplodeNativeListener.NativePromotionEvents, so plugin code
 * shares numbering with native code. Events arriving while no listener is set are dropped.
 */
package com.quaderia.sdk;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.squareup.otto.Subscribe;

/**
 * Forwards the SDK callbacks and promotion events to a plugin {@link EventListener}.
 *
 */
public class XplodePluginListener extends SimpleXplodeListener {

    /**
     * The event listener interface that allows for handling of the promotion events.
     */
    public interface EventListener {
        /**
         * Its result becomes the return value of onPromotionPresent for that promotion.
         */
        boolean shouldPresentPromotion(String promotionName);
        /**
         * event is a NativePromotionEvents ordinal, for example 6 for PromotionFailLoading.
         */
        void onPromotionEvent(int event, String promotionName);
        void onSdkInitialized(boolean sdkInitState);
    }


    /**
     * Stays null until setListener is called, and every forwarding method checks it before use.
     */
    private EventListener listener;
    private static XplodePluginListener instance = null;

    private XplodePluginListener() {
        EventBus.getInstance().register(this);
        Xplode.addStatusListener(this);
    }

    /**
     * Synchronized lazy creation gives one instance even under concurrent first calls; building it
     * is what subscribes to the bus and to status callbacks.
     */
    public static synchronized XplodePluginListener getInstance() {
        if(instance == null) {
            instance = new XplodePluginListener();
        }
        return instance;
    }

    public EventListener getListener() {
        return listener;
    }

    /**
     * Passing null stops forwarding but leaves this instance registered with the bus and the
     * status listeners.
     */
    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSDKInitialized(boolean initialized) {
        // An initialization callback that arrives before a listener is set is not stored or
        // replayed later.
        if(listener != null) {
            listener.onSdkInitialized(initialized);
        }
    }

    @Override
    public boolean onPromotionPresent(String promotionName) {
        // With no listener this returns true; otherwise the listener's answer is returned as is.
        return listener == null || listener.shouldPresentPromotion(promotionName);
    }

    @Override
    public void onPromotionPresentFailed(String promotionName, PromotionPresentFailedReason reason) {
        if(listener != null) {
            // Failed and cancelled presents both map to PromotionFailLoading, and the failure
            // reason is not passed on.
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionFailLoading.ordinal(), promotionName);
        }
    }

    @Override
    public void onPromotionPresentCancelled(String promotionName) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionFailLoading.ordinal(), promotionName);
        }
    }

    @Subscribe
    public void onPromotionOpenStart(PromotionEvents.SessionEnded event) {
        if(listener != null) {
            // Each @Subscribe handler below sends one fixed ordinal, with the event's value as the
            // promotion name, directly inside the bus callback.
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionWillOpen.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onPromotionOpenFinished(PromotionEvents.SessionStarted event) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionDidOpen.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onPromotionCloseStart(PromotionEvents.PromotionCancelled event) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionWillClose.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onPromotionClosed(PromotionEvents.PromotionRequested event) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionDidClose.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onPromotionLoadStart(PromotionEvents.PromotionDismissed event) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionWillLoad.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onPromotionLoadFinished(PromotionEvents.ViewState event) {
        if(listener != null) {
            // As in XplodeNativeListener, ViewState contributes its message field as the promotion
            // name.
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionDidLoad.ordinal(), event.message);
        }
    }

    @Subscribe
    public void onDockShowStart(PromotionEvents.PromotionClicked event) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionWillShowDock.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onDockShowFinished(PromotionEvents.PromotionShown event) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionDidShowDock.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onDockHideStart(PromotionEvents.PromotionLoaded event) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionWillHideDock.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onDockHideFinished(PromotionEvents.AdFailed event) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionDidHideDock.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onVideoStart(PromotionEvents.AdClosed event) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionPlaybackDidStart.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onVideoFinished(PromotionEvents.AdClicked event) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionPlaybackDidFinish.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onVideoAborted(PromotionEvents.AdShown event) {
        if(listener != null) {
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionPlaybackDidAbort.ordinal(), event.value);
        }
    }

    @Subscribe
    public void onClick(PromotionEvents.AdLoaded event) {
        if(listener != null) {
            // PromotionDidClick is the last constant, ordinal 14, so new events appended after it
            // keep all existing numbers stable.
            listener.onPromotionEvent(XplodeNativeListener.NativePromotionEvents.PromotionDidClick.ordinal(), event.value);
        }
    }

}
