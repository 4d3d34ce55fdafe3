/*
 * Plays a cached video promotion from start to finish. The video URL points at a local HTTP server
 * that answers its first GET with 503 and every later one with 200 and four bytes, so the download
 * succeeds only on a retry. The test writes the breakpoint file itself through Promo.cache, shows
 * it, and waits until MediaCache holds the URL. It then fires the video's completion to reach the
 * end card and closes the screen, expecting the listener log to read present, video finished,
 * closed.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.VideoView;

import com.quaderia.sdk.internal.promo.MediaCache;
import com.quaderia.sdk.internal.promo.Promo;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoPromotionTest {

    @Test
    public void theVideoIsDownloadedWithRetriesAndPlayed() throws Exception {
        Activity host = Promo.ready();
        // Gives the connectivity shadow an active, connected Wi-Fi network while the download
        // runs.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Registers StatFs figures for the root directory: 1 << 20 = 1048576 blocks in total, with
        // 0 free and 0 available.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1 << 20, 0, 0);
        final AtomicInteger gets = new AtomicInteger();
        HttpServer media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        media.createContext("/", exchange -> {
            // Counts every request: count 1 gets a 503 with no body (length -1), and count 2 and
            // later get a 200 with a 4-byte body.
            boolean served = gets.incrementAndGet() > 1;
            exchange.sendResponseHeaders(served ? 200 : 503, served ? 4 : -1);
            exchange.getResponseBody().write(new byte[served ? 4 : 0]);
            exchange.close();
        });
        media.start();
        // Port 0 above lets the OS pick a free port, which is read back here.
        final String url = "http://127.0.0.1:" + media.getAddress().getPort() + "/trailer.mp4";
        // The settings give frequency "1", no reload or hash check, an empty hash and a
        // cacheExpiration of Long.MAX_VALUE.
        Promo.cache(host, "trailer", Promo.settings("1", false, false, ""),
                "{\"type\":\"video\",\"action\":\"Install\",\"info\":{\"trackingId\":\"ti-t\"},\"video\":{\"url\":\"" + url + "\"}}");

        ActivityController<PromotionActivity> screen = Promo.show(host, "trailer");
        TestHost.await(() -> MediaCache.isCached(host, url));
        // Stopped as soon as the file is cached so no later request can change the count; a count
        // of 2 means one failure and one retry.
        media.stop(0);
        assertEquals(2, gets.get());
        VideoView video = (VideoView) Promo.view(screen.get(), "video");
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Fires the shadow's stored completion listener as if playback had ended, which leads to
        // the end card and the "video finished" call.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertNotNull(Promo.view(screen.get(), "end_card"));
        Promo.close(screen);
        TestHost.await(() -> !Xplode.isPromotionOpen());
        assertEquals("[present trailer, video finished trailer, closed trailer]", TestHost.calls.toString());
    }
}
