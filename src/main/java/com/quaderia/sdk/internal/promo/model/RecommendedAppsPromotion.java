package com.quaderia.sdk.internal.promo.model;

import com.quaderia.sdk.internal.promo.model.properties.PromotionItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of recommended apps, with the counts of new and of all apps that the dock badge shows.
 */
public final class RecommendedAppsPromotion extends Promotion {

    public final List<PromotionItem> items;
    public final int newApps;
    public final int totalApps;

    RecommendedAppsPromotion(JSONObject object, String json) throws JSONException {
        super(object, json);
        this.items = items(object);
        // optInt gives 0 when a count is absent, and the dock shows no badge when there are 0 new
        // apps.
        this.newApps = object.optInt("b");
        this.totalApps = object.optInt("c");
    }
}
