/*
 * Coordinates loading, caching, presenting and reporting of promotions attached to named
 * breakpoints. Its shared state is pendingRequests, a concurrent map of in-flight work:
 * LoadMultiPromotionsTask adds multi requests and needsMediaDownload consults it to avoid
 * duplicate fetches, while the EventBus handlers add media downloads and remove entries when loads
 * finish or fail. Most work is handed to TaskExecutor tasks instead of running on the caller's
 * thread. presentPromotion passes a series of gates, starts PromotionActivity and may queue a
 * multi load to refresh stored breakpoints.
 */
package com.quaderia.sdk.internal.promo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import sdk.logging.Logger;

import com.quaderia.sdk.PromotionPresentFailedReason;
import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.SettingsStore;
import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.analytics.Analytics;
import com.quaderia.sdk.internal.events.PromotionEvents.ActivityReference;
import com.quaderia.sdk.internal.events.PromotionEvents.AdLoaded;
import com.quaderia.sdk.internal.events.PromotionEvents.ErrorReport;
import com.quaderia.sdk.internal.events.PromotionEvents.ListedAction;
import com.quaderia.sdk.internal.events.PromotionEvents.PromotionDismissed;
import com.quaderia.sdk.internal.events.PromotionEvents.PromotionFetched;
import com.quaderia.sdk.internal.events.PromotionEvents.PromotionPresentFailed;
import com.quaderia.sdk.internal.events.PromotionEvents.SessionEnded;
import com.quaderia.sdk.internal.events.PromotionEvents.TrackingRequest;
import com.quaderia.sdk.internal.events.PromotionEvents.ViewState;
import com.quaderia.sdk.internal.network.NetworkQueue;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.network.request.PromotionLoadRequest;
import com.quaderia.sdk.internal.network.request.MultiPromotionsRequest;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.InterstitialPromotion;
import com.quaderia.sdk.internal.promo.model.MediaPromotion;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.promo.model.properties.BreakpointSettings;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.promo.model.properties.PromotionVideo;
import com.quaderia.sdk.internal.ui.dock.ActivityRegistry;
import com.quaderia.sdk.internal.ui.dock.PromotionState;
import com.quaderia.sdk.internal.utils.DisplayUtils;
import com.quaderia.sdk.internal.utils.ImageLoader;
import com.quaderia.sdk.internal.utils.Reserved;
import com.quaderia.sdk.internal.utils.tasks.MediaRetryTask;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public final class PromotionManager {

    /**
     * Maps a request key or media video key to the pending request object. ConcurrentHashMap lets
     * executor tasks and bus handlers change it while another thread iterates, and it rejects null
     * keys and values with NullPointerException.
     */
    protected Map pendingRequests = new ConcurrentHashMap();
    boolean enabled = true;

    private PromotionManager(byte unused) {
        EventBus.getInstance().register(this);
    }

    public PromotionManager() {
        this((byte) 0);
    }

    /**
     * The first character class is covered by the second, so the pattern accepts any run of
     * letters, digits, underscore, hyphen and colon: "level_1:boss" passes, "level 1" fails, and
     * null is rejected before matching.
     */
    public static boolean isValidName(String str) {
        return str != null && str.matches("^[a-zA-Z0-9]*[_\\-a-zA-Z0-9\\:]*$");
    }

    /**
     * Returns null when storage holds nothing under the name; every breakpoint it does load is
     * marked active before being returned.
     */
    static Breakpoint getBreakpoint(Activity activity, String breakpointName) {
        BreakpointStorage.ensureInitialized();

        Breakpoint breakpoint = BreakpointStorage.load(activity, breakpointName);
        if (breakpoint != null) {
            breakpoint.active = true;
        }

        return breakpoint;
    }

    /**
     * PromotionDismissed is posted before the load is scheduled, and the task gets only a weak
     * reference so a queued task does not keep a finished activity reachable.
     */
    public final void scheduleRequest(Activity activity, PromotionLoadRequest request) {
        EventBus.getInstance().post(new PromotionDismissed(request.breakpointName));

        WeakReference<Activity> ref = new WeakReference<Activity>(activity);
        TaskExecutor.getInstance().execute(new RequestScheduleTask(this, ref, request));
    }

    /**
     * Checks run in order: frequency roll, another promotion already showing, missing promotion,
     * then the listener veto. Only the showing and missing-promotion checks post a present-failed
     * event; a frequency skip returns silently and a listener veto is just reported to analytics.
     */
    public final void presentPromotion(Activity activity, Breakpoint breakpoint, boolean isForced) {
        BreakpointSettings settings = breakpoint.settings;
        // A breakpoint without settings is shown, as with frequency 1.0, and reloaded below.
        float frequency = settings == null ? 1.0f : settings.frequency;
        new Reserved();
        if (shouldSkipByProbability(frequency, isForced)) {
            return;
        }

        // Checked before the null-promotion test, so while another promotion is visible the
        // failure reason is ALREADY_VISIBLE even if this breakpoint has no promotion.
        if (XplodeSdk.getInstance().promotionShowing) {
            Logger.info("Ignoring presentation of promotion " + breakpoint.name + " - another promotion is displayed.");
            EventBus.getInstance().post(new PromotionPresentFailed(breakpoint.name, PromotionPresentFailedReason.ALREADY_VISIBLE));
            return;
        }

        if (breakpoint.promotion == null) {
            reportNoPromotion(breakpoint, "no_promotion");
            EventBus.getInstance().post(new PromotionPresentFailed(breakpoint.name, PromotionPresentFailedReason.NO_PROMOTION));
            return;
        }

        XplodeSdk.getInstance();
        if (!XplodeSdk.getListenerBroadcaster().isPromotionPresent(breakpoint.name)) {
            reportNoPromotion(breakpoint, "client_reject");
            return;
        }

        Intent intent = new Intent(activity, PromotionActivity.class);

        ActivityRegistry registry = XplodeSdk.getActivityRegistry();
        String name = breakpoint.name;
        final PromotionState cachedState = registry.states.get(ActivityRegistry.activityKey(activity));
        // Only when the activity's registry state docks a breakpoint with this same name does the
        // intent carry the dock's present time, the has_p marker and the dock's top value.
        if (cachedState != null && cachedState.dockBreakpoint != null && cachedState.dockBreakpoint.name.equals(name)) {

            PromotionState state = XplodeSdk.getActivityRegistry().getState(activity);
            Map<String, Long> presentTimes = XplodeSdk.getActivityRegistry().presentTimes;

            // The recorded time is looked up under the activity key concatenated with the dock
            // key; when nothing is recorded, the current time is used instead.
            intent.putExtra("p_present",
                    presentTimes.containsKey(ActivityRegistry.activityKey(activity) + state.dockKey) ?
                            presentTimes.get(ActivityRegistry.activityKey(activity) + state.dockKey) :
                            System.currentTimeMillis());

            intent.putExtra("has_p", true);
            intent.putExtra("p_top", state.top);
        }

        intent.putExtra("c_activity", ActivityRegistry.activityKey(activity));
        intent.putExtra("p", breakpoint);

        // With SINGLE_TOP, a PromotionActivity already at the top of the task receives this intent
        // through onNewIntent instead of a second instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        EventBus.getInstance().post(new SessionEnded(breakpoint.name));
        // Called only for its side effect of queueing an uncached video download on a fast
        // connection; the returned flag is ignored here.
        needsMediaDownload(activity, breakpoint.name, breakpoint.promotion);

        activity.startActivity(intent);
        // annul default transition animation
        activity.overridePendingTransition(0, 0);

        // reload the breakpoint if the settings ask for it or if there is no settings object
        final Map missingRequests = new HashMap();
        // Collects every stored breakpoint that cannot be loaded, lacks settings, or has both
        // reload flags set and a matching hash.
        if (settings != null && settings.checkForContentHashMatchOnPresent) {
            missingRequests.putAll(findBreakpointsByTracking(activity, settings.hash));
        }

        if (missingRequests.size() > 0 || settings == null || settings.reloadOnPresent) {
            // Put after the hash scan, so the presented breakpoint's value overwrites any scan
            // value: with the scan result {home=1, shop=1}, presenting home forced sends {home=4,
            // shop=1}.
            missingRequests.put(name, isForced ? 4 : 1);
            loadMultiPromotions(activity, missingRequests);
        }
    }

    /**
     * Uses the same frequency roll as presentPromotion but never forced, and skips the visibility
     * and listener checks; DockSetupTask runs on the main thread with only a weak reference to the
     * activity.
     */
    final void preloadPromotion(Breakpoint breakpoint, Activity activity) {
        BreakpointSettings settings = breakpoint.settings;
        float frequency = settings == null ? 1.0f : settings.frequency;
        new Reserved();
        if (shouldSkipByProbability(frequency, false)) {
            return;
        }

        WeakReference<Activity> ref = new WeakReference<Activity>(activity);
        TaskExecutor.getInstance().executeOnMain(new DockSetupTask(this, ref, breakpoint));
    }

    /**
     * Requests that are not MultiPromotionsRequest and not a PromotionLoadRequest with loadReason 3 or 4
     * are dequeued. Entries are left in the map; they are removed only by the load and fail
     * handlers.
     */
    public final void cancelPendingRequests() {
        // ConcurrentHashMap iteration is weakly consistent, so bus handlers removing entries
        // meanwhile do not make this loop throw.
        for (Map.Entry entry : (Set<Map.Entry>)pendingRequests.entrySet()) {
            Object request = entry.getValue();
            if (request instanceof PromotionLoadRequest) {
                final PromotionLoadRequest pending = (PromotionLoadRequest) request;
                if (pending.loadReason == 4 || pending.loadReason == 3) {
                    continue;
                }
            } else
            // Let unfinished multi promotions requests finish
            if (request instanceof MultiPromotionsRequest) {
                continue;
            }

            // Values reaching this cast must be NetworkRequest instances; anything else stored in
            // the map makes it throw ClassCastException.
            NetworkQueue.getInstance().dequeue((NetworkRequest) request);
        }
    }

    public final void reportPresent(Breakpoint breakpoint, long presentTime, Set trackingIds) {
        // Only queues an EnqueueDownloadTask carrying the present time and tracking ids; nothing
        // is sent on the caller's thread.
        TaskExecutor.getInstance().execute(new EnqueueDownloadTask(this, breakpoint, presentTime, trackingIds));
    }

    public final void reportMediaPresent(Breakpoint breakpoint, long presentTime, boolean videoPresented) {
        TaskExecutor.getInstance().execute(new EnqueueMediaDownloadTask(this, breakpoint, presentTime, videoPresented));
    }

    public final void reportClick(Breakpoint breakpoint, long presentTime, boolean fromDock, String target, int type) {
        // AdLoaded is posted before the click report is even queued.
        EventBus.getInstance().post(new AdLoaded(breakpoint.name));
        // EnqueueRequestWithTypeTask carries whether the click came from the dock, its target and
        // its type.
        TaskExecutor.getInstance().execute(new EnqueueRequestWithTypeTask(this, breakpoint, presentTime, fromDock, target, type));
    }

    public final void removePendingRequest(String key) {
        // Removing an absent key does nothing; a null key throws NullPointerException because the
        // map is a ConcurrentHashMap.
        this.pendingRequests.remove(key);
    }

    public final void loadMultiPromotions(Context context, Map breakpoints) {
        // Values map breakpoint names to Integer load reasons; filtering against pending requests
        // happens when the task runs, not at this call.
        TaskExecutor.getInstance().execute(new LoadMultiPromotionsTask(this, breakpoints, context));
    }

    @SuppressWarnings("unchecked")
    private static Map findBreakpointsByTracking(Activity activity, String hash) {
        BreakpointStorage.ensureInitialized();

        final Map missingRequests = new HashMap();
        for (String breakpointName : BreakpointStorage.directory(activity).list()) {
            Breakpoint cachedBreakpoint = BreakpointStorage.load(activity, breakpointName);
            if (cachedBreakpoint == null) {
                missingRequests.put(breakpointName, 1);
                continue;
            }

            BreakpointSettings settings = cachedBreakpoint.settings;
            if (settings == null) {
                missingRequests.put(breakpointName, 1);
            } else {
                // Both flags must be set on the stored breakpoint and its hash must equal the
                // presented one ignoring case; a stored breakpoint with only reloadOnPresent set
                // is not added.
                if (settings.checkForContentHashMatchOnPresent && settings.reloadOnPresent && settings.hash.equalsIgnoreCase(hash)) {
                    missingRequests.put(breakpointName, 1);
                }
            }
        }

        return missingRequests;
    }

    /**
     * Builds the image list the promotion type needs and preloads it in one ImageLoader call, then
     * returns true only when a video download was queued. Types other than the three handled add
     * no images but still get the media check.
     */
    final boolean prepareImages(Context context, String promotionName, Promotion promotion) {
        BreakpointStorage.ensureInitialized();

        List images = new ArrayList();
        if (promotion instanceof InterstitialPromotion) {
            InterstitialPromotion interstitial = (InterstitialPromotion) promotion;

            // The icon is requested as a square whose side is 60 dp converted with the screen
            // density.
            final int iconSize = DisplayUtils.dpToPx(60, context.getResources().getDisplayMetrics().density);

            // add icon first
            PromotionImage icon = interstitial.icon;
            if (icon != null) {
                images.add(new com.quaderia.sdk.dependencies.a.b.a.i(BreakpointStorage.imageSource(icon), iconSize, iconSize,
                        com.quaderia.sdk.dependencies.a.b.a.l.a));
            }

            // try to pre-load background images
            final int[] screen = DisplayUtils.screenSize(context);

            // Only the first image of type 1 and the first of type 2 are preloaded; later images
            // of either type are ignored.
            List<PromotionImage> backgrounds = interstitial.imagesOfType(1);
            if (backgrounds.size() > 0) {
                PromotionImage background = backgrounds.get(0);
                // preload scaled images if the image is marked as resized
                com.quaderia.sdk.dependencies.a.b.l src = background.resized
                        ? new com.quaderia.sdk.dependencies.a.b.l.a_2(background.url, background.width, background.height).a(background.resizeMode).a()
                        : new com.quaderia.sdk.dependencies.a.b.l.a_2(background.url).a();
                images.add(new com.quaderia.sdk.dependencies.a.b.a.i(src, screen[0], screen[1],
                        com.quaderia.sdk.dependencies.a.b.a.l.b));
            }

            backgrounds = interstitial.imagesOfType(2);
            if (backgrounds.size() > 0) {
                // The screen dimensions are passed in the opposite order to the type-1 background,
                // so this image is sized for the swapped width and height.
                images.add(new com.quaderia.sdk.dependencies.a.b.a.i(BreakpointStorage.imageSource(backgrounds.get(0)), screen[1], screen[0],
                        com.quaderia.sdk.dependencies.a.b.a.l.b));
            }
        } else if (promotion instanceof GridPromotion) {
            BreakpointStorage.addGridImages(context, (GridPromotion) promotion, images);
        } else if (promotion instanceof RecommendedAppsPromotion) {
            BreakpointStorage.addRecommendedAppsImages(context, (RecommendedAppsPromotion) promotion, images);
        }

        ImageLoader.getInstance().preload(images);

        return needsMediaDownload(context, promotionName, promotion);
    }

    private static boolean shouldSkipByProbability(float probability, boolean isForced) {
        // Math.random returns a value in [0, 1), so frequency 1.0 or a forced call never skips:
        // with frequency 0.25, a roll of 0.6 skips and 0.1 shows. Any frequency above 1 never
        // skips either.
        return probability != 1.0f && !isForced && Math.random() > probability;
    }

    /**
     * Tries the named breakpoint, then "_default", then "_default_grid", and records missing names
     * with value 1 when a map is given. The name is recorded whenever it is absent, lacks a
     * promotion or is not ready, but "_default" only when it is absent entirely. For example, with
     * the name absent, "_default" stored but not ready and "_default_grid" absent, the map gains
     * the name and "_default_grid" and null is returned. When "_default" is unusable,
     * "_default_grid" is returned even if its promotion is missing or not ready.
     */
    public static Breakpoint getBreakpointWithFallback(Activity activity, String name, Map missingRequests) {
        Breakpoint breakpoint = PromotionManager.getBreakpoint(activity, name);

        if (breakpoint == null || breakpoint.promotion == null || !breakpoint.promotion.isReady()) {
            if (missingRequests!= null) missingRequests.put(name, 1);

            breakpoint = PromotionManager.getBreakpoint(activity, "_default");
            if (breakpoint == null || breakpoint.promotion == null || !breakpoint.promotion.isReady()) {
                if (breakpoint == null && missingRequests != null) missingRequests.put("_default", 1);
                breakpoint = PromotionManager.getBreakpoint(activity, "_default_grid");
            }

            if (breakpoint == null && missingRequests != null) missingRequests.put("_default_grid", 1);
        }

        return breakpoint;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static boolean isRequestPending(String promotionName, Map pendingRequests) {
        for (Map.Entry entry : (Set<Map.Entry>)pendingRequests.entrySet()) {
            if (!(entry.getValue() instanceof MultiPromotionsRequest))
                continue;
            Map requests = ((MultiPromotionsRequest) entry.getValue()).requestParams;
            if (requests != null && requests.containsKey(promotionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Classifies the active connection as fast or slow, and on a fast one queues a download for a
     * MediaPromotion's video when it is neither pending nor cached, returning true only in that
     * case.
     */
    private boolean needsMediaDownload(Context context, String key, Promotion promotion) {
        @SuppressWarnings("deprecation")
        boolean fastNetwork = false;
        XplodeSdk.getHelperCache();
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission and returns null when no
        // network is active, which leaves the connection classed as slow.
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            @SuppressWarnings("deprecation")
            int networkType = activeNetwork.getType();
            int networkGen = activeNetwork.getSubtype();
            boolean fast = false;
            // Wi-Fi always counts as fast; other non-mobile types such as Ethernet stay slow.
            if (networkType == ConnectivityManager.TYPE_WIFI)
                fast = true;
            else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                switch (networkGen) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        fast = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        fast = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        fast = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        fast = true; //three-G
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        fast = true; //three-G
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        fast = false;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        fast = true; //three-G
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        fast = true; //three-G
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        fast = true; //three-G
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        fast = true; //three-G
                        break;
                    default:
                        fast = false;
                        break;
                }

                // Subtypes newer than the switch are tested only from the API level that defines
                // them: LTE and eHRPD from Honeycomb, EV-DO rev B from Gingerbread, HSPA+ from
                // Honeycomb MR2, and from Froyo an iDEN subtype is always slow.
                fast = fast || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (networkGen == TelephonyManager.NETWORK_TYPE_LTE
                        || networkGen == TelephonyManager.NETWORK_TYPE_EHRPD)); //four-g

                fast = fast || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (networkGen == TelephonyManager.NETWORK_TYPE_EVDO_B));

                fast = fast || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) && (networkGen == TelephonyManager.NETWORK_TYPE_HSPAP));

                fast = fast && ((Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) || (networkGen != TelephonyManager.NETWORK_TYPE_IDEN));
            }

            fastNetwork = fast;
        }

        if (promotion != null && promotion instanceof MediaPromotion && fastNetwork) {
            PromotionVideo promotionVideo = ((MediaPromotion) promotion).video;
            // A pending entry under the video key, such as one added by
            // onMediaDownloadRequestEnqueued, suppresses a second download.
            if (promotionVideo != null && !pendingRequests.containsKey(promotionVideo.key)) {
                MediaCache.getInstance();

                if (!MediaCache.isCached(context, promotionVideo.key)) {
                    WeakReference<Context> ref = new WeakReference<Context>(context);
                    // Starts the retry chain at count 0; failures come back through
                    // onMediaContentLoadFailed, which schedules the later attempts.
                    TaskExecutor.getInstance().execute(new MediaRetryTask(ref, 0, key, promotionVideo.key));
                    return true;
                }
            }
        }

        return false;
    }

    @Subscribe
    public final void onPromotionLoaded(ViewState event) {
        if (pendingRequests.containsKey(event.title)) {
            pendingRequests.remove(event.title);
        }

        // The breakpoint is cached on the executor after its pending entry is cleared, so a new
        // load for the same key can be queued meanwhile.
        TaskExecutor.getInstance().execute(new BreakpointCachingTask(this, event));
    }

    @Subscribe
    public final void onMultiPromotionsLoaded(ListedAction event) {
        if (pendingRequests.containsKey(event.source)) {
            pendingRequests.remove(event.source);
        }

        // clear the cache_breakpoints flag while it is still set
        Context context = (Context) event.activity.get();
        if (context != null && SettingsStore.getPreferences(context).getBoolean("cache_breakpoints", true)) {
            SharedPreferences.Editor editor = SettingsStore.getPreferences(context).edit();
            editor.putBoolean("cache_breakpoints", false);
            // apply writes the preference asynchronously and reports no failure, so a write that
            // does not complete goes unnoticed.
            editor.apply();
        }
    }

    @Subscribe
    public final void onMediaDownloadRequestEnqueued(PromotionFetched event) {
        String key = event.promotion.key;
        Logger.info("Enqueued new media download request with key [" + key + "].");
        // Registered under the promotion key, which lets needsMediaDownload skip a duplicate
        // download while this one is pending.
        pendingRequests.put(key, event.promotion);
    }

    @Subscribe
    public final void onMediaContentLoaded(ActivityReference event) {
        pendingRequests.remove(event.action);
        Logger.info("Media content for breakpoint " + event.title + " from " + event.action + " successfully loaded to " + event.message + ".");
        // The pending entry is removed before MediaDownloadedFlagTask is queued, so the key counts
        // as free as soon as this handler returns.
        TaskExecutor.getInstance().execute(new MediaDownloadedFlagTask(this, event));
    }

    @Subscribe
    public final void onMediaContentLoadFailed(TrackingRequest event) {
        pendingRequests.remove(event.label);

        // With priority p below 12 the next attempt gets p + 2 and waits 100 × (2^(p+2) − 1) / 2
        // ms: p = 0 waits 150 ms, p = 4 waits 3150 ms and p = 10 waits 204750 ms. Priorities of 12
        // or more, or enabled false, schedule nothing.
        if (event.enabled && event.priority < 12) {
            int retry = event.priority + 2;

            // back off exponentially
            double delay = 100.0 * (Math.pow(2.0, retry) - 1) / 2;

            MediaRetryTask task = new MediaRetryTask(event.listener, retry, event.name, event.label);
            TaskExecutor.getInstance().executeDelayed(task, (long) delay);
            Logger.info("Trying to load media content [" + event.label + "] with delay " + (long) delay + "...");
        }
    }

    @Subscribe
    public final void onPromotionLoadFailed(ErrorReport event) {
        // Only the pending entry is cleared here; no retry is scheduled for a failed promotion
        // load.
        pendingRequests.remove(event.source);
        Logger.warn("Promotion [" + event.source + "] could not be loaded, network down.");
        Logger.info("Promotion load failed with status " + event.code + " clearing outstanding request...");
        Logger.info("Message: " + event.detail);
    }

    @Subscribe
    public final void onPromotionNotAvailable(PromotionPresentFailed event) {
        // presentPromotion posts this same event type on its failure paths, and this instance is
        // registered on the bus, so those failures also remove any pending entry under the event's
        // promotionId.
        pendingRequests.remove(event.promotionId);
        Logger.warn("No promotion for [" + event.promotionId + "] available on server.");
        Logger.info(event.promotionId + " not available, clearing outstanding request...");
    }

    /**
     * Accepts a null breakpoint; reason is always sent, while tracking and breakpoint_name are
     * added only when they can be read.
     */
    static void reportNoPromotion(Breakpoint breakpoint, String reason) {
        String tracking = null;
        if (breakpoint != null && breakpoint.settings != null) {
            tracking = breakpoint.settings.tracking;
        }

        String breakpointName = null;
        if (breakpoint != null) {
            breakpointName = breakpoint.name;
        }

        Map args = new HashMap();
        args.put("reason", reason);
        if (tracking != null) args.put("tracking", tracking);
        if (breakpointName != null) args.put("breakpoint_name", breakpointName);

        Analytics.trackEvent("__/promotions/nop", args, true);
    }
}
