/*
 * Bus payloads for a finished NetworkRequest: success holds only the request, and failure also
 * holds an error code.
 */
package com.quaderia.sdk.internal.events;

import com.quaderia.sdk.internal.network.NetworkRequest;

/**
 * Event payloads posted on the SDK event bus when a network request ends.
 */
public final class RequestEvents {

    public static final class RequestSucceeded {
        public final NetworkRequest request;

        public RequestSucceeded(final NetworkRequest request) {
            this.request = request;
        }
    }

    public static final class RequestFailed {
        public final NetworkRequest request;
        /**
         * A RequestException code such as -2 or 3, as thrown by the request classes.
         */
        public final int errorCode;

        public RequestFailed(final NetworkRequest request, final int errorCode) {
            this.request = request;
            this.errorCode = errorCode;
        }
    }
}
