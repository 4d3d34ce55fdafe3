/*
 * Initializes the media cache with a size limit and then records a true flag in the SDK's settings
 * preferences. The flag's key is the hash of the request's action string. The cache size is
 * 50,000,000 bytes when external storage permission is held, and otherwise an eighth of the system
 * partition's total size.
 */
package com.quaderia.sdk.internal.promo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.quaderia.sdk.internal.SettingsStore;
import com.quaderia.sdk.internal.XplodeSdk;
import com.quaderia.sdk.internal.events.PromotionEvents;
import com.quaderia.sdk.internal.utils.StorageUtils;

import sdk.logging.Logger;

/**
 * Marks a media URL as "media pre-downloaded".
 */
final class MediaDownloadedFlagTask implements Runnable
{

    final PromotionManager manager;
    final PromotionEvents.ActivityReference request;

    MediaDownloadedFlagTask(PromotionManager parent, PromotionEvents.ActivityReference request)
    {
        manager = parent;
        this.request = request;
    }

    @Override
    public final void run()
    {
        Context context = XplodeSdk.getInstance().getContext();

        MediaCache cache = MediaCache.getInstance();

        long cacheSize = 50000000;
        if (!StorageUtils.hasExternalStoragePermission(context))
        {
            //Use 1/8th of the file system's total size.
            StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            long totalBytes;
            // The long getters exist only from API 18; the long casts avoid overflow on older
            // devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                totalBytes = (stat.getBlockCountLong() * stat.getBlockSizeLong());
            }
            else
            {
                totalBytes = (long) stat.getBlockCount() * (long) stat.getBlockSize();
            }

            // For example, a 4,000,000,000-byte partition gives a 500,000,000-byte cache.
            cacheSize = totalBytes / 8;
        }

        cache.initialize(context, cacheSize, 1);

        // String.hashCode can be negative, so keys look like 12345 or -12345, and different
        // strings with equal hashes share one flag.
        String key = String.valueOf(request.action.hashCode());

        Logger.debug("Set media downloaded flag with key [" + key + "] for breakpoint [" + request.title + "].");

        SharedPreferences.Editor editor = SettingsStore.getPreferences(context).edit();
        editor.putBoolean(key, true);
        // commit writes the change synchronously on the calling thread.
        editor.commit();
    }
}
