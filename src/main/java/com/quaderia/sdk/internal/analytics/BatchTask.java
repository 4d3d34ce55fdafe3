package com.quaderia.sdk.internal.analytics;

import com.quaderia.sdk.dependencies.c.b.c;
import com.quaderia.sdk.dependencies.c.b.j;

/**
 * The SDK's task queue over a file queue; it holds both the tracked events and the upload
 * batches.
 */
public class BatchTask extends j {

    public BatchTask(c queue) {
        super(queue);
    }
}
