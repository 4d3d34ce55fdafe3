/*
 * Opens the "batches" file queue under the given directory and posts it on the event bus, wrapped
 * in a BatchEnqueueTask.
 */
package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.BatchEvents;
import com.squareup.tape.FileObjectQueue;

import sdk.logging.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Opens the batch file queue and hands it to the upload tracker.
 */
public final class BatchStoreTask implements Runnable {
    final File directory;
    final FileObjectQueue.Converter converter;

    public BatchStoreTask(File directory, FileObjectQueue.Converter converter) {
        this.directory = directory;
        this.converter = converter;
    }

    @Override
    public final void run() {
        FileObjectQueue fileQueue;
        try {
            fileQueue = new FileObjectQueue(new File(directory, "batches"), converter);
        } catch (IOException e) {
            // On failure nothing is posted, so no subscriber receives a batch queue.
            Logger.info("Failed to open the batch queue: " + e);
            return;
        }
        // Delivery is synchronous, so subscribers run on this thread before run returns.
        EventBus.getInstance().post(new BatchEvents.BatchQueueInitialized(new BatchEnqueueTask(fileQueue)));
    }
}
