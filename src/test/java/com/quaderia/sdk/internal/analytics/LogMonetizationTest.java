/*
 * Checks that logMonetization turns a purchase JSON string into a "__/store/purchase/finished"
 * event. Its parameters take transactionID from orderId, productID from productId, and date as an
 * ISO-8601 UTC string from the millisecond purchaseTime. A truncated JSON string adds no event.
 */
package com.quaderia.sdk.internal.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.quaderia.sdk.TestHost;
import com.quaderia.sdk.Xplode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogMonetizationTest {

    @Test
    public void aPurchaseReachesTheUpload() throws Exception {
        TestHost.initialize();
        TestHost.drain();
        Analytics2.uploadDelayMs = 500;
        Xplode.logMonetization("{\"orderId\":\"GPA.1\",\"productId\":\"gold\",\"purchaseTime\":\"1700000000000\"}");
        // Malformed input: the expected event string holds only the one purchase, so this call
        // adds nothing.
        Xplode.logMonetization("{\"orderId\":");
        Xplode.onPause(Robolectric.buildActivity(Activity.class).get());
        JSONObject batch = TestHost.server.await("/analytics", 1, 5000).get(0).json();
        // Index 1, because event 0 is the session start.
        JSONObject purchase = batch.getJSONArray("sessions").getJSONObject(0).getJSONArray("events").getJSONObject(1).getJSONObject("parameters");
        assertEquals("GPA.1 2023-11-14T22:13:20.000Z gold",
                purchase.getString("transactionID") + " " + purchase.getString("date") + " " + purchase.getString("productID"));
        // Uses the parameters object's own text, so the full parameter set need not be restated
        // here.
        assertEquals("__/session/start{} __/store/purchase/finished" + purchase + " __/session/end", LogEventTest.events(batch));
    }
}
