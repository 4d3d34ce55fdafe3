package com.quaderia.sdk.internal.network;

import sdk.logging.Logger;

/**
 * Runs one request taken from NetworkQueue on the request threads and logs how long it took
 * from being taken.
 */
final class RequestRunner implements Runnable {

    final NetworkRequest request;
    final long startTime;

    RequestRunner(final NetworkQueue queue, final NetworkRequest request, final long startTime) {
        this.request = request;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        this.request.execute();
        // startTime is set when the request was taken, so this includes any wait before run().
        Logger.debug(this.request + " finished in " + (System.currentTimeMillis() - this.startTime) + " ms");
    }
}
