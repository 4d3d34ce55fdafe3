/*
 * Checks that tapping a push notification that carries customScheme opens that URI with
 * ACTION_VIEW. The test also checks that the click is logged with its promotionTracking value in
 * the SDK's cached events file.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PushClickTest {

    @Test
    public void tapOpensTheCustomUriAndLogsTheClick() throws Exception {
        TestHost.initialize();
        PushTest.tap(PushTest.deliver(PushTest.message("quaderia").putExtra("title", "Hi")
                .putExtra("customScheme", "game://level/3").putExtra("promotionTracking", "pt-9")));
        Intent open = shadowOf(TestHost.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " game://level/3", open.getAction() + " " + open.getData());
        TestHost.drain();
        // ISO-8859-1 maps every byte to a character, so the file can be searched as text whatever
        // bytes it holds.
        String events = new String(Files.readAllBytes(new File(TestHost.app.getCacheDir(), "xpl/events").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(events, events.contains("__/push/click") && events.contains("pt-9"));
    }
}
