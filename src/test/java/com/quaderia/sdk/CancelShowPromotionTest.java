/*
 * Schedules two promotion loads against a local ServerSocket, accepts both connections and calls
 * cancelShowPromotion while neither has an answer. Each connection is then answered with 204 No
 * Content once its headers are read. The grid load must end as cancelled and the dock load as
 * failed with NO_PROMOTION.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.network.request.PromotionLoadRequest;
import com.quaderia.sdk.internal.promo.Promo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class CancelShowPromotionTest {

    @Test
    public void cancelShowPromotionCancelsTheLoadsOfPromotions() throws Exception {
        Activity host = Promo.ready();
        // Port 0 picks a free port, the backlog of 2 fits both loads, and the 10 second timeout
        // makes accept fail instead of hanging.
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/load_promotion?breakpoint=";
        XplodeSdk.getPromotionManager().scheduleRequest(host, new PromotionLoadRequest(url + "grid", host, "grid", 1));
        XplodeSdk.getPromotionManager().scheduleRequest(host, new PromotionLoadRequest(url + "dock", host, "dock", 3));
        // Both connections are taken before the cancel, so it reaches requests already in flight.
        Socket[] loads = {server.accept(), server.accept()};
        Xplode.cancelShowPromotion();
        for (Socket load : loads) {
            BufferedReader request = new BufferedReader(new InputStreamReader(load.getInputStream()));
            // Reads up to the blank line that ends the request headers before answering.
            while (!request.readLine().isEmpty()) {
            }
            load.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            load.close();
        }
        TestHost.await(() -> TestHost.calls.size() == 2);
        // The TreeSet sorts the calls, so the order the two callbacks arrive in does not matter.
        assertEquals("[cancelled grid, failed dock NO_PROMOTION]", new TreeSet<>(TestHost.calls).toString());
    }
}
