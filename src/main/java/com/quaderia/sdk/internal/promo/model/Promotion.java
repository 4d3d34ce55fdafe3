package com.quaderia.sdk.internal.promo.model;

import com.quaderia.sdk.internal.promo.model.properties.PromotionItem;
import com.quaderia.sdk.internal.promo.model.properties.Target;

import java.util.ArrayList;
import java.util.List;

import sdk.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A promotion as the server sends it. The "type" of the JSON picks the subclass; this class holds
 * what every type has: the dock image url, the texts and the target of a tap. The source JSON is
 * kept so a Breakpoint can parcel the promotion as text.
 */
public abstract class Promotion {

    public final String url;
    public final String key;
    public final String name;
    public final String title;
    public final String message;
    public final String actionLabel;
    public final Target target;
    final String tracking;
    final String json;

    Promotion(JSONObject object, String json) throws JSONException {
        // Null, not empty, when absent, so loadImage sees there is no dock image. The other texts
        // below fall back to the empty string.
        this.url = object.optString("url", null);
        this.key = object.optString("key");
        this.name = object.optString("name");
        this.title = object.optString("title");
        this.message = object.optString("message");
        this.actionLabel = object.optString("action");
        JSONObject target = object.optJSONObject("target");
        this.target = target == null ? null : new Target(target);
        this.tracking = object.optString("tracking");
        this.json = json;
    }

    /**
     * Returns null, and logs, when the JSON is malformed or names an unknown type.
     */
    public static Promotion fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // getString throws when "type" is absent, which lands in the catch and returns null.
            String type = object.getString("type");
            if ("interstitial".equals(type)) {
                return new InterstitialPromotion(object, json);
            } else if ("grid".equals(type)) {
                return new GridPromotion(object, json);
            } else if ("recommended_apps".equals(type)) {
                return new RecommendedAppsPromotion(object, json);
            } else if ("video".equals(type)) {
                return new MediaPromotion(object, json);
            }
            // An unknown type is logged as a warning rather than an error, and gives null like
            // malformed JSON.
            Logger.warn("Unknown promotion type [" + type + "].");
        } catch (JSONException e) {
            Logger.error(e, "Failed to parse promotion");
        }
        return null;
    }

    /**
     * Shared by the grid and recommended-apps types. An absent "items" gives an empty list, and an
     * entry that is not an object throws.
     */
    static List<PromotionItem> items(JSONObject object) throws JSONException {
        List<PromotionItem> items = new ArrayList<PromotionItem>();
        JSONArray array = object.optJSONArray("items");
        for (int index = 0; array != null && index < array.length(); index++) {
            items.add(new PromotionItem(array.getJSONObject(index)));
        }
        return items;
    }

    public String getKey() {
        return key;
    }

    public Object getTrackingData() {
        return tracking;
    }

    /**
     * True when everything the promotion needs to be shown is at hand.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Types that can only show as a full screen override this to return false.
     */
    public boolean isDockable() {
        return true;
    }
}
