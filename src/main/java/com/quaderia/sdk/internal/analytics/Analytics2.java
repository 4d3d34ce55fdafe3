/*
 * Tracks analytics events through a singleton built once by initialize under a shared lock.
 * trackEvent checks and prefixes names and stores events in an EventStore; events the store
 * rejects wait in an in-memory list that is replayed after the next successful store.
 * scheduleUpload queues AnalyticsUploadTask runs on the TaskExecutor after uploadDelayMs and keeps
 * their futures so that unscheduleUpload can cancel them all.
 */
package com.quaderia.sdk.internal.analytics;

import android.content.Context;
import android.text.TextUtils;

import sdk.logging.Logger;
import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.analytics.batch.BatchStoreTask;
import com.quaderia.sdk.internal.analytics.batch.BatchUploadTracker;
import com.quaderia.sdk.internal.analytics.event.EventStore;
import com.quaderia.sdk.internal.analytics.event.EventStoreTask;
import com.quaderia.sdk.internal.analytics.event.TrackedEvent;
import com.quaderia.sdk.internal.utils.DeviceIdentity;
import com.quaderia.sdk.internal.utils.StorageUtils;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;
import com.squareup.tape.SerializedConverter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ScheduledFuture;

public final class Analytics2 {

    /**
     * Guards creating and checking instance; getInstance reads it without taking this lock.
     */
    static final Object lock = new Object();

    static Analytics2 instance;

    protected BatchUploadTracker uploadTracker;

    protected EventStore eventStore;

    /**
     * Futures of the upload tasks queued by scheduleUpload; only unscheduleUpload cancels and
     * clears them.
     */
    private ArrayList scheduledUploads;

    /**
     * Delay in milliseconds before each scheduled upload task runs.
     */
    static int uploadDelayMs = 10000;

    /**
     * Events the store refused, kept in arrival order until a later add succeeds.
     */
    private LinkedList pendingEvents;

    /**
     * Leaves every field null; only the private constructor sets up the stores.
     */
    public Analytics2() {
    }

    /**
     * The event store and the upload tracker share one cache subdirectory and each uses a
     * SerializedConverter; each is registered on the EventBus, and a task built from its directory
     * and converter is submitted to the TaskExecutor.
     */
    private Analytics2(Context context) {
        this.eventStore = new EventStore(StorageUtils.getCacheSubdir(context),
                new SerializedConverter());
        EventStore store = this.eventStore;
        EventBus.getInstance().register(store);
        TaskExecutor.getInstance().submit(new EventStoreTask(store.directory, store.converter));

        this.uploadTracker = new BatchUploadTracker(StorageUtils.getCacheSubdir(context),
                new SerializedConverter());
        BatchUploadTracker tracker = this.uploadTracker;
        EventBus.getInstance().register(tracker);
        TaskExecutor.getInstance().submit(new BatchStoreTask(tracker.directory, tracker.converter));

        this.scheduledUploads = new ArrayList();
        this.pendingEvents = new LinkedList();
    }

    public static void initialize(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new Analytics2(context);
            }
        }
    }

    public static boolean isInitialized() {
        synchronized (lock) {
            return instance != null;
        }
    }

    public static Analytics2 getInstance() {
        return instance;
    }

    /**
     * A system name without the "__/" prefix gets it, so "session/start" becomes
     * "__/session/start". A custom name must match the plain pattern and is then prefixed with
     * "__/custom" with no slash, so "click" is stored as "__/customclick". A name that fails its
     * pattern is only logged.
     */
    public final void trackEvent(String eventName, Map eventData, boolean isSystemEvent) {
        if (isSystemEvent && !eventName.matches("^__\\/[a-zA-Z0-9]+[\\/_\\-a-zA-Z0-9\\:]*$")) {
            eventName = "__/" + eventName;
        }

        if ((isSystemEvent && eventName.matches("^__\\/[a-zA-Z0-9]+[\\/_\\-a-zA-Z0-9\\:]*$")) || eventName.matches("^[a-zA-Z0-9]+[\\/_\\-a-zA-Z0-9\\:]*$")) {
            if (!isSystemEvent) {
                eventName = "__/custom" + eventName;
            }

            long millis = System.currentTimeMillis();
            TrackedEvent event = new TrackedEvent(millis, eventName, eventData);

            // A failed add is treated as no session being available; a successful add also replays
            // the queued events.
            if (!this.eventStore.add(event)) {
                Logger.info("Event add on queue. Session not available");
                this.pendingEvents.add(event);
            } else {
                this.flushPendingEvents();
            }
        } else {
            Logger.warn("Invalid event name: " + eventName + ". " + "Please check that event name complies with this regular expression " + (isSystemEvent ? "^__\\/[a-zA-Z0-9]+[\\/_\\-a-zA-Z0-9\\:]*$" : "^[a-zA-Z0-9]+[\\/_\\-a-zA-Z0-9\\:]*$"));
        }
    }

    /**
     * Replays queued events oldest first; each one is removed after its add whatever that add
     * returns, so the loop ends once the list is empty.
     */
    private void flushPendingEvents() {
        while (true) {
            TrackedEvent event = (TrackedEvent) this.pendingEvents.peek();
            if (event == null) {
                return;
            }

            Logger.info("Uploading pending request...");
            this.eventStore.add(event);

            try {
                this.pendingEvents.remove();
            } catch (NoSuchElementException ignored) {
            }
        }
    }

    public final void scheduleUpload() {
        // Without an api key from DeviceIdentity nothing is scheduled and only a message is
        // logged.
        String apiKey = DeviceIdentity.getInstance().getApiKey();
        if (TextUtils.isEmpty(apiKey)) {
            Logger.info("Unable to schedule service. Idid required");
        } else {
            Logger.info("Upload service scheduled");
            String deviceId = DeviceIdentity.getInstance().deviceId;
            String version = String.valueOf(Xplode.SDK_VERSION);
            String platform = "android";
            AnalyticsUploadTask task = new AnalyticsUploadTask(this.eventStore, this.uploadTracker, apiKey, deviceId, version, platform);
            ScheduledFuture future = TaskExecutor.getInstance().schedule(task, uploadDelayMs);
            this.scheduledUploads.add(future);
        }
    }

    public final void unscheduleUpload() {
        Logger.info("Upload service unscheduled");
        for (ScheduledFuture future : (ArrayList<ScheduledFuture>) this.scheduledUploads) {
            future.cancel(true);
        }

        this.scheduledUploads.clear();
    }

}
