package com.quaderia.sdk.internal.promo.model.properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image of a promotion: its url, its kind (1 background, 2 rotated background) and, for an
 * image the server can resize, the size and mode to ask for.
 */
public final class PromotionImage {

    public final String url;
    public final int type;
    public final int width;
    public final int height;
    public final boolean resized;
    public final String resizeMode;

    /**
     * Throws JSONException if url is absent.
     */
    public PromotionImage(JSONObject json) throws JSONException {
        this.url = json.getString("url");
        // Missing numbers give 0 and a missing flag gives false. Type 0 matches neither background
        // kind, so imagesOfType(1) and imagesOfType(2) never return it.
        this.type = json.optInt("type");
        this.width = json.optInt("width");
        this.height = json.optInt("height");
        this.resized = json.optBoolean("resized");
        this.resizeMode = json.optString("resizeMode");
    }
}
