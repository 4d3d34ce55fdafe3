package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.analytics.BatchTask;

import sdk.logging.Logger;

/**
 * Logs how many batches are still waiting for upload.
 */
public final class RemainingBatchesRunnable implements Runnable {
    final BatchTask queue;

    public RemainingBatchesRunnable(BatchTask queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        // The count comes from the queue as it is when this runs.
        Logger.debug(queue.size() + " batches remaining");
    }
}
