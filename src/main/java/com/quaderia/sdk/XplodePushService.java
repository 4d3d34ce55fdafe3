/*
 * Handles two intent actions on the IntentService worker: incoming GCM messages and this service's
 * own "Xplode.Open" action. A GCM message typed for this SDK becomes a notification, built from
 * bundle extras: text, a big picture or big text style, a badge count and a large icon. Tapping it
 * sends the intent back here with "Xplode.Open" plus the custom URI and tracking extras. The open
 * path starts the URI's handler or the app's launch activity, then logs a "__/push/click"
 * analytics event. Every path ends by completing the wakeful intent.
 */
package com.quaderia.sdk;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.quaderia.sdk.dependencies.a.b.a.i;
import com.quaderia.sdk.dependencies.a.b.l;
import com.quaderia.sdk.dependencies.v4.app.NotificationCompat;
import com.quaderia.sdk.internal.SettingsStore;
import com.quaderia.sdk.internal.analytics.Analytics;
import com.quaderia.sdk.internal.analytics.Analytics2;
import com.quaderia.sdk.internal.utils.ImageLoader;
import com.quaderia.sdk.internal.utils.advertising.PushSourceResolver;

import java.util.HashMap;

import sdk.logging.Logger;

/**
 * Push message integration. Shows received push messages as notifications; opening such a notification
 * opens its custom URI or the app's launch activity and logs the click.
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class XplodePushService extends IntentService {

    public XplodePushService() {
        // IntentService uses this name for its worker thread.
        super("X");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The finally block runs completeWakefulIntent even if building the notification or
        // starting an activity throws, so XplodePushReceiver is told the work is done on every
        // path.
        try {
            // An intent with any action other than this one or "Xplode.Open" does nothing but the
            // finally step.
            if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                final Bundle bundle = intent.getExtras();
                if (!bundle.isEmpty()) {
                    // Only GCM data messages whose type is exactly "quaderia" are shown; others
                    // are silently dropped.
                    if ("gcm".equals(PushSourceResolver.getMessageType(this, intent)) && "quaderia".equals(bundle.getString("type"))) {
                        final String title = bundle.getString("title");
                        final String tickerTitle = bundle.getString("tickerTitle");
                        final String description = bundle.getString("description");
                        final String bigDescription = bundle.getString("bigDescription");
                        final String bigImage = bundle.getString("bigImageUrl");
                        final String largeIconUrl = bundle.getString("imageUrl");
                        // count stays -1 unless the extra parses as an integer, and only positive
                        // values are applied later: "5" gives a count of 5, while "0" or "abc"
                        // leave it unset.
                        int count = -1;
                        if (bundle.containsKey("count")) {
                            try {
                                count = Integer.parseInt(bundle.getString("count"));
                            } catch (NumberFormatException nfe) {
                                // count stays -1
                            }
                        }
                        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                        // DEFAULT_ALL asks for the platform's default sound, vibration and lights.
                        // Flags are OR-ed so that FLAG_SHOW_LIGHTS and the later FLAG_AUTO_CANCEL
                        // add up rather than overwrite each other.
                        notificationBuilder.r.defaults = Notification.DEFAULT_ALL;
                        notificationBuilder.r.flags |= Notification.FLAG_SHOW_LIGHTS;
                        // Title and ticker are set only when non-empty, whereas the description
                        // below is assigned even when it is null.
                        if (!TextUtils.isEmpty(title)) {
                            notificationBuilder.b = title;
                        }
                        if (!TextUtils.isEmpty(tickerTitle)) {
                            notificationBuilder.r.tickerText = tickerTitle;
                        }
                        notificationBuilder.c = description;
                        notificationBuilder.r.flags |= Notification.FLAG_AUTO_CANCEL;
                        // The image loader is initialized only when at least one image URL is
                        // present, and before either load below.
                        if (!TextUtils.isEmpty(bigImage)|| !TextUtils.isEmpty(largeIconUrl)) {
                            ImageLoader.initialize(getApplicationContext());
                        }
                        if (!TextUtils.isEmpty(bigImage)) {
                            final l bigImageSource = new l.a_2(bigImage).a();
                            final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                            // The expanded summary prefers bigDescription and falls back to the
                            // short description.
                            if (!TextUtils.isEmpty(bigDescription)) {
                                bigPictureStyle.a(bigDescription);
                            } else {
                                bigPictureStyle.a(description);
                            }
                            final i bigImageRequest = new i(bigImageSource, com.quaderia.sdk.dependencies.a.b.a.l.b);
                            final Bitmap bigImageBitmap = ImageLoader.getInstance().loadBitmap(bigImageRequest);
                            // If the big image cannot be loaded, the style is not attached and the
                            // notification shows without a picture; BigTextStyle is not used as a
                            // fallback here.
                            if (bigImageBitmap != null) {
                                bigPictureStyle.a = bigImageBitmap;
                                notificationBuilder.a(bigPictureStyle);
                            }
                        } else if (!TextUtils.isEmpty(bigDescription)) {
                            // Reached only when there is no big image URL; the style is built
                            // around the builder and given the long text and the title.
                            final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
                            bigTextStyle.a = bigDescription;
                            bigTextStyle.e = title;
                        }
                        if (count > 0) {
                            notificationBuilder.i = count;
                        }

                        // The small icon resource id is read from stored preferences and is 0 when
                        // none was saved.
                        final int iconId = SettingsStore.getPreferences(this).getInt("GCM.icon", 0);
                        notificationBuilder.r.icon = iconId;
                        if (!TextUtils.isEmpty(largeIconUrl)) {
                            final l largeIconSource = new l.a_2(largeIconUrl).a();
                            // Sizes the large icon at 64 dp in pixels: a density of 2.0 gives 128
                            // px and 1.5 gives 96 px.
                            final int px = (int) (64 * getResources().getDisplayMetrics().density);
                            final i largeIconRequest = new i(largeIconSource, px, px, com.quaderia.sdk.dependencies.a.b.a.l.b);
                            final Bitmap largeIconBitmap = ImageLoader.getInstance().loadBitmap(largeIconRequest);
                            if (largeIconBitmap != null) {
                                notificationBuilder.g = largeIconBitmap;
                            }
                        }
                        // The tap target is this service, so opening is handled by the
                        // "Xplode.Open" branch below rather than by an activity directly.
                        final Intent openIntent = new Intent(this, XplodePushService.class);
                        openIntent.setAction("Xplode.Open");
                        final String customUri = bundle.getString("customScheme");
                        if (!TextUtils.isEmpty(customUri)) {
                            openIntent.putExtra("Xplode.Open.Uri", customUri);
                        }
                        final String promotionTracking = bundle.getString("promotionTracking");
                        if (!TextUtils.isEmpty(promotionTracking)) {
                            openIntent.putExtra("Xplode.Open.T", promotionTracking);
                        }
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all
                        // notifications and replaces its extras with those of the newest message.
                        notificationBuilder.d = PendingIntent.getService(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The notification id is always 0, so each new push replaces the one
                        // already shown.
                        notificationManager.notify(0, NotificationCompat.a().a(notificationBuilder));
                    }
                }
            } else if ("Xplode.Open".equals(intent.getAction())) {
                final Bundle bundle = intent.getExtras();
                // A custom URI takes priority; without one, the app's launch intent is used.
                if (bundle != null && bundle.getString("Xplode.Open.Uri") != null) {
                    final Uri uri = Uri.parse(bundle.getString("Xplode.Open.Uri"));
                    final Intent openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.setData(uri);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // Service context rather than an Activity.
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(openIntent);
                    }catch (ActivityNotFoundException ignored){
                        Logger.info("User does not have selected activity installed, skipping....");
                    }
                } else {
                    Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // activity; that case is logged instead of started.
                    if (openIntent == null) {
                        Logger.info("Cannot open activity from push, missing MAIN Activity!");
                    } else {
                        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(openIntent);
                        }catch (ActivityNotFoundException ignored){
                            Logger.info("Cannot open activity from push, missing MAIN Activity!");
                        }
                    }
                }
                // Analytics is initialized here when needed because a tap can reach this service
                // before the SDK has been set up in this process.
                if (!Analytics2.isInitialized()) {
                    Analytics2.initialize(getApplicationContext());
                }
                String fromPromotion = null;
                if (bundle != null) {
                    fromPromotion = bundle.getString("Xplode.Open.T");
                }

                // The click is logged either way; the promotionTracking property is added only
                // when the tracking extra is non-empty.
                if (TextUtils.isEmpty(fromPromotion)) {
                    Analytics.trackEvent("__/push/click", null, true);
                } else {
                    final HashMap<String, String> props = new HashMap<String, String>();
                    props.put("promotionTracking", fromPromotion);
                    Analytics.trackEvent("__/push/click", props, true);
                }
            }
        } finally {
            XplodePushReceiver.completeWakefulIntent(intent);
        }
    }
}
