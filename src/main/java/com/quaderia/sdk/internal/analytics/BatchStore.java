package com.quaderia.sdk.internal.analytics;

import com.quaderia.sdk.dependencies.c.b.b;

import java.io.File;

/**
 * Holds where the batch queue is kept and, once it is loaded, the queue itself.
 */
public abstract class BatchStore {
    public File directory;
    public b.a_2 converter;
    protected volatile BatchTask batchTask;

    protected BatchStore(File directory, b.a_2 converter) {
        this.directory = directory;
        this.converter = converter;
    }
}
