/*
 * Fans SDK events out to the XplodeListener objects the app registered. The constructor registers
 * this object with the shared EventBus. Each @Subscribe method then walks the listener list under
 * the list's own lock and posts one task per listener to TaskExecutor, passing the event along
 * where the callback needs its data. isPromotionPresent instead calls every listener directly and
 * combines their answers. XplodeSdk.addListener and removeListener edit the same list under the
 * same lock.
 */
package com.quaderia.sdk.internal;

import com.quaderia.sdk.XplodeListener;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.events.SessionEvents;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ListenerBroadcaster {
    /**
     * Raw list of XplodeListener objects; every read and write, here and in XplodeSdk,
     * synchronizes on the list itself. Duplicates are kept, so a listener added twice gets two
     * tasks per event.
     */
    final List listeners = new ArrayList();

    public ListenerBroadcaster() {
        // Registration is what lets the @Subscribe methods below receive posted events; XplodeSdk
        // creates this object in its static initializer, so it is listening before initialize is
        // ever called.
        EventBus.getInstance().register(this);
    }

    @Subscribe
    public final void onSDKInitialized(SessionEvents.SdkInitialized event) {
        // Holding the list lock while iterating stops a concurrent addListener or removeListener
        // from changing the list mid-walk.
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                XplodeListener listener = (XplodeListener) iterator.next();
                TaskExecutor.getInstance().post(new SdkInitializedTask(this, listener));
            } while (true);
        }
    }

    @Subscribe
    public final void onSDKInitializationFailed(SessionEvents.SdkInitializationFailed event) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                XplodeListener listener = (XplodeListener) iterator.next();
                                TaskExecutor.getInstance().post(new SdkInitializationFailedTask(this, listener));
            } while (true);
        }
    }

    @Subscribe
    public final void onPromotionPresentFailed(PromotionEvents.PromotionPresentFailed event) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                XplodeListener listener = (XplodeListener) iterator.next();
                                // The event travels inside the task, so every listener's task
                                // reads the same event object.
                                TaskExecutor.getInstance().post(new PromotionPresentFailedTask(this, listener, event));
            } while (true);
        }
    }

    @Subscribe
    public final void onPromotionPresentCancelled(PromotionEvents.PendingPayload event) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                XplodeListener listener = (XplodeListener) iterator.next();
                                TaskExecutor.getInstance().post(new PromotionPresentCancelledTask(this, listener, event));
            } while (true);
        }
    }

    @Subscribe
    public final void onPromotionClosed(PromotionEvents.PromotionRequested event) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                XplodeListener listener = (XplodeListener) iterator.next();
                                // A PromotionRequested event reaches listeners through
                                // PromotionClosedTask; XplodeSdk.promotionClose subscribes to the
                                // same event type.
                                TaskExecutor.getInstance().post(new PromotionClosedTask(this, listener, event));
            } while (true);
        }
    }

    @Subscribe
    public final void onPromotionClicked(PromotionEvents.AdLoaded event) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                XplodeListener listener = (XplodeListener) iterator.next();
                                // An AdLoaded event reaches listeners through
                                // PromotionClickedTask.
                                TaskExecutor.getInstance().post(new PromotionClickedTask(this, listener, event));
            } while (true);
        }
    }

    @Subscribe
    public final void onVideoPlaybackFinished(PromotionEvents.AdClicked event) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                XplodeListener listener = (XplodeListener) iterator.next();
                                // An AdClicked event reaches listeners through
                                // VideoPlaybackFinishedTask, which hands event.value to
                                // onVideoPlaybackFinished.
                                TaskExecutor.getInstance().post(new VideoPlaybackFinishedTask(this, listener, event));
            } while (true);
        }
    }

    /**
     * Asks every listener synchronously, on the caller's thread and under the list lock, whether a
     * promotion may be presented at breakpoint. The answers are ANDed with early exit: the first
     * false returns false and the remaining listeners are not asked, and an empty list returns
     * true. Example: answers true, false, true give false after two calls.
     */
    public final boolean isPromotionPresent(String breakpoint) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                XplodeListener listener = (XplodeListener) iterator.next();
                if (!listener.onPromotionPresent(breakpoint)) {
                    return false;
                }
            } while (true);
        }
        return true;
    }
}
