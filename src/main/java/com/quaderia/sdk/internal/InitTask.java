/*
 * Initializes the sdk in three stages: it reads the app's version code, checks that the host app
 * is integrated correctly, then sets up device identity, preferences, analytics, image loading and
 * the native library. At the end it reports on the EventBus whether a session is available. A
 * failed check stops the run early: it posts SessionUnavailable and clears XplodeSdk.instance, so
 * none of the utilities are initialized.
 */
package com.quaderia.sdk.internal;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quaderia.sdk.SDKNotInitializedException;
import sdk.logging.Logger;
import com.quaderia.sdk.internal.analytics.Analytics2;
import com.quaderia.sdk.internal.events.SessionEvents;
import com.quaderia.sdk.internal.utils.DeviceIdentity;
import com.quaderia.sdk.internal.utils.ImageLoader;
import com.quaderia.sdk.internal.utils.NativeUtils;
import com.quaderia.sdk.internal.utils.PlayServicesChecker;
import com.quaderia.sdk.internal.utils.SdkPrefs;

/**
 * Internal task to initialize the sdk.
 */
final class InitTask implements Runnable {

    final XplodeSdk sdk;

    final Context context;

    final String appKey;

    final String secret;

    final String platform;

    InitTask(XplodeSdk sdk, Context context, String appKey, String secret, String platform) {
        this.sdk = sdk;
        this.context = context;
        this.appKey = appKey;
        this.secret = secret;
        this.platform = platform;
    }

    @Override
    public final void run() {
        // Stays -1 when the package lookup fails, and that value is still passed to
        // DeviceIdentity.
        int appVersion = -1;

        // Get Application version
        try {
            // Reads the version code through the application context stored on XplodeSdk, not
            // through the task's own context.
            appVersion = XplodeSdk.appContext.getPackageManager().getPackageInfo(XplodeSdk.appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Check that app got everything needed integrated
        boolean exceptionThrown = false;
        // Configuration problems are logged and turned into a SessionUnavailable event instead of
        // being thrown to the caller.
        try {
            // The checks run in a fixed order and the first failing one throws, so each run logs
            // at most one configuration error.
            checkConfiguration(this.context);
        } catch (SDKNotInitializedException e) {
            Logger.error("============ XPLODE CONFIGURATION ERROR  ============");
            Logger.error(e.getMessage());
            Logger.error("=====================================================");
            exceptionThrown = true;
        } finally {
            if (exceptionThrown) {
                EventBus.getInstance().post(new SessionEvents.SessionUnavailable());
                // The return sits in the finally block but only runs when the catch block set the
                // flag, so a failed setup leaves no singleton behind.
                XplodeSdk.instance = null;
                return;
            }
        }

        // Initialize internal utility classes
        DeviceIdentity.initialize(XplodeSdk.appContext,
                this.appKey,
                this.secret,
                appVersion,
                this.platform);
        SdkPrefs.initialize(XplodeSdk.appContext);
        // Analytics2 receives the application context of the passed context; its initialize only
        // builds an instance when none exists, so later runs keep the first one.
        Analytics2.initialize(this.context.getApplicationContext());
        ImageLoader.initialize(this.sdk.getContext());
        NativeUtils.getLibraryFile(this.context);

        // SessionAvailable is posted only when the session manager can establish a session; without
        // one, listeners get SessionUnavailable even though the utilities were set up.
        SdkConfig config = XplodeSdk.sessionManager.getSession();
        if (config == null) {
            EventBus.getInstance().post(new SessionEvents.SessionUnavailable());
        } else {
            EventBus.getInstance().post(new SessionEvents.SessionAvailable(config));
        }
    }

    /**
     * Checks that Play Services is available, that INTERNET and ACCESS_NETWORK_STATE are granted
     * to the caller or this process, and that PromotionActivity is declared in the manifest; each
     * failure throws SDKNotInitializedException with a message saying what to add.
     */
    private static void
    checkConfiguration(final Context context) throws SDKNotInitializedException {
        // Make sure Google Play Services 4.0.30 or newer is added to the project
        if (!PlayServicesChecker.isAvailable()) {
            throw new SDKNotInitializedException("Application does not have Google Play Services 4.0.30" +
                    " or newer integrated. You MUST integrate Google Play Services 4.0.30 or newer" +
                    " for Xplode SDK to work correctly!");
        }

        // Make sure internet permission is added to the App
        if (context.checkCallingOrSelfPermission(permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new SDKNotInitializedException("Application does not have "
                    + permission.INTERNET + " permission. You must add <uses-permission android:name=\""
                    + permission.INTERNET + "\" /> to your AndroidManifest.xml!");
        }

        // Make sure access network state permission is added to the App
        if (context.checkCallingOrSelfPermission(permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new SDKNotInitializedException("Application does not have "
                    + permission.ACCESS_NETWORK_STATE + " permission. You must add <uses-permission android:name=\""
                    + permission.ACCESS_NETWORK_STATE + "\" /> to your AndroidManifest.xml!");
        }

        // Make sure the promotion activity is added to the App
        try {
            // GET_ACTIVITIES fills info.activities from the manifest, and each entry's name is
            // compared exactly against the fully qualified class name.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            boolean activityDeclared = false;
            for (ActivityInfo activityInfo : info.activities) {
                if (activityInfo.name.equals("com.quaderia.sdk.promotion.PromotionActivity")) {
                    activityDeclared = true;
                    break;
                }
            }

            // Reached only when the package lookup succeeds; a NameNotFoundException skips this
            // check entirely and the configuration passes.
            if (!activityDeclared) {
                throw new SDKNotInitializedException("Application does not have Xplode promotion activity defined! "
                        + "You must add <activity "
                        + "android:name=\"com.quaderia.sdk.promotion.PromotionActivity\" "
                        + "android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"/> to your AndroidManifest.xml!");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
