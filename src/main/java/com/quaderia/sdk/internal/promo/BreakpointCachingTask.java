/*
 * Caches one received breakpoint and then, depending on the request type, presents it. The context
 * and the activity come from two separate held references in the request. The settings and
 * promotion are rebuilt from the same JSON strings that were written. Type 4 posts a PresentTask,
 * type 3 preloads through the manager and type 0 presents at once. A video promotion whose media
 * is not yet in MediaCache is not presented.
 */
package com.quaderia.sdk.internal.promo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.MediaPromotion;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.properties.BreakpointSettings;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import sdk.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that writes a received breakpoint to the gzip cache and,
 * depending on the request type, presents it.
 */
final class BreakpointCachingTask implements Runnable
{

    final PromotionManager manager;
    final PromotionEvents.ViewState request;

    BreakpointCachingTask(PromotionManager parent, PromotionEvents.ViewState request)
    {
        manager = parent;
        this.request = request;
    }

    @Override
    public final void run()
    {
        // The context comes from the request's view reference; once that reference has been
        // cleared, nothing is cached or shown.
        Context context = request.view == null ? null : (Context) request.view.get();

        if (context == null)
            return;

        // Runs before BreakpointStorage.directory is used below.
        BreakpointStorage.ensureInitialized();

        // The request's action, detail and message fields carry the encoded settings, the encoded
        // promotion and the breakpoint name.
        String encodedSettings = request.action;
        String encodedPromotion = request.detail;
        final String breakpointName = request.message;

        // Requests of type 2 are not written to the cache.
        if (request.type != 2)
        {
            Logger.debug("Caching breakpoint " + breakpointName);

            try
            {
                // Settings and promotion go in as JSON strings, not as nested objects. An empty or
                // null part is left out, so a request with only a name caches an object holding
                // just the name.
                JSONObject breakpoint = new JSONObject();
                breakpoint.put("name", breakpointName);
                if (!TextUtils.isEmpty(encodedSettings))
                {
                    breakpoint.put("settings", encodedSettings);
                }
                if (!TextUtils.isEmpty(encodedPromotion))
                {
                    breakpoint.put("promotion", encodedPromotion);
                }

                // There is one file per breakpoint name, and FileOutputStream truncates it, so a
                // newer payload for the same name replaces the old file.
                File cache = new File(BreakpointStorage.directory(context), breakpointName);

                String breakpointAsString = breakpoint.toString();

                GZIPOutputStream out = null;
                try
                {
                    out = new GZIPOutputStream(new FileOutputStream(cache));
                    out.write(breakpointAsString.getBytes("UTF-8"));
                }
                finally
                {
                    // Closing writes the gzip trailer, so the file is complete only after close.
                    // An IOException from close reaches the catch below just like one from write.
                    if (out != null)
                        out.close();
                }
            }
            catch (JSONException e)
            {
                // Failures are only logged, and the task still goes on to present from the
                // in-memory strings.
                Logger.error(e, "Failed to cache breakpoint " + breakpointName);
            }
            catch (IOException e)
            {
                Logger.error(e, "Failed to cache breakpoint " + breakpointName);
            }
        }

        // Both parts are needed to build a Breakpoint, so a name-only or partial payload stops
        // here after it has been cached.
        if (TextUtils.isEmpty(encodedSettings) || TextUtils.isEmpty(encodedPromotion))
            return;

        BreakpointSettings settings = new BreakpointSettings(encodedSettings);
        Promotion promotion = Promotion.fromJson(encodedPromotion);

        // Prepare the promotion's images when the settings ask for it.
        if (request.type != 2 && settings.cacheResources)
        {
            // Images are prepared for every type other than 2, including types that are not
            // presented below.
            manager.prepareImages(context, breakpointName, promotion);
        }

        // Only request types 0, 3 and 4 are presented.
        if (request.type != 0
                && request.type != 3
                && request.type != 4)
            return;

        // The activity comes from a different reference than the context, so caching can succeed
        // while presenting is skipped.
        Activity activity = request.activity == null ? null : (Activity) request.activity.get();

        // Nothing to present without an activity.
        if (activity == null)
            return;

        final Breakpoint breakpoint = new Breakpoint(breakpointName, settings, promotion);

        // A media promotion passes if it has no video or if its video key is already in
        // MediaCache. Otherwise presenting is skipped with no event posted, though the breakpoint
        // stays cached.
        if (promotion instanceof MediaPromotion)
        {
            String cachedMediaUri = null;
            if (((MediaPromotion) promotion).video != null)
            {
                cachedMediaUri = ((MediaPromotion) promotion).video.key;
            }

            if (cachedMediaUri != null &&
                    !MediaCache.isCached(context, cachedMediaUri))
            {
                Logger.info("Video promotion [" + breakpoint.name + "] does " +
                        "not have video downloaded yet, skipping present...");
                return;
            }
        }

        // Type 4 runs PresentTask later on TaskExecutor, type 3 hands the breakpoint to the
        // manager's preload, and type 0 presents immediately with false as the last argument.
        switch (request.type)
        {
            case 4:
                Logger.info("Dock promotion [" + breakpoint.name + "] updated.");
                PresentTask task = new PresentTask(manager, activity, breakpoint);
                TaskExecutor.getInstance().post(task);
                break;
            case 3:
                Logger.info("Dock promotion [" + breakpoint.name + "] loaded.");
                manager.preloadPromotion(breakpoint, activity);
                break;
            case 0:
                Logger.info("Showing promotion [" + breakpoint.name + "].");
                manager.presentPromotion(activity, breakpoint, false);
                break;
        }
    }
}
