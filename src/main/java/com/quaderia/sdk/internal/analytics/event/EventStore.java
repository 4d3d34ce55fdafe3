package com.quaderia.sdk.internal.analytics.event;

import com.quaderia.sdk.internal.analytics.BatchTask;
import com.quaderia.sdk.internal.events.BatchEvents;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;
import com.squareup.otto.Subscribe;
import com.squareup.tape.FileObjectQueue;

import java.io.File;

/**
 * Holds the tracked-event queue and hands each event to it on the task executor. Until the
 * queue is loaded, events are refused.
 */
public class EventStore {
    public File directory;
    public FileObjectQueue.Converter converter;
    public volatile BatchTask queue;

    public EventStore(File directory, FileObjectQueue.Converter converter) {
        this.directory = directory;
        this.converter = converter;
    }

    public boolean add(TrackedEvent event) {
        // The field is read once, so a queue change between the null check and its use cannot pass
        // null on.
        BatchTask current = queue;
        if (current == null) {
            // Until EventStoreTask has posted a queue, events are refused and the caller gets
            // false.
            return false;
        }
        TaskExecutor.getInstance().execute(new EventDispatchTask(current, event));
        return true;
    }

    @Subscribe
    public void onQueueChanged(BatchEvents.BatchQueueChanged event) {
        // Each BatchQueueChanged replaces the queue that later events go to.
        queue = event.task;
    }
}
