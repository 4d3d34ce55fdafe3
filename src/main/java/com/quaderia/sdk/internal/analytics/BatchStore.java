package com.quaderia.sdk.internal.analytics;

import com.squareup.tape.FileObjectQueue;

import java.io.File;

/**
 * Holds where the batch queue is kept and, once it is loaded, the queue itself.
 */
public abstract class BatchStore {
    public File directory;
    public FileObjectQueue.Converter converter;
    /**
     * Volatile so a queue loaded on another thread is seen by readers. It is null until loaded.
     */
    protected volatile BatchTask batchTask;

    protected BatchStore(File directory, FileObjectQueue.Converter converter) {
        this.directory = directory;
        this.converter = converter;
    }
}
