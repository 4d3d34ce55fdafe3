package com.quaderia.sdk.internal.events;

import com.quaderia.sdk.internal.SdkConfig;

/**
 * Event payloads posted on the SDK event bus for the session and the SDK's initialization.
 */
public final class SessionEvents {

    public static final class SdkInitialized {
        /**
         * The initialized config is carried in a field named session.
         */
        public final SdkConfig session;

        public SdkInitialized(final SdkConfig session) {
            this.session = session;
        }
    }

    public static final class SdkInitializationFailed {
    }

    /**
     * A session was established; posted once the init task has its app start answer.
     */
    public static final class SessionAvailable {
        public final SdkConfig session;

        public SessionAvailable(final SdkConfig session) {
            this.session = session;
        }
    }

    public static final class SessionUnavailable {
    }
}
