package com.quaderia.sdk.internal.network;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.RequestEvents;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;
import com.squareup.otto.Subscribe;

import sdk.logging.Logger;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Single queue that runs requests in priority order once all their required IDs have succeeded,
 * starting each on TaskExecutor.
 */
public final class NetworkQueue implements Runnable {

    /**
     * Created at class load, which also starts the worker thread and registers with the event bus.
     */
    static NetworkQueue instance = new NetworkQueue();
    protected final PriorityQueue pending;
    /**
     * Success and failure IDs are never removed, so both sets grow for the life of the process.
     */
    protected final LinkedHashSet succeededIds;
    protected final LinkedHashSet failedIds;
    protected final HashMap inFlight;
    protected boolean running;
    protected Thread worker;
    protected long nextId;

    protected NetworkQueue() {
        this.running = false;
        this.nextId = 0L;
        this.pending = new PriorityQueue(10, new PriorityComparator());
        this.succeededIds = new LinkedHashSet();
        this.failedIds = new LinkedHashSet();
        this.inFlight = new HashMap();
        EventBus.getInstance().register(this);
        this.running = true;
        (this.worker = new Thread(this)).setDaemon(true);
        this.worker.setName("Xplode Network");
        this.worker.start();
    }

    public static NetworkQueue getInstance() {
        return NetworkQueue.instance;
    }

    /**
     * Enqueues a new task to be executed
     *
     * @param request NetworkRequest The request to enqueue for execution
     */
    public final void enqueue(final NetworkRequest request) {
        if (this.worker == null) {
            throw new IllegalStateException("This network request queue has been shut down!");
        }
        synchronized (this.pending) {
            // Only unassigned requests get IDs, from a counter starting at 0; a request enqueued
            // twice keeps its first ID.
            if (request.getRequestId() == -2L) {
                request.setRequestId(this.nextId++);
            }
            this.pending.add(request);
            Logger.debug("Queued new request " + request.toString());
            // Wakes takeNext, which may now find a runnable request.
            this.pending.notifyAll();
        }
    }

    /**
     * Dequeues the request with the ID of the given request, or cancels it if it is already running
     *
     * @param request The request to dequeue
     */
    public final void dequeue(final NetworkRequest request) {
        // A match is looked up by ID, not by identity.
        final NetworkRequest running;
        synchronized (this.pending) {
            final Iterator iterator = this.pending.iterator();
            while (iterator.hasNext()) {
                final NetworkRequest queued = (NetworkRequest) iterator.next();
                if (queued.getRequestId() == request.getRequestId()) {
                    iterator.remove();
                    return;
                }
            }
            // inFlight is changed under the pending lock, as by the worker thread and the event
            // handlers.
            running = (NetworkRequest) this.inFlight.remove(request.getRequestId());
        }
        if (running != null) {
            running.cancel();
        }
    }

    /**
     * Called by the network thread, handles the processing of requests.
     */
    @Override
    public final void run() {
        Logger.debug("Xplode network thread ready...");
        while (this.running) {
            try {
                final NetworkRequest next = takeNext();
                if (next != null) {
                    // Registered before starting so dequeue can still find and cancel it.
                    synchronized (this.pending) {
                        this.inFlight.put(Long.valueOf(next.getRequestId()), next);
                    }
                    TaskExecutor.getInstance().executeRequest(new RequestRunner(this, next, System.currentTimeMillis()));
                }
            }
            catch (InterruptedException e) {
                Logger.debug("Interrupted!", e);
            }
        }
    }

    /**
     * Takes the next request from the queue
     *
     * @throws InterruptedException The exception that is thrown if the thread has been interrupted
     */
    private NetworkRequest takeNext() throws InterruptedException {
        NetworkRequest bestCandidate = null;
        synchronized (this.pending) {
            while (bestCandidate == null) {
                // Iteration order of a PriorityQueue is not priority order, so the ready requests
                // are compared and the one the comparator puts first is taken.
                for (final Object item : this.pending) {
                    final NetworkRequest candidate = (NetworkRequest) item;
                    boolean passed = true;
                    for (final Long requiredId : (Set<Long>) candidate.getRequiredIds()) {
                        // Every required ID must have succeeded; one missing ID keeps the request
                        // waiting.
                        if (!this.succeededIds.contains(requiredId)) {
                            passed = false;
                        }
                    }
                    if (passed && (bestCandidate == null || this.pending.comparator().compare(candidate, bestCandidate) < 0)) {
                        bestCandidate = candidate;
                    }
                }
                if (bestCandidate == null) {
                    // Waits for enqueue, markReady or a request result to change what is runnable.
                    this.pending.wait();
                }
            }
            this.pending.remove(bestCandidate);
        }
        return bestCandidate;
    }

    // Marks the reserved ID -1 as succeeded, releasing requests that depend on it
    public final void markReady() {
        synchronized (this.pending) {
            // Requests listing -1 among their required IDs wait until this runs.
            this.succeededIds.add(-1L);
            this.pending.notifyAll();
        }
    }

    /**
     * Called when the request has succeeded
     *
     * @param event RequestSucceeded The request that succeeded
     */
    @Subscribe
    public final void requestSucceeded(final RequestEvents.RequestSucceeded event) {
        synchronized (this.pending) {
            Logger.debug("Request " + event.request + " succeeded, adding to successful request list.");
            this.inFlight.remove(event.request.getRequestId());
            this.succeededIds.add(event.request.getRequestId());
            this.pending.notifyAll();
        }
    }

    /**
     * Called when the request has failed
     *
     * @param event The event of the failed request
     */
    @Subscribe
    public final void requestFailed(final RequestEvents.RequestFailed event) {
        synchronized (this.pending) {
            this.failedIds.add(event.request.getRequestId());
            Logger.debug("Request " + event.request + " failed, adding to failed request queue...");
            this.inFlight.remove(event.request.getRequestId());
            // fail every pending request that depends on the failed one
            for (final Object networkRequest : this.pending) {
                final NetworkRequest request = (NetworkRequest) networkRequest;
                // Dependants are sent a failure with code -3 but remain in pending; only direct
                // dependants are reached here, and each of their failures then reaches its own.
                if (request.getRequiredIds().contains(event.request.getRequestId())) {
                    request.fail(-3);
                }
            }
            this.pending.notifyAll();
        }
    }

    private static final class PriorityComparator implements Serializable, Comparator {
        @Override
        public final int compare(final Object o, final Object o2) {
            // Subtraction can overflow for priorities far apart, e.g. Integer.MIN_VALUE minus 1
            // wraps to a positive result.
            return ((NetworkRequest) o).getPriority() - ((NetworkRequest) o2).getPriority();
        }
    }
}
