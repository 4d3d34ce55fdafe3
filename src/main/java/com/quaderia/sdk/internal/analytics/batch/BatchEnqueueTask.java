/*
 * Items passed to either add override are cast to UploadRequest and stored through the superclass
 * queue. Then a BatchEnqueued event goes out on the bus with the request's batch manager and the
 * queue size measured after the insert.
 */
package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.analytics.BatchTask;
import com.quaderia.sdk.internal.events.BatchEvents;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.Task;

public final class BatchEnqueueTask extends BatchTask {
    public BatchEnqueueTask(ObjectQueue queue) {
        super(queue);
    }

    public BatchEnqueueTask(FileObjectQueue queue) {
        super(queue);
    }

    private void enqueueBatch(UploadRequest batch) {
        super.add(batch);
        EventBus.getInstance().post(new BatchEvents.BatchEnqueued(batch.batchManager, size()));
    }

    @Override
    public final void add(Task item) {
        // An item that is not an UploadRequest throws ClassCastException here, before anything is
        // stored or posted.
        enqueueBatch((UploadRequest) item);
    }

    @Override
    public final void add(Object item) {
        enqueueBatch((UploadRequest) item);
    }
}
