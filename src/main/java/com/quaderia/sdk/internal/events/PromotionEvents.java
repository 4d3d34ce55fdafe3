/*
 * Collects the payload types posted on the bus for promotion, ad, session, purchase, tracking and
 * error notifications. Most wrap one or a few values in final fields set by the constructor.
 * Several hold a WeakReference to an activity, view or listener, so a pending event does not keep
 * those objects reachable.
 */
package com.quaderia.sdk.internal.events;

import com.quaderia.sdk.PromotionPresentFailedReason;
import com.quaderia.sdk.internal.network.model.Promotion;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public final class PromotionEvents {

    public static final class ViewState {
        /**
         * get() on any WeakReference here returns null once its referent has been collected, so
         * readers must check before use.
         */
        public final WeakReference activity;
        public final String title;
        public final String message;
        public final String action;
        public final String detail;
        public final int type;
        public final WeakReference view;

        /**
         * The argument order (code, view, activity, title, message, action, detail) differs from
         * the field order, and code lands in type.
         */
        public ViewState(final int code, final WeakReference view, final WeakReference activity,final String title,final String message,final String action, final String detail) {
            this.type = code;
            this.activity = activity;
            this.title = title;
            this.message = message;
            this.action = action;
            this.detail = detail;
            this.view = view;
        }

        /**
         * Forwards everything with an empty title. For example, ViewState(1, v, a, "m", "go", "d")
         * yields title "", message "m", action "go" and detail "d".
         */
        public ViewState(final int code, final WeakReference view, final WeakReference activity, final String message, final String action, final String detail) {
            this(code, view, activity, "", message, action, detail);
        }
    }

    public static final class ListedAction {
        public final String source;
        public final WeakReference activity;
        /**
         * Holds the same List instance passed as whitelist, so later changes to that list show
         * through.
         */
        private final List items;

        public ListedAction(final String source,final List whitelist,final WeakReference activity) {
            this.source = source;
            items = whitelist;
            this.activity = activity;
        }
    }

    public static final class ActivityReference {
        public final String title;
        public final String message;
        public final String action;
        private final WeakReference activity;

        /**
         * The activity comes first here, although it is stored in a private field.
         */
        public ActivityReference(final WeakReference activity, final String title, final String message, final String action) {
            this.title = title;
            this.message = message;
            this.action = action;
            this.activity = activity;
        }
    }

    public static final class PromotionFetched {
        public final Promotion promotion;

        public PromotionFetched(final Promotion promotion) {
            this.promotion = promotion;
        }
    }

    /**
     * Carries no data; subscribers react to the type alone.
     */
    public static final class Heartbeat {

    }

    /**
     * This and the following single-String events are told apart only by their class, since Otto
     * routes each event to subscribers by type.
     */
    public static final class PromotionCancelled {
        public final String value;

        public PromotionCancelled(final String value) {
            this.value = value;
        }
    }

    public static final class PromotionRequested {
        public final String value;

        public PromotionRequested(final String value) {
            this.value = value;
        }
    }

    public static final class PromotionDismissed {
        public final String value;

        public PromotionDismissed(final String value) {
            this.value = value;
        }
    }

    public static final class PromotionClicked {
        public final String value;

        public PromotionClicked(final String value) {
            this.value = value;
        }
    }

    public static final class PromotionShown {
        public final String value;

        public PromotionShown(final String value) {
            this.value = value;
        }
    }

    public static final class PromotionLoaded {
        public final String value;

        public PromotionLoaded(final String value) {
            this.value = value;
        }
    }

    public static final class PendingPayload {
        /**
         * Has no constructor and is not final, so it starts as null and is filled in after
         * creation.
         */
        public String value;
    }

    public static final class PromotionPresentFailed {
        public final PromotionPresentFailedReason reason;
        public final String promotionId;

        /**
         * The promotion ID comes before the reason here, the reverse of the field order.
         */
        public PromotionPresentFailed(final String promotionId, final PromotionPresentFailedReason reason) {
            this.promotionId = promotionId;
            this.reason = reason;
        }
    }

    public static final class PurchaseReceived {
        public final JSONObject value;

        /**
         * Keeps the JSONObject it is given rather than a copy, so changes made to it after posting
         * remain visible.
         */
        public PurchaseReceived(final JSONObject value) {
            this.value = value;
        }
    }

    public static final class SessionEnded {
        public final String value;

        public SessionEnded(final String value) {
            this.value = value;
        }
    }

    public static final class SessionStarted {
        public final String value;

        public SessionStarted(final String value) {
            this.value = value;
        }
    }

    public static final class TrackingRequest {
        public final String name;
        public final String label;
        public final boolean enabled;
        public final int priority;
        public final WeakReference listener;

        /**
         * The argument order is listener, priority, name, label, enabled.
         */
        public TrackingRequest(final WeakReference listener, final int priority, final String name, final String label, final boolean enabled) {
            this.name = name;
            this.label = label;
            this.enabled = enabled;
            this.priority = priority;
            this.listener = listener;
        }
    }

    public static final class AdFailed {
        public final String value;

        public AdFailed(final String value) {
            this.value = value;
        }
    }

    public static final class AdClosed {
        public final String value;

        public AdClosed(final String value) {
            this.value = value;
        }
    }

    public static final class AdClicked {
        public final String value;

        public AdClicked(final String value) {
            this.value = value;
        }
    }

    public static final class AdShown {
        public final String value;

        public AdShown(final String value) {
            this.value = value;
        }
    }

    public static final class AdLoaded {
        public final String value;

        public AdLoaded(final String value) {
            this.value = value;
        }
    }

    public static final class ErrorReport {
        public final String source;
        public final String detail;
        public final int code;

        /**
         * The code comes between source and detail in the arguments.
         */
        public ErrorReport(final String source, final int code, final String detail) {
            this.source = source;
            this.code = code;
            this.detail = detail;
        }
    }
}
