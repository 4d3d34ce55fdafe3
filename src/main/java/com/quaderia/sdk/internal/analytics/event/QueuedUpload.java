package com.quaderia.sdk.internal.analytics.event;

import com.quaderia.sdk.dependencies.c.b.h;

/**
 * One tracked event kept in the event queue until the upload task drains it.
 */
public class QueuedUpload implements h<QueuedUpload.UploadCallback> {
    public TrackedEvent event;

    public QueuedUpload(TrackedEvent event) {
        this.event = event;
    }

    @Override
    public void execute(UploadCallback callback) {
        callback.onSuccess(event);
    }

    /**
     * Receives the event of a drained task.
     */
    public interface UploadCallback {
        void onSuccess(TrackedEvent event);
    }
}
