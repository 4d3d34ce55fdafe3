package com.quaderia.sdk.internal.analytics;

import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

/**
 * The SDK's task queue over a file queue; it holds both the tracked events and the upload
 * batches.
 */
public class BatchTask extends TaskQueue {

    /**
     * The given queue backs both the tracked events and the upload batches.
     */
    public BatchTask(ObjectQueue queue) {
        super(queue);
    }
}
