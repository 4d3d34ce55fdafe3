package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializeStartsAnAppSessionOnTheServer() throws Exception {
        TestHost.initialize();
        assertEquals("[initialized true]", TestHost.calls.toString());
        assertTrue(Xplode.isInitialized());
        assertEquals(1, TestHost.server.requests("/app_start").size());
    }
}
