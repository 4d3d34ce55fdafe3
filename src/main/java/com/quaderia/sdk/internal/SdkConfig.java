package com.quaderia.sdk.internal;

/**
 * One analytics session: its id, whether it is new, when it was last used, and the advertising
 * id it runs with.
 */
public class SdkConfig {
    public final String sessionId;
    public final boolean newSession;
    /**
     * Set at creation and left mutable, so it can record when the session was last used.
     */
    public long timestamp;
    public String advertisingId;
    public boolean limitAdTracking;

    public SdkConfig(String sessionId, boolean newSession) {
        this.sessionId = sessionId;
        this.newSession = newSession;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Advertising info is set after construction, so both fields are unset until then.
     */
    void setAdvertisingInfo(String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }
}
