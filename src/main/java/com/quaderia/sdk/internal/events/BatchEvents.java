/*
 * Groups the payloads posted on the bus for the batch upload queue: an enqueue (manager plus new
 * queue size), the queue being initialized or changed (carrying the queue), the queue being
 * emptied, and a batch being uploaded. Each one is a plain holder filled by its constructor.
 */
package com.quaderia.sdk.internal.events;

import com.quaderia.sdk.internal.analytics.BatchTask;
import com.quaderia.sdk.internal.analytics.batch.BatchManager;

public final class BatchEvents {

    public static final class BatchEnqueued {
        private BatchManager batch;
        /**
         * Queue size read right after the add in BatchEnqueueTask.
         */
        private int count;

        public BatchEnqueued(final BatchManager batch, final int count) {
            this.batch = batch;
            this.count = count;
        }
    }

    public static final class BatchQueueInitialized {
        /**
         * Public and non-final, so a subscriber can reassign it.
         */
        public BatchTask task;

        public BatchQueueInitialized(final BatchTask task) {
            this.task = task;
        }
    }


    public static final class BatchQueueChanged {
        public BatchTask task;

        public BatchQueueChanged(final BatchTask task) {
            this.task = task;
        }
    }

    /**
     * Carries no data; the type alone is the signal.
     */
    public static final class BatchQueueEmptied {

    }

    public static final class BatchUploaded {
        private BatchManager batch;

        public BatchUploaded(final BatchManager batch) {
            this.batch = batch;
        }
    }
}
