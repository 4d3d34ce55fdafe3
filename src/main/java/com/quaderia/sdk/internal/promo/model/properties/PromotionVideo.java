package com.quaderia.sdk.internal.promo.model.properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video of a media promotion. Its key is the video url, which also names the file in the media
 * cache.
 */
public final class PromotionVideo {

    public final String key;

    /**
     * Throws JSONException if url is absent, so a video always has a key.
     */
    public PromotionVideo(JSONObject json) throws JSONException {
        // The key is the url itself; MediaCache names the file by its hash code.
        this.key = json.getString("url");
    }
}
