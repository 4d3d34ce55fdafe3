package com.quaderia.sdk.internal.analytics.event;

import com.quaderia.sdk.dependencies.c.b.b;
import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.analytics.BatchTask;
import com.quaderia.sdk.internal.events.BatchEvents;

import logging.core.Log2;

import java.io.File;
import java.io.IOException;

/**
 * Opens the tracked-event file queue and hands it to the event store.
 */
public final class EventStoreTask implements Runnable {
    final File directory;
    final b.a_2 converter;

    public EventStoreTask(File directory, b.a_2 converter) {
        this.directory = directory;
        this.converter = converter;
    }

    @Override
    public final void run() {
        b fileQueue;
        try {
            fileQueue = new b(new File(directory, "events"), converter);
        } catch (IOException e) {
            Log2.info("Failed to open the event queue: " + e);
            return;
        }
        EventBus.getInstance().post(new BatchEvents.BatchQueueChanged(new BatchTask(fileQueue)));
    }
}
