package com.quaderia.sdk.internal.utils.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's threads. execute runs tasks in order on one background thread; network requests
 * and batch uploads have threads of their own, so a task may wait for a request; post and
 * executeOnMain run on the main looper; schedule and executeDelayed run after a delay in ms.
 */
public final class TaskExecutor {
    static final TaskExecutor instance = new TaskExecutor();

    /**
     * A single thread, so tasks run one at a time in the order they were given.
     */
    final ExecutorService tasks = Executors.newSingleThreadExecutor(daemon("xplode-task"));
    /**
     * An unbounded cached pool gives every request its own thread, so a task blocking on a request
     * cannot starve it.
     */
    final ExecutorService requests = Executors.newCachedThreadPool(daemon("xplode-request"));
    /**
     * Batch uploads also run one at a time, apart from the task thread.
     */
    final ExecutorService batches = Executors.newSingleThreadExecutor(daemon("xplode-batch"));
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, daemon("xplode-scheduler"));
    final Handler main = new Handler(Looper.getMainLooper());

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.execute(task);
    }

    public Future submit(Runnable task) {
        return tasks.submit(task);
    }

    public void post(Runnable task) {
        main.post(task);
    }

    public void executeOnMain(Runnable task) {
        main.post(task);
    }

    public void executeDelayed(Runnable task, long delayMs) {
        scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture schedule(Runnable task, long delayMs) {
        return scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    public void executeRequest(Runnable request) {
        requests.execute(request);
    }

    public void executeBatchTask(Runnable task) {
        batches.execute(task);
    }

    static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                // Daemon threads never keep the process's JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
