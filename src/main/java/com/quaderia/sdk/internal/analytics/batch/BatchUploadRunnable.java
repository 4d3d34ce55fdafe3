package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.analytics.BatchTask;

/**
 * Uploads the batch at the head of the queue. Runs on the single batch thread, so no two
 * uploads take the same head.
 */
public final class BatchUploadRunnable implements Runnable {
    final BatchTask queue;

    public BatchUploadRunnable(BatchTask queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        // peek leaves the head in the queue, so execute decides whether it is removed. An empty
        // queue does nothing.
        UploadRequest request = (UploadRequest) queue.peek();
        if (request != null) {
            request.execute(queue);
        }
    }
}
