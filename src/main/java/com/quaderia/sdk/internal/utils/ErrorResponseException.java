package com.quaderia.sdk.internal.utils;

import java.io.IOException;

/**
 * Thrown by HttpHelper.readResponse for a status of 400 or more; carries the response read.
 */
public class ErrorResponseException extends IOException {
    /**
     * Holds the status and the error body, both read in full before this was thrown.
     */
    public final HttpResponse response;

    public ErrorResponseException(final HttpResponse response) {
        super("Server answered " + response.statusCode);
        this.response = response;
    }
}
