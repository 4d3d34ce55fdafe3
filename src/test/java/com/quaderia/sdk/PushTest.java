/*
 * Tests how push messages become notifications and what a tap does. message builds a RECEIVE
 * intent for the app's own package. deliver broadcasts it, idles the main looper so the receiver
 * runs and then runs the started service through handle. tap sends the notification's content
 * intent and handles the service that it starts. Tests chain these calls as deliver then tap.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static Intent message(String type) {
        // The "type" extra selects the handling: "quaderia" messages are shown, while "other" is
        // dropped per otherMessagesAreDropped.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(TestHost.app.getPackageName()).putExtra("type", type);
    }

    /** The system delivers the message to the receiver, then runs the service it started; returns notification 0. */
    static Notification deliver(Intent message) {
        TestHost.app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        // The service the receiver started is run here, because Robolectric only records started
        // services.
        handle(shadowOf(TestHost.app).getNextStartedService());
        // The wake lock must be released once the service has handled the message.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Returns null when no notification 0 was posted, which otherMessagesAreDropped relies on.
        return shadowOf(TestHost.app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    static void handle(Intent intent) {
        // Calls onHandleIntent directly on the test thread after create, so the work finishes
        // before this returns.
        Robolectric.buildIntentService(XplodePushService.class, intent).create().get().onHandleIntent(intent);
    }

    static void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        handle(shadowOf(TestHost.app).getNextStartedService());
    }

    @Test
    public void messageBecomesNotification() throws Exception {
        TestHost.start();
        String media = TestHost.server.baseUrl() + "/media/";
        Notification n = deliver(message("quaderia").putExtra("title", "Sale").putExtra("tickerTitle", "Sale on")
                .putExtra("description", "Half off").putExtra("bigDescription", "Today only").putExtra("count", "3")
                .putExtra("bigImageUrl", media + "grid-a.png").putExtra("imageUrl", media + "rec-a.png"));
        // title maps to the title, description to the text, bigDescription to the summary,
        // tickerTitle to the ticker and count to the number, which gives "Sale Half off Today only
        // Sale on 3".
        assertEquals("Sale Half off Today only Sale on 3", n.extras.get(Notification.EXTRA_TITLE) + " " + n.extras.get(Notification.EXTRA_TEXT)
                + " " + n.extras.get(Notification.EXTRA_SUMMARY_TEXT) + " " + n.tickerText + " " + n.number);
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(n.getLargeIcon());
        // Both image URLs are fetched from the test server, the big image first.
        assertEquals("[GET /media/grid-a.png, GET /media/rec-a.png]", TestHost.server.requests().toString());
        n = deliver(message("quaderia").putExtra("title", "News").putExtra("bigDescription", "All of it"));
        // Without image URLs, bigDescription becomes the big text.
        assertEquals("All of it", String.valueOf(n.extras.get(Notification.EXTRA_BIG_TEXT)));
    }

    @Test
    public void otherMessagesAreDropped() throws Exception {
        TestHost.start();
        assertNull(deliver(message("other").putExtra("title", "x")));
        // A "quaderia" message with message_type deleted_messages posts no notification either.
        assertNull(deliver(message("quaderia").putExtra("message_type", "deleted_messages")));
    }

    @Test
    public void tapWithoutUriOpensTheLaunchActivity() throws Exception {
        TestHost.start();
        ComponentName main = new ComponentName(TestHost.app, "host.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering host.Main with a launcher filter gives the tap a launch activity to fall
        // back on.
        shadowOf(TestHost.app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(TestHost.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        tap(deliver(message("quaderia").putExtra("title", "Hi")));
        assertEquals(main, shadowOf(TestHost.app).getNextStartedActivity().getComponent());
    }
}
