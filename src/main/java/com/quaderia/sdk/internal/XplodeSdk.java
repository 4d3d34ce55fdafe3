/*
 * Static entry point of the SDK. The static initializer creates the shared managers before any
 * call, including the ListenerBroadcaster that forwards events to app listeners. initialize
 * validates and stores the app credentials and builds the single instance, whose constructor
 * installs the crash handler, subscribes to the EventBus and runs an InitTask. The session events
 * that follow decide, once, whether SdkInitialized or SdkInitializationFailed is posted, and a
 * SessionAvailable event also drives the promotion cache: flushing it when the server asked,
 * reloading everything, or reloading only expired breakpoints. Most other methods check their
 * arguments and delegate to the shared managers.
 */
package com.quaderia.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.quaderia.sdk.PromotionPresentFailedReason;
import com.quaderia.sdk.SDKNotInitializedException;
import com.quaderia.sdk.XplodeListener;
import com.quaderia.sdk.internal.analytics.Analytics;
import com.quaderia.sdk.internal.analytics.Analytics2;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.events.SessionEvents;
import com.quaderia.sdk.internal.promo.PromotionManager;
import com.quaderia.sdk.internal.promo.BreakpointStorage;
import com.quaderia.sdk.internal.promo.ShowPromotionTask;
import com.quaderia.sdk.internal.promo.model.properties.BreakpointSettings;
import com.quaderia.sdk.internal.ui.dock.ActivityRegistry;
import com.quaderia.sdk.internal.ui.dock.PromotionState;
import com.quaderia.sdk.internal.utils.AndroidLogPrinter;
import com.quaderia.sdk.internal.utils.CrashHandler;
import com.quaderia.sdk.internal.utils.HelperCache;
import com.quaderia.sdk.internal.utils.StringUtils;
import com.quaderia.sdk.internal.utils.tasks.FlushCacheTask;
import com.quaderia.sdk.internal.utils.tasks.PostTask;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;
import com.squareup.otto.Subscribe;

import sdk.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class XplodeSdk {
    /**
     * Volatile holder of the current SDK object; initialize sets it under lock and replaces it
     * when called again before the previous instance finished initializing.
     */
    static volatile XplodeSdk instance = null;
    /**
     * Application context saved by the constructor; getContext and everything that depends on it
     * see null until an instance has been built.
     */
    static Context appContext;
    public int promotionOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    static final Object lock = new Object();
    /**
     * Defaults to true; when false, sessionAvailable skips breakpoint caching, though a requested
     * cache flush still runs.
     */
    static boolean cachingEnabled;
    static SessionManager sessionManager;
    static ListenerBroadcaster listenerBroadcaster;
    static PromotionManager promotionManager;
    static ActivityRegistry activityRegistry;
    static Analytics2 analytics;
    static CrashHandler crashHandler;
    static HelperCache helperCache;
    /**
     * Set by the first SessionAvailable or SessionUnavailable event, whichever comes first, so it
     * means the start attempt finished, not that it succeeded.
     */
    AtomicBoolean initialized;
    AtomicBoolean sessionFlag;
    public boolean promotionShowing;

    public static void initialize(Context context, String appHandle, String secret) {
        initialize(context, appHandle, secret, "native");
    }

    public static XplodeSdk initialize(Context context, String appHandle, String secret, String framework) {
        // Any other value, including null or a different case such as "Unity", becomes "native".
        if(!"unity".equals(framework) && !"corona".equals(framework) && !"air".equals(framework)) {
            framework = "native";
        }
        XplodeSdk created;
        synchronized(lock) {
            if(appHandle == null || appHandle.length() == 0 || secret == null || secret.length() == 0) {
                throw new SDKNotInitializedException("AppHandle and Secret must not be EMPTY!");
            }
            // A repeat call on a finished instance creates nothing: it re-posts SdkInitialized
            // with the current session, which may be built now and may be null, and returns null.
            if(instance != null && instance.initialized.get()) {
                EventBus.getInstance().post(new SessionEvents.SdkInitialized(sessionManager.getSession()));
                created = null;
            } else {
                // Credentials are stored so that initializeFromStorage can rebuild the SDK later.
                SettingsStore.getPreferences(context).edit().putString("handle", appHandle).putString("secret", secret).putString("framework", framework).apply();
                // An instance that is replaced before its first session stops handling events.
                if(instance != null) {
                    EventBus.getInstance().unregister(instance);
                }
                created = new XplodeSdk(context, appHandle, secret, framework);
                instance = created;
            }
        }
        return created;
    }

    /**
     * Rebuilds the SDK from the stored credentials when no instance exists, and otherwise returns
     * the existing one. With nothing stored, the empty defaults make initialize throw
     * SDKNotInitializedException, and an empty stored framework becomes "native".
     */
    public static XplodeSdk initializeFromStorage(Context context) {
        synchronized(lock) {
            if(instance == null) {
                final SharedPreferences prefs = SettingsStore.getPreferences(context);
                return initialize(context, prefs.getString("handle", ""), prefs.getString("secret", ""), prefs.getString("framework", ""));
            }
        }
        return instance;
    }

    /**
     * Throws only when no instance was ever created; an instance whose session has not started yet
     * is still returned, so use isInitialized to tell the two apart.
     */
    public static XplodeSdk getInstance() {
        synchronized(lock) {
            if(instance == null) {
                throw new SDKNotInitializedException("SDK has not been initialized! Call initialize() before use.");
            }
        }
        return instance;
    }

    public static boolean isInitialized() {
        synchronized(lock) {
            return instance != null && instance.initialized.get();
        }
    }

    public static void postTask(String task) {
        TaskExecutor.getInstance().execute(new PostTask(appContext, task));
    }

    /**
     * A null or empty breakpoint becomes "_default" before validation. An invalid name is not
     * shown: it posts PromotionPresentFailed with INVALID_CHARACTERS, which ListenerBroadcaster
     * delivers to each listener's onPromotionPresentFailed. A valid name is shown by a
     * ShowPromotionTask on TaskExecutor.
     */
    public static void showPromotion(Activity activity, String breakpoint) {
        if(TextUtils.isEmpty(breakpoint)) {
            breakpoint = "_default";
        }

        if(activity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }

        if(!PromotionManager.isValidName(breakpoint)) {
            Logger.warn("Tried to show promotion for invalid breakpoint name: " + breakpoint);
            EventBus.getInstance().post(new PromotionEvents.PromotionPresentFailed(breakpoint, PromotionPresentFailedReason.INVALID_CHARACTERS));
        } else {
            TaskExecutor.getInstance().execute(new ShowPromotionTask(promotionManager, activity, breakpoint));
        }
    }

    /**
     * Reports whether a file named after the promotion exists in the breakpoint storage directory;
     * a null name gives false.
     */
    public static boolean hasCachedPromotion(String promotionName) {
        if(promotionName == null) {
            return false;
        }
        BreakpointStorage.ensureInitialized();
        return (new File(BreakpointStorage.directory(getContext()), promotionName)).exists();
    }

    public static boolean isActivityPromotionVisible(Activity activity) {
        if(activity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }
        PromotionState state = activityRegistry.getState(activity);
        return state != null && state.visible;
    }

    public static boolean isActivityTracked(Activity activity) {
        if(activity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        }
        // Looks up the registry's state map by the activity's key; any stored state, visible or
        // not, counts as tracked.
        return activityRegistry.states.get(ActivityRegistry.activityKey(activity)) != null;
    }

    public static void clearPromotions() {
        promotionManager.cancelPendingRequests();
    }

    public static Context getContext() {
        return appContext;
    }

    public static PromotionManager getPromotionManager() {
        return promotionManager;
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static ListenerBroadcaster getListenerBroadcaster() {
        return listenerBroadcaster;
    }

    public static ActivityRegistry getActivityRegistry() {
        return activityRegistry;
    }

    public static Analytics2 getAnalytics() {
        return analytics;
    }

    @Subscribe
    public final void sessionAvailable(SessionEvents.SessionAvailable event) {
        if(!sessionFlag.get()) {
            sessionFlag.set(true);
        }
        // initialized is shared with sessionUnavailable, so only the first session event decides
        // between SdkInitialized and SdkInitializationFailed; later events post neither.
        if(!initialized.getAndSet(true)) {
            EventBus.getInstance().post(new SessionEvents.SdkInitialized(event.session));
        }
        // cache_flush is saved by SessionManager from the app start response; cache_breakpoints
        // defaults to true when absent.
        boolean cacheFlush = SettingsStore.getPreferences(appContext).getBoolean("cache_flush", false);
        boolean cacheBreakpoints = SettingsStore.getPreferences(appContext).getBoolean("cache_breakpoints", true);
        // A requested flush is consumed once: the flag is cleared, a full breakpoint reload is
        // forced now and stored for later sessions, and FlushCacheTask is run on TaskExecutor.
        if(cacheFlush) {
            SettingsStore.getPreferences(appContext).edit().putBoolean("cache_flush", false).apply();
            SettingsStore.getPreferences(appContext).edit().putBoolean("cache_breakpoints", true).apply();
            TaskExecutor.getInstance().execute(new FlushCacheTask(appContext));
            cacheBreakpoints = true;
        }
        if(cachingEnabled) {
            Context context = appContext;
            if(cacheBreakpoints) {
                promotionManager.loadMultiPromotions(context, null);
            } else {
                BreakpointStorage.ensureInitialized();
                // Entries with no settings or a past cacheExpiration are deleted from the cache
                // and requested again with load reason 1 each.
                String names[] = BreakpointStorage.directory(context).list();
                ArrayList expired = new ArrayList();
                int count = names.length;
                int index = 0;
                do {
                    if(index >= count) {
                        break;
                    }
                    String name = names[index];
                    BreakpointSettings breakpointsettings = BreakpointStorage.loadSettings(context, name);
                    if(breakpointsettings == null || System.currentTimeMillis() > breakpointsettings.cacheExpiration) {
                        (new File(BreakpointStorage.directory(context), name)).delete();
                        expired.add(name);
                    }
                    index++;
                } while(true);
                // A load request is sent only when at least one entry expired; a cache with
                // nothing expired causes no load.
                if(expired.size() > 0) {
                    HashMap requests = new HashMap();
                    String name;
                    for(Iterator iterator = expired.iterator(); iterator.hasNext(); requests.put(name, Integer.valueOf(1))) {
                        name = (String)iterator.next();
                    }

                    promotionManager.loadMultiPromotions(context, requests);
                }
            }
        }
    }

    @Subscribe
    public final void sessionUnavailable(SessionEvents.SessionUnavailable event) {
        if(!initialized.getAndSet(true)) {
            EventBus.getInstance().post(new SessionEvents.SdkInitializationFailed());
        }
    }

    /**
     * A SessionEnded event sets promotionShowing and a PromotionRequested event clears it;
     * ListenerBroadcaster also forwards PromotionRequested to listeners through
     * PromotionClosedTask.
     */
    @Subscribe
    public final void promotionOpen(PromotionEvents.SessionEnded event) {
        promotionShowing = true;
    }

    @Subscribe
    public final void promotionClose(PromotionEvents.PromotionRequested event) {
        promotionShowing = false;
    }

    /**
     * There is no duplicate check: adding the same listener twice makes it receive every event
     * twice.
     */
    public static void addListener(XplodeListener listener) {
        synchronized(listenerBroadcaster.listeners) {
            listenerBroadcaster.listeners.add(listener);
        }
    }

    /**
     * Removes every entry that is the same object as listener (== rather than equals), so all
     * duplicates go in one call; an unknown listener changes nothing.
     */
    public static void removeListener(XplodeListener listener) {
        synchronized(listenerBroadcaster.listeners) {
            Iterator iterator = listenerBroadcaster.listeners.iterator();
            do {
                if(!iterator.hasNext()) {
                    break;
                }
                if(iterator.next() == listener) {
                    iterator.remove();
                }
            } while(true);
        }
    }

    public static HelperCache getHelperCache() {
        return helperCache;
    }

    public static void trackActivityStart(Activity activity) {
        if(activity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        } else {
            Analytics.activityStarted(activity);
            return;
        }
    }

    public static void trackActivityStop(Activity activity) {
        if(activity == null) {
            throw new IllegalArgumentException("Activity argument must not be null!");
        } else {
            Analytics.activityStopped(activity);
            return;
        }
    }

    public static void trackEvent(String eventName, Map info) {
        Analytics.trackEvent(eventName, info, false);
    }

    /**
     * Expects purchase JSON with string fields orderId, productId and purchaseTime, the last
     * holding a number as text. Example: {"orderId":"o1","productId":"p1","purchaseTime":"1500"}
     * is tracked as transactionID o1, productID p1 and a date formatted from 1500. A missing field
     * is logged and the purchase dropped, and nothing is tracked before Analytics2 is initialized.
     */
    public static void trackPurchase(String purchaseJson) {
        if(!Analytics2.isInitialized()) {
            Logger.info("Tried to access uninitialized analytics.");
            return;
        }

        try {
            JSONObject jsonobject = new JSONObject(purchaseJson);
            long purchaseTime = Long.parseLong(jsonobject.getString("purchaseTime"));
            HashMap hashmap = new HashMap();
            hashmap.put("transactionID", jsonobject.getString("orderId"));
            hashmap.put("date", StringUtils.formatDate(purchaseTime));
            hashmap.put("productID", jsonobject.getString("productId"));
            Analytics2.getInstance().trackEvent("__/store/purchase/finished", hashmap, true);
        } catch(JSONException e) {
            Logger.info(e, "Error parsing in-app purchase JSON.");
        }
    }

    public static void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
    }

    private XplodeSdk(Context context, String appHandle, String secret, String framework) {
        // Only the application context is kept, so the static field does not hold on to a passed
        // Activity.
        appContext = context.getApplicationContext();
        initialized = new AtomicBoolean(false);
        sessionFlag = new AtomicBoolean(false);
        promotionShowing = false;
        // The previous default handler is saved before the SDK's handler is installed, so crashes
        // can be passed on to it. A repeated initialize finds the SDK's own handler and keeps the
        // one saved before.
        if(Thread.getDefaultUncaughtExceptionHandler() != crashHandler.uncaughtHandler) {
            crashHandler.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(crashHandler.uncaughtHandler);
        // Subscribing before the InitTask is queued means this instance is already listening when
        // that task's work begins.
        EventBus.getInstance().register(this);
        TaskExecutor.getInstance().execute(new InitTask(this, context, appHandle, secret, framework));
    }

    static  {
        // Runs at class load, before any initialize: the managers are shared by every instance,
        // and creating ListenerBroadcaster here registers it on the EventBus, so listeners can be
        // added before initialize.
        cachingEnabled = true;
        instance = null;
        sessionManager = new SessionManager();
        listenerBroadcaster = new ListenerBroadcaster();
        promotionManager = new PromotionManager();
        activityRegistry = new ActivityRegistry();
        analytics = new Analytics2();
        crashHandler = new CrashHandler();
        helperCache = new HelperCache();
        Logger.setPrinter(new AndroidLogPrinter());
        com.quaderia.sdk.dependencies.a.c.d.a();
    }
}
