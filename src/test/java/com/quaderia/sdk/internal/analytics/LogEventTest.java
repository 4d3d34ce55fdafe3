/*
 * Checks that logged events are uploaded after onPause and kept while the server refuses them. The
 * first /analytics attempt is refused; after the refusal is lifted, the next pause resends the
 * same body and then sends a batch with the newer event. events() flattens a batch to one string
 * for these comparisons and is reused by the other analytics tests.
 */
package com.quaderia.sdk.internal.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaderia.sdk.TestHost;
import com.quaderia.sdk.Xplode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class LogEventTest {

    @Test
    public void eventsAreUploadedAfterPauseAndKeptWhileRefused() throws Exception {
        TestHost.initialize();
        TestHost.drain();
        Analytics2.uploadDelayMs = 500;
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Map<String, Object> props = new HashMap<>();
        props.put("score", 3);
        // Set before logging so the first upload attempt is refused.
        TestHost.server.setSecret("refuse");
        Xplode.logEvent("level1", props);
        // The space makes this name invalid: it is logged under tag "Xplode" and appears in no
        // batch.
        Xplode.logEvent("bad name");
        Xplode.onPause(activity);
        // Waits for the refused attempt before lifting the refusal.
        TestHost.server.await("/analytics", 1, 5000);
        TestHost.server.setSecret(null);
        Xplode.logEvent("menu/open");
        Xplode.onPause(activity);
        // Three requests: the refused one, its resend, and the batch holding menu/open.
        List<AdServer.Request> sent = TestHost.server.await("/analytics", 3, 5000);
        // Equal bodies show that the refused batch was resent unchanged.
        assertEquals(sent.get(0).body, sent.get(1).body);
        // The props appear as {"score":3}, session/start carries an empty object, and session/end
        // has no parameters.
        assertEquals("__/session/start{} __/customlevel1{\"score\":3} __/session/end", events(sent.get(1).json()));
        assertEquals("__/session/start{} __/custommenu/open __/session/end", events(sent.get(2).json()));
        assertTrue(ShadowLog.getLogsForTag("Xplode").stream().anyMatch(l -> l.msg.startsWith("Invalid event name: bad name.")));
    }

    /** The events of each session of a batch: name and parameters, sessions split by " | ". */
    public static String events(JSONObject batch) throws JSONException {
        StringBuilder text = new StringBuilder();
        JSONArray sessions = batch.getJSONArray("sessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONArray events = sessions.getJSONObject(i).getJSONArray("events");
            for (int k = 0; k < events.length(); k++) {
                JSONObject event = events.getJSONObject(k);
                // The separator is empty before the first event, " | " before the first event of
                // each later session and " " otherwise; parameters follow the name with no space,
                // as JSON text. For example, sessions [a with {}, b] and [c] give "a{} b | c".
                text.append(k > 0 ? " " : i > 0 ? " | " : "").append(event.getString("name")).append(event.has("parameters") ? event.get("parameters") : "");
            }
        }
        return text.toString();
    }
}
