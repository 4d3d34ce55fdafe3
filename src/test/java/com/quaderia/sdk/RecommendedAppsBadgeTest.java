/*
 * Checks that opening the "recommended_apps" promotion posts both of its tracking ids to
 * /recommended_apps_badge, and that the reply reaches the SDK's event bus as a PurchaseReceived
 * event. The subscriber is registered before the screen is shown, so it is already in place when
 * the reply is posted.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.promo.Promo;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsBadgeTest {

    @Test
    public void openingRecommendedAppsPostsTheBadgeRequest() throws Exception {
        Activity host = Promo.ready();
        // The subscriber may append from whatever thread the bus posts on while the test polls the
        // list's size.
        final List<JSONObject> answers = new CopyOnWriteArrayList<>();
        EventBus.getInstance().register(new Object() {
            @Subscribe
            public void on(PromotionEvents.PurchaseReceived event) {
                answers.add(event.value);
            }
        });
        PromotionActivity screen = Promo.show(host, "recommended_apps").get();
        assertNotNull(Promo.view(screen, "item:1"));
        String sent = TestHost.server.await("/recommended_apps_badge", 1, 5000).get(0).json().getJSONArray("trackingList").toString();
        // The pattern accepts either order of the two ids, ["ti-rec-a","ti-rec-b"] or
        // ["ti-rec-b","ti-rec-a"], so the test does not depend on the order in which the request
        // lists them.
        assertTrue(sent, sent.matches("\\[\"ti-rec-(a\",\"ti-rec-b|b\",\"ti-rec-a)\"]"));
        // Pumps the main looper until exactly one reply has arrived, and only then reads its
        // count.
        TestHost.await(() -> answers.size() == 1);
        assertEquals(2, answers.get(0).getInt("count"));
    }
}
