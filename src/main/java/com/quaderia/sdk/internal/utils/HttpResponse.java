package com.quaderia.sdk.internal.utils;

/**
 * Status code and body text of one HTTP response.
 */
public final class HttpResponse {
    public final int statusCode;
    /**
     * UTF-8 text; empty rather than null when no body came.
     */
    public final String body;

    HttpResponse(final int statusCode, final String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
