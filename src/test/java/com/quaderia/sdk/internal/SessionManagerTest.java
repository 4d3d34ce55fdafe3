/*
 * Checks when SessionManager reuses the stored session. restart makes the in-memory config stale,
 * writes "lsts" as the time of last use, and asks again. A gap of 9000 ms keeps the session id and
 * sends no new app_start. A gap of 11000 ms makes a new session, whose id goes out in the
 * X-Quaderia-Session header of the second app_start. A changed advertising id under a 9000 ms gap
 * keeps the id but sends a third app_start with the new idfa and stores it.
 */
package com.quaderia.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.quaderia.sdk.TestHost;
import com.quaderia.sdk.Xplode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Test
    public void theStoredSessionIsReusedForTenSecondsUnlessTheAdvertisingIdChanges() throws Exception {
        Xplode.preloadPromotionsOnLaunch(false);
        TestHost.initialize();
        SharedPreferences prefs = SettingsStore.getPreferences(TestHost.app);
        SdkConfig first = XplodeSdk.getSessionManager().getSession();

        SdkConfig reused = restart(first, prefs, 9000);
        assertEquals(first.sessionId, reused.sessionId);
        assertFalse(reused.newSession);
        // Still one app_start, the one made by initialize; reusing the session sends none.
        assertEquals(1, TestHost.server.requests("/app_start").size());

        SdkConfig renewed = restart(reused, prefs, 11000);
        assertTrue(renewed.newSession);
        assertNotEquals(first.sessionId, renewed.sessionId);
        List<AdServer.Request> starts = TestHost.server.requests("/app_start");
        assertEquals(renewed.sessionId, starts.get(1).headers.get("X-Quaderia-Session"));

        // Writes into the preferences file that AdvertisingIdClient reads, so the next lookup
        // yields "ad-2".
        TestHost.app.getSharedPreferences("com.google.android.gms.ads.identifier", 0).edit().putString("advertising_id", "ad-2").commit();
        SdkConfig changed = restart(renewed, prefs, 9000);
        assertEquals(renewed.sessionId, changed.sessionId);
        assertEquals("ad-2", TestHost.server.requests("/app_start").get(2).json().getString("idfa"));
        assertEquals("ad-2", prefs.getString("idfa", null));
    }

    /** Ages the current session past its 10 s and stores a last use that many ms ago, then asks again. */
    private static SdkConfig restart(SdkConfig current, SharedPreferences prefs, long age) {
        // Zeroing the timestamp makes the cached config look old, so getSession has to consult the
        // stored last use.
        current.timestamp = 0;
        // lsts = now - age: 9000 puts the last use 9 s back, inside the 10 s, and 11000 puts it
        // outside.
        prefs.edit().putLong("lsts", System.currentTimeMillis() - age).commit();
        return XplodeSdk.getSessionManager().getSession();
    }
}
