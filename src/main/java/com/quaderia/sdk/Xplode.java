package com.quaderia.sdk;

import android.app.Activity;
import android.content.Context;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.HideDockTask;
import com.quaderia.sdk.internal.LoadPromotionTask;
import com.quaderia.sdk.internal.PromotionSetupTask;
import com.quaderia.sdk.internal.ShowBreakpointTask;
import com.quaderia.sdk.internal.DismissDockTask;
import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.promo.PromotionManager;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;

import java.util.Map;

import sdk.logging.Logger;

/**
 * The SDK API entry point.
 * <p/>
 * Used by clients to manage the lifetime of the SDK and show promotions.
 * <p/>
 *
 */
public class Xplode {

    /**
     * The current SDK version.
     */
    public static final int SDK_VERSION = 35;

    /**
     * Private constructor; the class is only a holder for static entry points and is never
     * instantiated.
     */
    private Xplode() {
    }

    /**
     * Initializes the SDK.
     *
     * @param context          Used to keep a reference of the base context.
     * @param applicationToken The application public token
     * @param secretToken      The application secret token
     */
    public static void initialize(Context context, String applicationToken, String secretToken) {
        // Delegates to the SDK core as a native app; use the four-argument overload to name a
        // framework.
        XplodeSdk.initialize(context, applicationToken, secretToken);
    }

    /**
     * Initializes the SDK for the given framework.
     *
     * @param context          Used to keep a reference of the base context.
     * @param applicationToken The application public token
     * @param secretToken      The application secret token
     * @param framework        "unity", "corona" or "air"; any other value counts as native
     */
    public static void initialize(Context context,
                                  String applicationToken,
                                  String secretToken,
                                  String framework) {
        XplodeSdk.initialize(context, applicationToken, secretToken, framework);
    }

    /**
     * @return True if the SDK reports itself as initialized.
     */
    public static boolean isInitialized() {
        // Reflects whatever the SDK core reports, so it can be false even after initialize() has
        // been called.
        return XplodeSdk.isInitialized();
    }

    /**
     * Add a status listener for promotions.
     *
     * @param listener - the {@link com.quaderia.sdk.XplodeListener} that will be called when a status on a Promotion changes.
     */
    public static void addStatusListener(XplodeListener listener) {
        // Listeners are held by the SDK core, so an Activity registered here should be removed
        // again in removeStatusListener to release its reference.
        XplodeSdk.addListener(listener);
    }

    /**
     * Remove the status listener for promotions.
     * Can be used to clean references on an Activity.
     *
     * @param listener - the {@link com.quaderia.sdk.XplodeListener} that will be called when a status on a Promotion changes.
     *
     * @see com.quaderia.sdk.XplodeListener
     */
    public static void removeStatusListener(XplodeListener listener) {
        XplodeSdk.removeListener(listener);
    }

    /**
     * Sets the orientation used for promotions.
     *
     * @param orientation Promotion orientation
     */
    public static void setPromotionOrientation(int orientation) {
        XplodeSdk.getInstance().promotionOrientation = orientation;
    }

    /**
     * Present the most viable promotion for the default breakpoint (no promotion name).
     *
     * @param activity The presenting activity
     */
    public static void showPromotion(Activity activity) {
        // Restores SDK state from storage on every call, so the call works even if initialize()
        // was not called earlier in this process.
        XplodeSdk.initializeFromStorage(activity);
        // The empty string selects the default breakpoint.
        XplodeSdk.showPromotion(activity, "");
    }

    /**
     * Present the most viable promotion for given breakpoint (promotion name).
     *
     * @param activity      The presenting activity
     * @param promotionName String identifier for where the promotion will be used.
     */
    public static void showPromotion(Activity activity, String promotionName) {
        // The breakpoint name is passed through unchanged; this path does no name check of its
        // own, unlike setupPromotionDock.
        XplodeSdk.initializeFromStorage(activity);
        XplodeSdk.showPromotion(activity, promotionName);
    }

    /**
     * Deprecated. Does nothing.
     *
     * @param activity The presenting activity
     */
    @Deprecated
    public static void cachePromotion(Activity activity) {

    }

    /**
     * Deprecated. Does nothing.
     *
     * @param activity      The presenting activity
     * @param promotionName String identifier for where the promotion will be used.
     */
    @Deprecated
    public static void cachePromotion(Activity activity, String promotionName) {

    }

    /**
     * Allows canceling the promotion loading process.
     */
    public static void cancelShowPromotion() {
        // The result is discarded; the call is made only for its side effect of obtaining the SDK
        // instance before promotions are cleared.
        XplodeSdk.getInstance();
        XplodeSdk.clearPromotions();
    }

    /**
     * Optional API. Notifies the SDK that the activity was resumed.
     *
     * @param activity The presenting activity
     */
    public static void onResume(Activity activity) {
        // Restores stored state first, so activity tracking has a configured SDK to report to.
        XplodeSdk.initializeFromStorage(activity);
        XplodeSdk.trackActivityStart(activity);
    }

    /**
     * Optional API. Notifies the SDK that the activity was paused.
     *
     * @param activity The presenting activity
     */
    public static void onPause(Activity activity) {
        // Unlike onResume, this does not restore from storage; it only obtains the existing
        // instance before tracking the stop.
        XplodeSdk.getInstance();
        XplodeSdk.trackActivityStop(activity);
    }

    /**
     * Present the most viable promotion for the given breakpoint (promotion name) and attach it to the given activity.
     *
     * @param activity      - the Activity to which the promotion should be bound
     * @param promotionName - String identifier for where the promotion will be used.
     * @param includeOffers - true if includes offer wall
     */
    public static void setupPromotionDock(Activity activity, String promotionName, boolean includeOffers) {
        // Position 0 puts the dock at the bottom of the activity.
        setupPromotionDock(activity, promotionName, includeOffers, 0);
    }

    /***
     *
     * Present the most viable promotion for the given breakpoint (promotion name) and attach it to the given activity.
     *
     * @param activity      - the Activity to which the promotion should be bound
     * @param promotionName - String identifier for where the promotion will be used.
     * @param includeOffers - true if includes offer wall
     * @param position      - where the dock shows: 0 at the bottom, any other value at the top
     */
    public static void setupPromotionDock(final Activity activity, String promotionName, boolean includeOffers, int position) {
        // State is restored before the name check, so it happens even when the call is then
        // rejected.
        XplodeSdk sdk = XplodeSdk.initializeFromStorage(activity);
        // The name is checked before the activity. An invalid name posts a failure event and
        // returns even when activity is null, so the null check below is never reached in that
        // case.
        if (!PromotionManager.isValidName(promotionName)) {
            Logger.warn("Tried to setup promotion dock for invalid breakpoint name: " + promotionName);
            // Listeners get INVALID_CHARACTERS through the event bus rather than an exception, so
            // callers learn of a bad name only through their listener.
            EventBus.getInstance().post(new PromotionEvents.PromotionPresentFailed(promotionName, PromotionPresentFailedReason.INVALID_CHARACTERS));
            return;
        }

        if (activity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }

        // The setup runs on the task executor, so this method returns before the dock exists.
        TaskExecutor.getInstance().execute(new PromotionSetupTask(sdk, promotionName, activity, includeOffers, position));
    }

    /**
     * Removes the dock from the given activity.
     *
     * @param activity - the Activity to which the promotion should be bound.
     */
    public static void removePromotionDock(Activity activity) {
        // Uses the existing instance without restoring from storage, unlike the show and setup
        // calls.
        XplodeSdk sdk = XplodeSdk.getInstance();
        if (activity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }

        TaskExecutor.getInstance().execute(new HideDockTask(sdk, activity));
    }

    /***
     *
     * Bounces the promotion dock attached to the given Activity.
     *
     * @param activity - the Activity to which the promotion should be bound
     */
    public static void bouncePromotionDock(Activity activity) {
        XplodeSdk sdk = XplodeSdk.initializeFromStorage(activity);

        if (activity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }

        // Bouncing is carried out by queueing a load task for the activity.
        TaskExecutor.getInstance().execute(new LoadPromotionTask(sdk, activity));
    }

    /**
     * Shows the dock, if not already shown.
     *
     * @param activity        - the Activity to which the promotion should be bound
     * @param autoDismissTime - the time to pass before dismissing the promotion if no interaction is detected on the dock
     */
    public static void showPromotionDock(Activity activity, int autoDismissTime) {
        XplodeSdk sdk = XplodeSdk.initializeFromStorage(activity);
        if (activity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }

        // autoDismissTime is handed to the task unchanged; this method applies no units or range
        // check.
        TaskExecutor.getInstance().execute(new ShowBreakpointTask(sdk, activity, autoDismissTime));
    }

    /**
     * Hides the dock of the given activity.
     *
     * @param activity - the Activity from which the promotion should be removed
     * @param autoDisappearTime - the time to pass before disappearing the promotion if no disappearance triggered
     */
    public static void hidePromotionDock(Activity activity, int autoDisappearTime) {
        XplodeSdk sdk = XplodeSdk.getInstance();
        if (activity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }

        TaskExecutor.getInstance().execute(new DismissDockTask(sdk, activity, autoDisappearTime));
    }

    /**
     * Check if a promotion is cached.
     *
     * @param promotionName Name of the promotion.
     * @return true if exists, otherwise false.
     */
    public static boolean isPromotionCached(String promotionName) {
        XplodeSdk.getInstance();
        return XplodeSdk.hasCachedPromotion(promotionName);
    }

    /**
     * Check if a promotion is showing fullscreen.
     *
     * @return True if fullscreen is showing, false otherwise.
     */
    public static boolean isPromotionOpen() {
        // Reads the SDK's current flag directly, so the answer can change as soon as queued tasks
        // run.
        return XplodeSdk.getInstance().promotionShowing;
    }

    /**
     * Check if the docked promotion is visible on the given activity.
     *
     * @param activity - the Activity to check.
     * @return whether or not the docked promotion is visible on the given activity.
     */
    public static boolean isPromotionDockVisible(Activity activity) {
        XplodeSdk.getInstance();
        return XplodeSdk.isActivityPromotionVisible(activity);
    }

    /**
     * Check if the activity has a promotion dock attached.
     *
     * @param activity The Activity to check.
     * @return whether or not the activity has a promotion dock attached.
     */
    public static boolean hasPromotionDock(Activity activity) {
        XplodeSdk.getInstance();
        return XplodeSdk.isActivityTracked(activity);
    }

    /**
     * Send a custom event.
     *
     * @param name Name of the event.
     */
    public static void logEvent(String name) {
        XplodeSdk.getInstance();
        XplodeSdk.trackEvent(name, null);
    }

    /**
     * Enables or disables preloading promotions on launch.
     */
    public static void preloadPromotionsOnLaunch(boolean cachingEnabled) {
        // Does not touch the instance; the setting applies to launches that read it later.
        XplodeSdk.setCachingEnabled(cachingEnabled);
    }

    /**
     * Send a custom event with properties.
     *
     * @param name  Name of the event.
     * @param props Custom properties bundle
     */
    public static void logEvent(String name, Map props) {
        XplodeSdk.getInstance();
        XplodeSdk.trackEvent(name, props);
    }

    /**
     * Log a monetization event, such as a purchase or an impression.
     *
     * @param money Amount to log (e.g. 1.0).
     */
    public static void logMonetization(String money) {
        XplodeSdk.getInstance();
        // The amount is passed through as a string with no parsing or validation here.
        XplodeSdk.trackPurchase(money);
    }
}
