package com.quaderia.sdk.internal.analytics.event;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events of one session, between its start and end, as sent in an upload batch.
 */
public class SessionEvent implements Serializable {
    public String sessionId;
    public long startTime;
    public long endTime;
    public List events;

    /**
     * A start or end time of 0 is unset and left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // A null sessionId is left out, since org.json's put removes a key given null.
        obj.put("sessionId", sessionId);
        if (startTime != 0) {
            obj.put("startTime", startTime);
        }
        if (endTime != 0) {
            obj.put("endTime", endTime);
        }
        JSONArray array = new JSONArray();
        // Every element must be a TrackedEvent, or the cast fails. A null list throws.
        for (TrackedEvent event : (List<TrackedEvent>) events) {
            array.put(event.toJson());
        }
        // An empty list still gives "events": [].
        obj.put("events", array);
        return obj;
    }
}
