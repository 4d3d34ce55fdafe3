package com.quaderia.sdk.internal.promo;

import android.content.Context;
import android.text.TextUtils;

import com.quaderia.sdk.dependencies.a.b.a.i;
import com.quaderia.sdk.dependencies.a.b.l;
import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.promo.model.properties.BreakpointSettings;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.promo.model.properties.PromotionItem;
import com.quaderia.sdk.internal.utils.DisplayUtils;
import com.quaderia.sdk.internal.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import sdk.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The breakpoint cache: one gzip file per breakpoint, named after it, holding
 * {"name", "settings", "promotion"} with settings and promotion as JSON strings (written by
 * BreakpointCachingTask). Also builds the image requests that preload a promotion's images.
 */
public final class BreakpointStorage {

    /**
     * Creates the cache directory once the SDK has a context.
     */
    public static void ensureInitialized() {
        Context context = XplodeSdk.getContext();
        if (context != null) {
            // Called only for its side effect of creating the directory.
            directory(context);
        }
    }

    public static File directory(Context context) {
        File dir = new File(StorageUtils.getCacheSubdir(context), "breakpoints");
        // Created on first use, and every lookup passes through here.
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Returns null when nothing readable is stored under the name. Settings that do not parse
     * give a breakpoint without settings, a promotion that does not parse one without promotion.
     */
    static Breakpoint load(Context context, String name) {
        // The file name is the breakpoint name exactly as given.
        File file = new File(directory(context), name);
        if (!file.isFile())
            return null;

        try {
            JSONObject json = new JSONObject(read(file));
            BreakpointSettings settings = null;
            // optString gives "" for a missing key, so missing and empty both mean no settings.
            String encodedSettings = json.optString("settings");
            if (!TextUtils.isEmpty(encodedSettings)) {
                try {
                    settings = new BreakpointSettings(encodedSettings);
                } catch (IllegalArgumentException e) {
                    Logger.warn("Invalid settings in cached breakpoint " + name);
                }
            }
            String encodedPromotion = json.optString("promotion");
            Promotion promotion = TextUtils.isEmpty(encodedPromotion) ? null : Promotion.fromJson(encodedPromotion);
            return new Breakpoint(name, settings, promotion);
        } catch (IOException | JSONException e) {
            Logger.error(e, "Failed to read cached breakpoint " + name);
            return null;
        }
    }

    public static BreakpointSettings loadSettings(Context context, String name) {
        Breakpoint breakpoint = load(context, name);
        return breakpoint == null ? null : breakpoint.settings;
    }

    private static String read(File file) throws IOException {
        // The whole file is decompressed into memory before parsing.
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The stored JSON is decoded as UTF-8.
            return out.toString("UTF-8");
        }
    }

    /**
     * A resized image is asked for at its size and mode, any other one as it is.
     */
    public static l imageSource(PromotionImage image) {
        return image.resized
                ? new l.a_2(image.url, image.width, image.height).a(image.resizeMode).a()
                : new l.a_2(image.url).a();
    }

    /**
     * Only item icons are preloaded for this kind of promotion.
     */
    static void addGridImages(Context context, GridPromotion promotion, List images) {
        addItemIcons(context, promotion.items, images);
    }

    static void addRecommendedAppsImages(Context context, RecommendedAppsPromotion promotion, List images) {
        addItemIcons(context, promotion.items, images);
    }

    /**
     * Each item icon is decoded at 60dp square, like the icon of an interstitial.
     */
    @SuppressWarnings("unchecked")
    private static void addItemIcons(Context context, List<PromotionItem> items, List images) {
        int iconSize = DisplayUtils.dpToPx(60, context.getResources().getDisplayMetrics().density);
        for (PromotionItem item : items) {
            // Items without an icon add nothing.
            if (item.icon != null) {
                images.add(new i(imageSource(item.icon), iconSize, iconSize,
                        com.quaderia.sdk.dependencies.a.b.a.l.a));
            }
        }
    }
}
