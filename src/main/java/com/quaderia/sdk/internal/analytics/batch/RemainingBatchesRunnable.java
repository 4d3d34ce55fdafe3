package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.analytics.BatchTask;

import logging.core.Log2;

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
        Log2.debug(queue.size() + " batches remaining");
    }
}
