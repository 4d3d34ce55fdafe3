package com.quaderia.sdk.internal.promo.model;

import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.promo.model.properties.PromotionInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A full-screen promotion: background images, an icon and one target. Shown only as a screen,
 * never in the dock.
 */
public final class InterstitialPromotion extends Promotion {

    public final PromotionImage icon;
    public final PromotionInfo info;
    final List<PromotionImage> images = new ArrayList<PromotionImage>();

    InterstitialPromotion(JSONObject object, String json) throws JSONException {
        super(object, json);
        JSONObject icon = object.optJSONObject("icon");
        this.icon = icon == null ? null : new PromotionImage(icon);
        // PromotionInfo accepts a null object, so info is never null, unlike icon.
        this.info = new PromotionInfo(object.optJSONObject("info"));
        JSONArray array = object.optJSONArray("images");
        // A missing "images" array leaves the list empty. An entry without "url" throws, and
        // fromJson then returns null for the whole promotion.
        for (int index = 0; array != null && index < array.length(); index++) {
            images.add(new PromotionImage(array.getJSONObject(index)));
        }
    }

    /**
     * The images of one kind, in the order the server sent them: 1 background, 2 rotated
     * background.
     */
    public List<PromotionImage> imagesOfType(int type) {
        List<PromotionImage> result = new ArrayList<PromotionImage>();
        for (PromotionImage image : images) {
            // Images of other types are skipped, so a type nobody sent gives an empty list.
            if (image.type == type) {
                result.add(image);
            }
        }
        return result;
    }

    @Override
    public boolean isDockable() {
        return false;
    }
}
