/*
 * Checks that onPause schedules an analytics upload after Analytics2.uploadDelayMs and that a
 * following onResume cancels it. With the delay cut to 500 ms, pause then resume followed by an
 * 800 ms sleep must leave no /analytics request. The next pause sends one batch whose session
 * holds a start and an end event, with startTime before endTime.
 */
package com.quaderia.sdk.internal.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaderia.sdk.TestHost;
import com.quaderia.sdk.Xplode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackingTest {

    @Test
    public void resumeCancelsTheUploadThatPauseSchedules() throws Exception {
        TestHost.initialize();
        // Lets tasks queued by initialize finish before the delay is changed.
        TestHost.drain();
        Analytics2.uploadDelayMs = 500;
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Xplode.onResume(activity);
        Xplode.onPause(activity);
        Xplode.onResume(activity);
        // 800 ms is past the 500 ms delay, so an upload that had not been cancelled would already
        // have reached the server.
        Thread.sleep(800);
        assertEquals(0, TestHost.server.requests("/analytics").size());
        Xplode.onPause(activity);
        JSONObject batch = TestHost.server.await("/analytics", 1, 5000).get(0).json();
        assertEquals("__/session/start __/session/end", LogEventTest.events(batch));
        JSONObject session = batch.getJSONArray("sessions").getJSONObject(0);
        assertTrue(session.getLong("startTime") < session.getLong("endTime"));
    }
}
