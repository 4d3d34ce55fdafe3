/*
 * Installs a default handler that records uncaught exceptions, initializes the SDK, and lets
 * showPromotion(null, "x") throw on a thread of its own. The host's handler must receive the
 * original IllegalArgumentException, and the SDK's events file must hold a crash record.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaderia.sdk.internal.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void aCrashInSdkCodeIsStoredThenPassedOn() throws Exception {
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        // Records instead of ending the process, so the test can inspect what arrived.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        // Called twice before the first session arrives, the SDK still passes crashes to the host's handler.
        Xplode.initialize(TestHost.start(), "handle", "secret");
        TestHost.initialize();
        TestHost.drain();
        Thread crashing = new Thread(() -> Xplode.showPromotion(null, "x"));
        crashing.start();
        crashing.join();
        TestHost.drain();
        assertEquals(IllegalArgumentException.class, passedOn.get(0).getClass());
        // ISO-8859-1 maps every byte to one char, so the search works whatever the file's
        // encoding.
        byte[] events = Files.readAllBytes(new File(StorageUtils.getCacheSubdir(TestHost.app), "events").toPath());
        assertTrue(new String(events, StandardCharsets.ISO_8859_1).contains("__/error/crash"));
    }
}
