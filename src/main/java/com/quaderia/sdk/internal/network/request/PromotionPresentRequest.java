/*
 * Reports to the server that a promotion was shown. perform() runs postPresentation(), which
 * builds a JSON body from the promotion's tracking data, the breakpoint, the presented time and a
 * trackingList chosen by promotion type. It records that body as an analytics event, then signs
 * and POSTs it. Only a body that cannot be built throws RequestException. Network failures and
 * non-204 replies are tracked and logged, and the method still returns null. The MediaPromotion
 * constructor delegates to the main one and then sets videoPresented.
 */
package com.quaderia.sdk.internal.network.request;

import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.InterstitialPromotion;
import com.quaderia.sdk.internal.promo.model.MediaPromotion;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.HttpResponse;
import com.quaderia.sdk.internal.utils.SdkPrefs;
import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.network.RequestException;
import com.quaderia.sdk.internal.analytics.Analytics;
import sdk.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request responsible for informing the server about a promotion
 * being presented to the user.
 */
public final class PromotionPresentRequest extends NetworkRequest {

    /**
     * Both constructors pass this set, which holds only -1, to the superclass as the dependency
     * set.
     */
    private static final HashSet<Long> NO_DEPENDENCIES;

    private final String presentUrl;
    private final Promotion promotion;
    private final String breakpoint;
    private final boolean cacheDynamic;

    private final long presentedTime;
    /**
     * Stays false unless the MediaPromotion constructor sets it. It is sent only when the
     * promotion is a MediaPromotion.
     */
    private boolean videoPresented;
    /**
     * Read only for grid and recommended apps promotions. When it is null, their trackingList is
     * sent as an empty array.
     */
    private Set<String> trackingIds;

    static {
        NO_DEPENDENCIES = new HashSet<>();
        NO_DEPENDENCIES.add(-1l);
    }

    /**
     * Request which reports a promotion presentation.
     *
     * @param breakpoint       the breakpoint of the promotion
     * @param promotion        the promotion to be reported
     * @param cacheDynamic     whether to report the dynamic cache
     * @param presentationTime the presented time sent to the server
     * @param trackingIds      the tracking ids reported for grid and
     *                         recommended apps promotions
     */
    public PromotionPresentRequest(String breakpoint, Promotion promotion, boolean cacheDynamic, long presentationTime, Set<String> trackingIds) {
        super(-2l, NO_DEPENDENCIES);
        this.promotion = promotion;
        this.presentedTime = presentationTime;
        presentUrl = SdkPrefs.getInstance().baseUrl + "/promo_present";
        this.trackingIds = trackingIds;
        this.cacheDynamic = cacheDynamic;
        this.breakpoint = breakpoint;
    }

    public PromotionPresentRequest(String breakpoint, MediaPromotion promotion, boolean cacheDynamic, long presentationTime, boolean videoPresented) {
        // Passes null tracking ids, because a media promotion's list comes from its own
        // info.trackingId.
        this(breakpoint, promotion, cacheDynamic, presentationTime, null);
        this.videoPresented = videoPresented;
    }

    @Override
    public Object perform() throws RequestException {
        return postPresentation();
    }

    @Override
    public int getPriority() {
        // Same value as the app-start and badge requests; push registration uses 1500.
        return 500;
    }

    private Void postPresentation() throws RequestException {
        HttpURLConnection connection = null;
        BufferedOutputStream os = null;
        JSONObject data = new JSONObject();

        try {
            data.put("promotionTracking", promotion.getTrackingData());
            // The cache key is added only when it is asked for. Otherwise it is left out of the
            // body, not sent as false.
            if (cacheDynamic) {
                data.put("cache", "dyn");
            }
            data.put("breakpoint", breakpoint);
            data.put("presentedTime", presentedTime);
            if (promotion instanceof MediaPromotion) {
                // A MediaPromotion passed through the first constructor still gets this key, with
                // the value false.
                data.put("videoPresented", videoPresented);
            }

            // Put tracking list on request data.
            JSONArray trackingArray = new JSONArray();

            if (promotion instanceof InterstitialPromotion) {
                // Interstitial and media promotions each send a list with exactly one element,
                // their own info.trackingId.
                trackingArray.put(((InterstitialPromotion) promotion).info.trackingId);
            } else if (promotion instanceof MediaPromotion) {
                trackingArray.put(((MediaPromotion) promotion).info.trackingId);
            } else if (promotion instanceof GridPromotion || promotion instanceof RecommendedAppsPromotion) {
                if (trackingIds != null) {
                    // The ids are copied in the set's own iteration order, so a set of 3 ids gives
                    // an array of 3 elements.
                    for (String trackingId : trackingIds) {
                        trackingArray.put(trackingId);
                    }
                }
            } else {
                // Any other promotion type throws IllegalArgumentException. The JSONException
                // handler does not catch it, so it leaves perform() as it is, before any event is
                // tracked or a connection is opened.
                throw new IllegalArgumentException("Not implemented yet.");
            }
            data.put("trackingList", trackingArray);

        } catch (JSONException e) {
            Analytics.track("__/error/promotions/present/other", promotion.getKey(), e);
            Logger.log("Failed to create output JSON: " + e.getMessage());
            // A body that cannot be built stops the request with code -1 before the presentation
            // is tracked or a connection is made.
            throw new RequestException(-1);
        }

        Map<String, String> params = new HashMap<>();
        params.put("data", data.toString());
        // The event is tracked before the network call, so it is recorded even when the POST then
        // fails.
        Analytics.trackEvent("__/promotions/present", params, true);

        try {
            URL url = new URL(presentUrl);
            // Opens with the request's createdAt, not with the current time.
            connection = HttpHelper.open(url, createdAt);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type", "application/json");
            // data is not changed after it is built, so the text signed here matches the text
            // written below.
            HttpHelper.signBody(connection, data.toString());
            connection.connect();
            os = new BufferedOutputStream(connection.getOutputStream());
            os.write(data.toString().getBytes("UTF-8"));
            os.close();

            int responseCode = connection.getResponseCode();
            // Any status but 204 is recorded as an analytics error. Below 400 the method still logs
            // success and returns normally.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                HttpResponse response = HttpHelper.readResponse(connection);
                Analytics.track("__/error/promotions/present/network", promotion.getKey(), String.valueOf(responseCode), response.body);
            }
            // This line is also reached after a non-204 reply, so the log alone does not show
            // whether the server accepted the report.
            Logger.log("Signaled presentation of promotion with key " + breakpoint);
        } catch (IOException e) {
            // The IOException is tracked and logged, then swallowed, so the caller sees the same
            // null as on success.
            Analytics.track("__/error/promotions/present/other", promotion.getKey(), e);
            Logger.log("Failed to signal presentation of promotion with key " + breakpoint);
            Logger.log(e.toString());
        } finally {
            try {
                if (os != null) os.close();
                if (connection != null) connection.disconnect();
            } catch (IOException ignored) {
            }
        }

        return null;
    }
}
