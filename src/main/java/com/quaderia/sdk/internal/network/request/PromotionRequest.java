/*
 * Network request that posts a JSON report of an action on a promotion to baseUrl + "/promo_click"
 * and succeeds only on a 204 answer. The three constructors differ only in which optional field
 * they set: none, type, or videoFlag for a MediaPromotion. Failures post no bus event; they are
 * logged and thrown as RequestException with -1 (body not built), 3 (other status) or -2
 * (IOException).
 */
package com.quaderia.sdk.internal.network.request;

import com.quaderia.sdk.internal.network.NetworkRequest;
import com.quaderia.sdk.internal.network.RequestException;
import com.quaderia.sdk.internal.promo.model.MediaPromotion;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.SdkPrefs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

import sdk.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports an action on a promotion (a click) to the server, POST /promo_click. The type of the
 * action, or for a video whether it was played, is sent only when the caller gives one.
 */
public final class PromotionRequest extends NetworkRequest {

    /**
     * Passed to the superclass as the dependency set, like the other promotion requests.
     */
    private static final Set<Long> APP_STARTED = Collections.singleton(-1L);

    private final String clickUrl;
    private final String breakpoint;
    private final Promotion promotion;
    private final boolean cacheDynamic;
    private final long time;
    private final boolean flag;
    private final String target;
    /**
     * Null unless set by a constructor; a null type or videoFlag leaves its key out of the body.
     */
    private Integer type;
    private Boolean videoFlag;

    public PromotionRequest(String breakpoint, Promotion promotion, boolean cacheDynamic, long time, boolean flag, String target) {
        super(-2L, APP_STARTED);
        this.clickUrl = SdkPrefs.getInstance().baseUrl + "/promo_click";
        this.breakpoint = breakpoint;
        this.promotion = promotion;
        this.cacheDynamic = cacheDynamic;
        this.time = time;
        this.flag = flag;
        this.target = target;
    }

    public PromotionRequest(String breakpoint, Promotion promotion, boolean cacheDynamic, long time, boolean flag, String target, int type) {
        this(breakpoint, promotion, cacheDynamic, time, flag, target);
        this.type = type;
    }

    /**
     * Delegates to the Promotion constructor, so the MediaPromotion is stored and tracked like any
     * promotion.
     */
    public PromotionRequest(String breakpoint, MediaPromotion promotion, boolean cacheDynamic, long time, boolean flag, String target, boolean videoFlag) {
        this(breakpoint, promotion, cacheDynamic, time, flag, target);
        this.videoFlag = videoFlag;
    }

    @Override
    public int getPriority() {
        return 500;
    }

    @Override
    public Object perform() throws RequestException {
        // No cancellation check is made, so once run the report is always attempted.
        String body;
        try {
            JSONObject data = new JSONObject();
            // org.json's put drops the key when the value is null, so null tracking data or a null
            // target is simply absent from the body.
            data.put("promotionTracking", promotion.getTrackingData());
            data.put("breakpoint", breakpoint);
            // False sends no cache key at all rather than a different value.
            if (cacheDynamic) {
                data.put("cache", "dyn");
            }
            data.put("time", time);
            data.put("flag", flag);
            data.put("target", target);
            if (type != null) {
                // For example, type 2 with cacheDynamic false gives the keys promotionTracking,
                // breakpoint, time, flag, target and type:2, with no cache or videoFlag.
                data.put("type", type.intValue());
            }
            if (videoFlag != null) {
                data.put("videoFlag", videoFlag.booleanValue());
            }
            body = data.toString();
        } catch (JSONException e) {
            Logger.warn("Failed to create output JSON: " + e.getMessage());
            throw new RequestException(-1);
        }

        HttpURLConnection connection = null;
        try {
            connection = HttpHelper.open(new URL(clickUrl), createdAt);
            HttpHelper.postJson(connection, body);
            int status = connection.getResponseCode();
            // A 200 counts as failure code 3; the response body is never read.
            if (status != HttpURLConnection.HTTP_NO_CONTENT) {
                Logger.warn("Reporting action on promotion " + breakpoint + " returned status " + status);
                throw new RequestException(3);
            }
            Logger.info("Signaled action on promotion " + breakpoint);
            return null;
        } catch (IOException e) {
            Logger.warn("Failed to signal action on promotion " + breakpoint + ": " + e);
            throw new RequestException(-2);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
