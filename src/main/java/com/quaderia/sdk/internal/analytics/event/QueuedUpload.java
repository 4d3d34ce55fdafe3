package com.quaderia.sdk.internal.analytics.event;

import com.squareup.tape.Task;

/**
 * One tracked event kept in the event queue until the upload task drains it.
 */
public class QueuedUpload implements Task<QueuedUpload.UploadCallback> {
    // Fixed, so that queue files written by earlier builds still read.
    private static final long serialVersionUID = -4542718081199454380L;
    public TrackedEvent event;

    public QueuedUpload(TrackedEvent event) {
        this.event = event;
    }

    @Override
    public void execute(UploadCallback callback) {
        // This only hands the event over. Taking the task off the queue is left to whoever runs
        // it.
        callback.onSuccess(event);
    }

    /**
     * Receives the event of a drained task.
     */
    public interface UploadCallback {
        void onSuccess(TrackedEvent event);
    }
}
