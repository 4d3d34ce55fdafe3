/*
 * Holds one analytics event (timestamp, name, session ID and an optional parameter map) and is
 * Serializable so it can be written to a queue. toJson builds an object with "time" formatted from
 * the timestamp and "name". When parameters exist, it adds a nested "parameters" object copied
 * entry by entry.
 */
package com.quaderia.sdk.internal.analytics.event;

import com.quaderia.sdk.internal.utils.StringUtils;

import sdk.logging.Logger;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackedEvent implements Serializable {
    public String sessionId;
    public long timestamp;
    public String name;
    /**
     * Raw Map. toJson casts it to Map<String, Object>, so a non-String key throws
     * ClassCastException when the loop reaches it.
     */
    private Map parameters;

    public TrackedEvent(final long timestamp, final String name, final Map parameters) {
        this.timestamp = timestamp;
        this.name = name;
        this.parameters = parameters;
    }

    /**
     * Leaves every field at its default, so name and parameters are null and timestamp is 0.
     */
    public TrackedEvent() {}

    public final JSONObject toJson() {
        try {
            final JSONObject obj = new JSONObject();
            obj.put("time", StringUtils.formatDate(this.timestamp));
            obj.put("name", this.name);
            if (this.parameters != null) {
                final JSONObject parameters = new JSONObject();
                for (final Map.Entry<String, Object> entry : ((Map<String, Object>)this.parameters).entrySet()) {
                    // A NaN or infinite Double value makes put throw JSONException, which ends in
                    // the catch below.
                    parameters.put(entry.getKey(), entry.getValue());
                }
                obj.put("parameters", parameters);
            }
            return obj;
        }
        catch (JSONException e) {
            // The conversion returns null instead of throwing, so callers of toJson must handle a
            // null result.
            Logger.debug("Failed to convert event to JSON!", e);
            return null;
        }
    }

    @Override
    public final String toString() {
        return this.toJson().toString();
    }
}
