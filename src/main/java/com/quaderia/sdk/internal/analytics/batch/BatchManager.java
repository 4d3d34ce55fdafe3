/*
 * One upload batch that turns into the JSON body of an upload: sender fields plus a sessions
 * array, with each session converted by its own toJson.
 */
package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.analytics.event.SessionEvent;

import sdk.logging.Logger;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One upload batch: who sends it and the sessions it carries. Kept in the batch file queue.
 */
public class BatchManager implements Serializable {
    public String apiKey;
    public String deviceId;
    public String platform;
    public String sdkVersion;
    public List sessions;

    /**
     * The upload body.
     */
    public JSONObject build() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("apiKey", apiKey);
            obj.put("deviceId", deviceId);
            obj.put("platform", platform);
            obj.put("sdkVersion", sdkVersion);
            JSONArray array = new JSONArray();
            // sessions must be non-null and hold only SessionEvent objects; any other element
            // throws ClassCastException here.
            for (SessionEvent session : (List<SessionEvent>) sessions) {
                array.put(session.toJson());
            }
            obj.put("sessions", array);
        } catch (JSONException e) {
            Logger.debug("Failed to convert batch to JSON!", e);
        }
        return obj;
    }
}
