package com.quaderia.sdk.internal.promo.model.properties;

import org.json.JSONObject;

/**
 * Reporting data of a promotion. A missing info object gives an empty tracking id.
 */
public final class PromotionInfo {

    public final String trackingId;

    public PromotionInfo(JSONObject json) {
        // Also empty when the object has no "trackingId".
        this.trackingId = json == null ? "" : json.optString("trackingId");
    }
}
