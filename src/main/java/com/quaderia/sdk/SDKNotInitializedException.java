package com.quaderia.sdk;

/**
 * Thrown when the SDK is used before it is initialized or when the app lacks what it needs.
 */
public class SDKNotInitializedException extends RuntimeException {

    /**
     * Unchecked, so SDK calls that throw it need not declare it.
     */
    public SDKNotInitializedException(String message) {
        super(message);
    }
}
