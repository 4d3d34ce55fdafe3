package com.quaderia.sdk.internal.promo.model;

import com.quaderia.sdk.internal.promo.model.properties.PromotionItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A promotion showing a grid of items, each with its own icon and target.
 */
public final class GridPromotion extends Promotion {

    public final List<PromotionItem> items;

    GridPromotion(JSONObject object, String json) throws JSONException {
        super(object, json);
        // A missing "items" array gives an empty list, not null. A malformed item throws.
        this.items = items(object);
    }
}
