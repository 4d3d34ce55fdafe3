/*
 * Runs initialization twice with one setup fault each: first without the network state permission,
 * then with it granted but with PromotionActivity removed from the package manager. Each run must
 * log its own message together with the configuration error banner under the "Xplode" tag, and
 * report initialized false to the status listener. Neither run may leave the SDK initialized or
 * send any request to the server.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import com.quaderia.sdk.promotion.PromotionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationErrorTest {

    @Test
    public void aMissingPermissionOrPromotionActivityFailsInitialization() throws Exception {
        Application app = TestHost.start();
        Xplode.addStatusListener(TestHost.listener);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Xplode.initialize(app, "handle", "secret");
        // The first run ends with exactly one status callback.
        TestHost.await(() -> TestHost.calls.size() == 1);
        TestHost.drain();
        assertTrue(logged("android.permission.ACCESS_NETWORK_STATE permission"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // A host activity is registered and PromotionActivity removed, so the package still has an
        // activity but not the promotion one.
        ActivityInfo host = new ActivityInfo();
        host.name = "com.example.HostActivity";
        host.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(host);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, PromotionActivity.class));
        Xplode.initialize(app, "handle", "secret");
        TestHost.await(() -> TestHost.calls.size() == 2);
        TestHost.drain();
        assertTrue(logged("does not have Xplode promotion activity defined"));
        // Both runs report to the listener, in order.
        assertEquals("[initialized false, initialized false]", TestHost.calls.toString());
        assertFalse(Xplode.isInitialized());
        assertTrue(TestHost.server.requests().isEmpty());
    }

    private static boolean logged(String text) {
        // Both texts must appear under the tag, though not necessarily in the same entry.
        return ShadowLog.getLogsForTag("Xplode").stream().anyMatch(log -> log.msg.contains(text))
                && ShadowLog.getLogsForTag("Xplode").stream().anyMatch(log -> log.msg.contains("XPLODE CONFIGURATION ERROR"));
    }
}
