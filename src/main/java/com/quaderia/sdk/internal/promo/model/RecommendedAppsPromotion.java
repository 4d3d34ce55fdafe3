package com.quaderia.sdk.internal.promo.model;

import com.quaderia.sdk.internal.promo.model.properties.PromotionItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of recommended apps. b and c are the two badge values the dock shows for it.
 */
public final class RecommendedAppsPromotion extends Promotion {

    public final List<PromotionItem> items;
    public final int b;
    public final int c;

    RecommendedAppsPromotion(JSONObject object, String json) throws JSONException {
        super(object, json);
        this.items = items(object);
        this.b = object.optInt("b");
        this.c = object.optInt("c");
    }
}
