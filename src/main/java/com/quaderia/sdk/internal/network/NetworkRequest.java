package com.quaderia.sdk.internal.network;

import android.os.ConditionVariable;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.RequestEvents;

import java.util.HashSet;
import java.util.Set;

/**
 * Base for requests run by NetworkQueue; requiredIds lists request IDs that must succeed before
 * this one may start.
 */
public abstract class NetworkRequest {

    /**
     * Shared empty set returned when no requirements were given; callers must not add to it.
     */
    protected static final HashSet emptySet = new HashSet();
    /**
     * Starts closed so awaitResult blocks until the first execution finishes.
     */
    protected ConditionVariable completion = new ConditionVariable(false);
    protected Object result;
    protected long requestId;
    public long createdAt;
    protected boolean cancelled;
    protected Set requiredIds;
    private String description;

    /**
     * Constructor for the base network request
     *
     * @param requestId     The ID of the request
     * @param requiredItems The set of required items to complete this request
     */
    public NetworkRequest(final long requestId, final Set requiredItems) {
        this.requestId = requestId;
        this.requiredIds = requiredItems;
        this.createdAt = System.currentTimeMillis();
        // Cached for toString; setRequestId rebuilds it so logs show the assigned ID.
        this.description = "Request { ID: " + requestId + ", type: " + this.getClass().getSimpleName() + " }";
    }

    /**
     * @return getPriority Int The priority of the request, used to order the queue.
     */
    public abstract int getPriority();

    /**
     * @return perform Object The result of the request.
     * @throws RequestException The exception that may be thrown
     */
    public abstract Object perform() throws RequestException;

    /**
     * Called by the network queue when the request has been dequeued and is ready
     * to be executed
     *
     * @return result The result of the operation
     */
    public final Object execute() {
        // -2 marks a request that has not yet been given an ID by NetworkQueue.enqueue.
        if (requestId == -2L) {
            throw new RuntimeException("You cannot execute tasks outside of the network queue.");
        }
        // Re-closed so a repeated execute makes waiters block again until this run ends.
        this.completion.close();
        // Cleared so a failed run returns null rather than a previous result.
        this.result = null;
        try {
            this.result = this.perform();
            this.succeed();
        }
        catch (RequestException e) {
            // Only RequestException is reported as failure; any other exception reaches the caller
            // with no success or failure event, though finally still opens the condition.
            this.fail(e.errorCode);
        }
        finally {
            // Opens even on failure or an unchecked exception so awaitResult never waits forever.
            this.completion.open();
        }
        return this.result;
    }

    /**
     * Marks the current request as cancelled
     */
    public final void cancel() {
        // Only sets a flag; perform implementations must check isCancelled themselves.
        this.cancelled = true;
    }

    /**
     * Handles a failed request
     *
     * @param errorCode Int The error code of this request
     */
    public final void fail(final int errorCode) {
        EventBus.getInstance().post(new RequestEvents.RequestFailed(this, errorCode));
    }

    /**
     * Completes the current request successfully
     */
    public final void succeed() {
        EventBus.getInstance().post(new RequestEvents.RequestSucceeded(this));
    }

    /**
     * Await the result of the request
     *
     * @return result The result of the request
     */
    public final Object awaitResult() {
        // Blocks the calling thread until execute finishes; must not be called on the thread that
        // would run the request.
        this.completion.block();
        return this.result;
    }

    /**
     * @return requestId Long The ID of the request
     */
    public final long getRequestId() {
        return this.requestId;
    }

    public final void setRequestId(final long requestId) {
        this.requestId = requestId;
        this.description = "Request { ID: " + requestId + ", type: " + this.getClass().getSimpleName() + " }";
    }

    /**
     * @return requiredIds Set<Long> The set of required items to complete the request
     */
    public final Set getRequiredIds() {
        // Never returns null, so callers may iterate without checking.
        return (this.requiredIds == null) ? NetworkRequest.emptySet : this.requiredIds;
    }

    @Override
    public String toString() {
        return this.description;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

}
