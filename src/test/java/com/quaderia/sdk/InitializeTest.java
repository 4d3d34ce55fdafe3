/*
 * Checks argument validation in Xplode.initialize and what a successful initialization sends to
 * the server. An empty handle or a null secret must throw and leave the SDK uninitialized. A valid
 * start must then report the initialized callback, send /app_start without an X-Quaderia-Idid
 * header, and send later load requests with a 32-hex-digit id that is also saved in preferences
 * under "idid".
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quaderia.sdk.internal.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializeStartsAnAppSessionOnTheServer() throws Exception {
        assertThrows(SDKNotInitializedException.class, () -> Xplode.initialize(RuntimeEnvironment.getApplication(), "", "secret"));
        assertThrows(SDKNotInitializedException.class, () -> Xplode.initialize(RuntimeEnvironment.getApplication(), "handle", null));
        assertFalse(Xplode.isInitialized());

        TestHost.initialize();
        // The initialized callback is the only call recorded at this point.
        assertEquals("[initialized true]", TestHost.calls.toString());
        assertTrue(Xplode.isInitialized());
        AdServer.Request start = TestHost.server.requests("/app_start").get(0);
        // The id header is absent on the session start request and appears on the first promotion
        // load.
        assertNull(start.headers.get("X-Quaderia-Idid"));
        String idid = TestHost.server.await("/load_multi_promotion", 1, 10000).get(0).headers.get("X-Quaderia-Idid");
        assertTrue(idid.matches("[0-9a-f]{32}"));
        assertEquals(idid, SettingsStore.getPreferences(TestHost.app).getString("idid", null));
    }
}
