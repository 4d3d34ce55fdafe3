/*
 * Opens the Tape file queue stored as "events" under the given directory, wraps it in a BatchTask
 * and posts it as BatchQueueChanged, which EventStore takes as its queue.
 */
package com.quaderia.sdk.internal.analytics.event;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.analytics.BatchTask;
import com.quaderia.sdk.internal.events.BatchEvents;
import com.squareup.tape.FileObjectQueue;

import sdk.logging.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Opens the tracked-event file queue and hands it to the event store.
 */
public final class EventStoreTask implements Runnable {
    final File directory;
    final FileObjectQueue.Converter converter;

    public EventStoreTask(File directory, FileObjectQueue.Converter converter) {
        this.directory = directory;
        this.converter = converter;
    }

    @Override
    public final void run() {
        FileObjectQueue fileQueue;
        try {
            // On failure nothing is posted, so EventStore keeps a null queue and its add keeps
            // returning false.
            fileQueue = new FileObjectQueue(new File(directory, "events"), converter);
        } catch (IOException e) {
            Logger.info("Failed to open the event queue: " + e);
            return;
        }
        EventBus.getInstance().post(new BatchEvents.BatchQueueChanged(new BatchTask(fileQueue)));
    }
}
