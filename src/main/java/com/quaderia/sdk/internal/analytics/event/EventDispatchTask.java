/*
 * Runs on an executor to stamp a TrackedEvent with the current session ID and add it to a tape
 * task queue as a QueuedUpload. Session start and end events bracket the session manager's
 * forceRefresh flag: a start event sets it before the session is read, and an end event clears it
 * only after the event is queued.
 */
package com.quaderia.sdk.internal.analytics.event;

import com.quaderia.sdk.internal.SdkConfig;
import com.quaderia.sdk.internal.XplodeSdk;
import com.squareup.tape.TaskQueue;

public final class EventDispatchTask implements Runnable {
    private TaskQueue queue;
    private TrackedEvent event;

    /**
     * @param queue      The event queue the task is added to
     * @param event      The event to wrap in a dispatch task
     */
    public EventDispatchTask(TaskQueue queue, TrackedEvent event) {
        this.queue = queue;
        this.event = event;
    }

    @Override
    public final void run() {
        // Placed before getSession() so the flag is already set when the session is read for this
        // event.
        if (event.name.equalsIgnoreCase("__/session/start")) {
            XplodeSdk.getInstance();
            XplodeSdk.getSessionManager().forceRefresh = true;
        }
        XplodeSdk.getInstance();
        final SdkConfig config = XplodeSdk.getSessionManager().getSession();
        // With no session, sessionId keeps whatever value the event already carried.
        if (config != null) {
            event.sessionId = config.sessionId;
        }
        this.queue.add(new QueuedUpload(this.event));
        if (event.name.equalsIgnoreCase("__/session/end")) {
            XplodeSdk.getInstance();
            XplodeSdk.getSessionManager().forceRefresh = false;
        }
    }
}
