/*
 * Parses a video promotion from its JSON and reports it ready when it has no video, or when the
 * media cache has the video's downloaded flag set and its file still exists.
 */
package com.quaderia.sdk.internal.promo.model;

import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.promo.MediaCache;
import com.quaderia.sdk.internal.promo.model.properties.PromotionInfo;
import com.quaderia.sdk.internal.promo.model.properties.PromotionVideo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video promotion. It is ready only once its video is in the media cache.
 */
public final class MediaPromotion extends Promotion {

    public final PromotionVideo video;
    public final PromotionInfo info;

    MediaPromotion(JSONObject object, String json) throws JSONException {
        super(object, json);
        JSONObject video = object.optJSONObject("video");
        // A missing video object leaves video null. A video object without url makes
        // PromotionVideo throw, so Promotion.fromJson returns null.
        this.video = video == null ? null : new PromotionVideo(video);
        this.info = new PromotionInfo(object.optJSONObject("info"));
    }

    @Override
    public boolean isReady() {
        // MediaCache.isCached looks up both the flag and the file by the hash code of video.key.
        return video == null || MediaCache.isCached(XplodeSdk.getContext(), video.key);
    }
}
