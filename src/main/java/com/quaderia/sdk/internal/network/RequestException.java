package com.quaderia.sdk.internal.network;

/**
 * Ends a request's perform() as failed; the code is passed on in RequestFailed
 * (-1 body not built, -2 transport, 3 bad or rejected response, -3 a dependency failed).
 */
public class RequestException extends Exception {
    public final int errorCode;

    public RequestException(final int errorCode) {
        // The message repeats the code, so a logged exception shows it without reading the field.
        super("Request failed with code " + errorCode);
        this.errorCode = errorCode;
    }
}
