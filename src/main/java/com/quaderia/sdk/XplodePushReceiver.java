/*
 * Handles two GCM broadcast actions; other actions are ignored. A message is copied into an intent
 * for XplodePushService and started under a partial wake lock. The lock is kept in a static id map
 * until the service calls completeWakefulIntent or the lock's one-minute timeout ends. A
 * registration with a token queues a push registration request; without a token the error extra is
 * logged.
 */
package com.quaderia.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.quaderia.sdk.internal.network.NetworkQueue;
import com.quaderia.sdk.internal.network.request.PushRegistrationRequest;
import com.quaderia.sdk.internal.utils.SdkPrefs;

import sdk.logging.Logger;

/**
 * Receives GCM intents: a message is handed to XplodePushService under a wake lock that the
 * service releases with completeWakefulIntent; a registration sends the token to the server.
 */
public class XplodePushReceiver extends BroadcastReceiver {

    static final String EXTRA_WAKE_LOCK_ID = "com.quaderia.sdk.wakelockid";
    /**
     * Held wake locks by id; every read and write of this map and of nextId happens inside
     * synchronized(wakeLocks).
     */
    static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    /**
     * Ids start at 1 because completeWakefulIntent reads a missing extra as 0 and treats 0 as no
     * lock.
     */
    static int nextId = 1;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            // The copy keeps the message extras and only changes the target component to the push
            // service.
            final Intent service = new Intent(intent).setComponent(new ComponentName(context, XplodePushService.class));
            startWakefulService(context, service);
            // A result code has meaning only for an ordered broadcast, so it is set only then.
            if (isOrderedBroadcast()) {
                setResultCode(Activity.RESULT_OK);
            }
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            final String token = intent.getStringExtra("registration_id");
            if (token != null) {
                // The SDK preferences are initialized from this context before the request is
                // queued.
                SdkPrefs.initialize(context);
                NetworkQueue.getInstance().enqueue(new PushRegistrationRequest(token));
            } else {
                Logger.info("GCM registration failed: " + intent.getStringExtra("error"));
            }
        }
    }

    static void startWakefulService(final Context context, final Intent service) {
        synchronized (wakeLocks) {
            // Successive messages get ids 1, 2, 3 and so on; the id travels in the service intent
            // as an extra.
            final int id = nextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xplode:push");
            // Not reference counted, so one release frees the lock however many times it was
            // acquired.
            wakeLock.setReferenceCounted(false);
            // The 60000 ms timeout releases the lock after a minute even if the service never
            // completes.
            wakeLock.acquire(60000);
            wakeLocks.put(id, wakeLock);
            // startService returns null when no service matches, so the lock is released and
            // dropped at once.
            if (context.startService(service) == null) {
                wakeLock.release();
                wakeLocks.remove(id);
            }
        }
    }

    /**
     * Releases the wake lock taken for the given service intent.
     *
     * @return whether a held wake lock was found for it
     */
    public static boolean completeWakefulIntent(final Intent intent) {
        final int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            final PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            // Null when the id was never stored or was already completed, so a second call for the
            // same intent returns false.
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}
