/*
 * Checks that a push registration broadcast carrying registration_id leads to a /register_push
 * request with that token.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void registrationSendsTheTokenToTheServer() throws Exception {
        TestHost.initialize();
        TestHost.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(TestHost.app.getPackageName()).putExtra("registration_id", "tok-1"));
        // Idling the main looper runs the broadcast receiver before the test waits on the server.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tok-1", TestHost.server.await("/register_push", 1, 5000).get(0).json().getString("token"));
    }
}
