package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.dependencies.c.b.h;
import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.analytics.BatchTask;
import com.quaderia.sdk.internal.events.BatchEvents;

public final class BatchEnqueueTask extends BatchTask {
    public BatchEnqueueTask(com.quaderia.sdk.dependencies.c.b.c cpuThreadExecutor) {
        super(cpuThreadExecutor);
    }

    public BatchEnqueueTask(com.quaderia.sdk.dependencies.c.b.b ioThreadExecutor) {
        super(ioThreadExecutor);
    }

    /**
     * The event is posted after the item is stored, so its count already includes the new batch.
     */
    private void enqueueBatch(UploadRequest batch) {
        super.add(batch);
        EventBus.getInstance().post(new BatchEvents.BatchEnqueued(batch.batchManager, size()));
    }

    /**
     * Both add overloads cast to UploadRequest; any other item type throws ClassCastException.
     */
    @Override
    public final void add(h item) {
        enqueueBatch((UploadRequest) item);
    }

    @Override
    public final void add(Object item) {
        enqueueBatch((UploadRequest) item);
    }
}
