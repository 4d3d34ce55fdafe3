package com.quaderia.sdk.internal.events.push;

/**
 * Posted once the server has accepted this device's push token.
 */
public final class PushRegisteredEvent {
    /**
     * The token as accepted by the server.
     */
    public final String token;

    public PushRegisteredEvent(final String token) {
        this.token = token;
    }
}
