/*
 * Drives batch uploads from bus events. A BatchQueueInitialized event supplies the queue, and
 * after that each enqueue and each finished upload schedules a BatchUploadRunnable on the task
 * executor. After an upload with batches still queued, a RemainingBatchesRunnable is submitted
 * first. dispatchBatch does nothing while batchTask is null.
 */
package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.analytics.BatchStore;
import com.quaderia.sdk.internal.events.BatchEvents;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;
import com.squareup.otto.Subscribe;
import com.squareup.tape.FileObjectQueue;

import sdk.logging.Logger;

import java.io.File;

public final class BatchUploadTracker extends BatchStore {

    public BatchUploadTracker(final File file, final FileObjectQueue.Converter converter) {
        super(file, converter);
    }

    @Subscribe
    public final void onBatchUploaded(final BatchEvents.BatchUploaded data) {
        Logger.debug("Batch uploaded. Batch queue size is " + batchTask.size());
        if (batchTask.size() > 0) {
            if (batchTask != null) {
                // Submitted before the upload runnable that dispatchBatch on the next line hands
                // to the same executor method.
                TaskExecutor.getInstance().executeBatchTask(new RemainingBatchesRunnable(batchTask));
            }
            dispatchBatch();
        }
    }

    @Subscribe
    public final void onBatchEnqueued(final BatchEvents.BatchEnqueued data) {
        dispatchBatch();
    }

    @Subscribe
    public final void onBatchQueueInitialized(final BatchEvents.BatchQueueInitialized data) {
        // Replaces any earlier queue, so later enqueue and upload events act on this one.
        batchTask = data.task;
    }

    private void dispatchBatch() {
        if (batchTask != null) {
            TaskExecutor.getInstance().executeBatchTask(new BatchUploadRunnable(batchTask));
        }
    }
}
