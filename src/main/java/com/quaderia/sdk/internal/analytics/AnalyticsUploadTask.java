/*
 * Turns stored analytics events into one upload batch. run drains the EventStore queue head by
 * head through onSuccess, which collects each event and removes the head. It then groups
 * consecutive events by session id, wraps each group as a SessionEvent through buildSession, and
 * hands one UploadRequest to the BatchUploadTracker. An exception while draining empties the queue
 * and ends the run without building a batch.
 */
package com.quaderia.sdk.internal.analytics;

import sdk.logging.Logger;
import com.quaderia.sdk.internal.analytics.batch.BatchManager;
import com.quaderia.sdk.internal.analytics.batch.BatchUploadTracker;
import com.quaderia.sdk.internal.analytics.batch.UploadRequest;
import com.quaderia.sdk.internal.analytics.event.EventStore;
import com.quaderia.sdk.internal.analytics.event.QueuedUpload;
import com.quaderia.sdk.internal.analytics.event.SessionEvent;
import com.quaderia.sdk.internal.analytics.event.TrackedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AnalyticsUploadTask implements QueuedUpload.UploadCallback, Runnable {

    /**
     * Events collected from the queue in queue order; the session grouping below depends on that
     * order.
     */
    private ArrayList events = new ArrayList();

    private EventStore eventStore;

    private BatchUploadTracker uploadTracker;

    private String apiKey;

    private String deviceId;

    private String sdkVersion;

    private String platform;

    public AnalyticsUploadTask(EventStore eventStore,
                               BatchUploadTracker uploadTracker,
                               String apiKey,
                               String deviceId,
                               String sdkVersion,
                               String platform) {
        this.eventStore = eventStore;
        this.uploadTracker = uploadTracker;
        this.apiKey = apiKey;
        this.deviceId = deviceId;
        this.sdkVersion = sdkVersion;
        this.platform = platform;
    }

    @Override
    public final void run() {
        String previousSessionId = null;
        Logger.info("Analytics service started");
        boolean isRunning = true;

        while (isRunning) {
            try {
                EventStore store = this.eventStore;
                QueuedUpload task;
                if (store.queue == null) {
                    task = null;
                } else {
                    // peek() returns the head of the queue without removing it, and onSuccess then
                    // removes it with remove(). An exception partway leaves the head in the queue.
                    task = (QueuedUpload) store.queue.peek();
                }

                // A missing queue and an empty one both end draining and move on to building
                // sessions.
                if (task == null) {
                    isRunning = false;
                    continue;
                }

                Logger.info("Found task, executing...");
                // Called directly rather than as a callback; the head removal inside onSuccess is
                // what moves the loop forward.
                onSuccess(task.event);
            } catch (Exception e) {
                Logger.info("Corrupted queue file, deleting it...", e);
                EventStore store = this.eventStore;
                if (store.queue != null) {
                    // Removes entries until the queue is empty, discarding events not yet
                    // collected; events already collected in this run are not uploaded either,
                    // because the method returns.
                    while (store.queue.size() > 0) {
                        store.queue.remove();
                    }
                }
                return;
            }
        }

        Logger.info("Create sessions...");
        List currentSession = new ArrayList();
        List sessions = new ArrayList();

        // Consecutive events sharing a session id form one session
        for (TrackedEvent event : (List<TrackedEvent>) this.events) {
            String sessionId = event.sessionId;
            // Ids are compared without case and only a change from the previous event closes a
            // group: ids A, a, B, A give the sessions [A, a], [B], [A].
            if (previousSessionId != null && !sessionId.equalsIgnoreCase(previousSessionId)) {
                // buildSession clears the list it receives, so currentSession starts empty for the
                // next group.
                sessions.add(buildSession(currentSession));
            }

            currentSession.add(event);
            previousSessionId = sessionId;
        }

        // Closes the last group; with no collected events no session is built and nothing is
        // uploaded.
        if (currentSession.size() > 0) {
            sessions.add(buildSession(currentSession));
        }

        if (sessions.size() > 0) {
            BatchManager batchBuilder = new BatchManager();
            batchBuilder.apiKey = this.apiKey;
            batchBuilder.deviceId = this.deviceId;
            batchBuilder.platform = this.platform;
            batchBuilder.sdkVersion = this.sdkVersion;
            batchBuilder.sessions = sessions;
            Logger.info(batchBuilder.build().toString());
            UploadRequest request = new UploadRequest(batchBuilder);
            BatchUploadTracker tracker = this.uploadTracker;
            // The request is dropped when the tracker has no batch task.
            if (tracker.batchTask != null) {
                tracker.batchTask.add(request);
            }
        }
    }

    @Override
    public final void onSuccess(TrackedEvent event) {
        Logger.info("Execute successful, adding to queue...");
        // A null event is not collected, but its queue head is still removed.
        if (event != null) {
            this.events.add(event);
        }

        EventStore store = this.eventStore;
        if (store.queue != null) {
            store.queue.remove();
        }
    }

    /**
     * Builds one SessionEvent from a non-empty group. The first start event sets startTime and
     * leads the list, later start events are dropped, and other events keep their order; the last
     * end event sets endTime and goes last. A missing start or end is made up from the first or
     * last event's timestamp, with empty data. For [X(t1), end(t2), Y(t3)] the result is
     * [start(t1), X, Y, end(t2)].
     */
    private static SessionEvent buildSession(List values) {
        Logger.info("Create session event...");
        TrackedEvent sessionEndEvent = null;
        List events = new ArrayList();
        SessionEvent session = new SessionEvent();
        TrackedEvent event = (TrackedEvent) values.get(0);
        session.sessionId = event.sessionId;
        boolean startAdded = false;

        for (TrackedEvent value : (List<TrackedEvent>) values) {
            if (value.name.equalsIgnoreCase("__/session/start") && !startAdded) {
                session.startTime = value.timestamp;
                events.add(value);
                startAdded = true;
            } else if (value.name.equalsIgnoreCase("__/session/end")) {
                sessionEndEvent = value;
            } else if (!value.name.equalsIgnoreCase("__/session/start") && !value.name.equalsIgnoreCase("__/session/end")) {
                events.add(value);
            }
        }

        if (!startAdded) {
            TrackedEvent firstEvent = (TrackedEvent) values.get(0);
            events.add(0, new TrackedEvent(firstEvent.timestamp, "__/session/start", new HashMap()));
        }

        if (sessionEndEvent != null) {
            session.endTime = sessionEndEvent.timestamp;
            events.add(sessionEndEvent);
        } else {
            TrackedEvent lastEvent = (TrackedEvent) values.get(values.size() - 1);
            events.add(new TrackedEvent(lastEvent.timestamp, "__/session/end", new HashMap()));
        }

        session.events = events;
        values.clear();
        return session;
    }

}
