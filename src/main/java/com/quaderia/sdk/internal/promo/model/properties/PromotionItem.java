package com.quaderia.sdk.internal.promo.model.properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a grid or recommended-apps promotion: a name, an icon and where a tap leads. Icon
 * and target may be null.
 */
public final class PromotionItem {

    public final String name;
    public final String trackingId;
    public final PromotionImage icon;
    public final Target target;

    public PromotionItem(JSONObject json) throws JSONException {
        this.name = json.optString("name");
        this.trackingId = json.optString("trackingId");
        JSONObject icon = json.optJSONObject("icon");
        // An icon object without "url" throws, which fails this item and so the parse of the whole
        // promotion. An absent icon is null.
        this.icon = icon == null ? null : new PromotionImage(icon);
        JSONObject target = json.optJSONObject("target");
        this.target = target == null ? null : new Target(target);
    }
}
