/*
 * Deletes the files directly inside the breakpoint storage directory, run when the app start
 * answer asks for a cache flush.
 */
package com.quaderia.sdk.internal.utils.tasks;

import android.content.Context;

import com.quaderia.sdk.internal.promo.BreakpointStorage;

import java.io.File;

/**
 * Empties the breakpoint cache, as the app start answer asked with cacheFlush.
 */
public final class FlushCacheTask implements Runnable {
    final Context context;

    public FlushCacheTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        File[] files = BreakpointStorage.directory(context).listFiles();
        // listFiles gives null when the directory is missing or unreadable, leaving nothing to
        // delete.
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }
}
