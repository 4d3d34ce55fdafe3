/*
 * Resolves SDK subdirectories named "xpl" under the app's internal files and cache areas, creating
 * them when missing. It also opens app assets one at a time under a shared lock.
 */
package com.quaderia.sdk.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for dealing with storage
 */
public final class StorageUtils {

    static Lock lock = new Lock();

    public static File getPrivateDir(Context context) {
        File dir = new File(context.getFilesDir(), "xpl");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getCacheSubdir(Context context) {
        File dir = new File(context.getCacheDir(), "xpl");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Example: with write permission and mounted storage, the result is the external cache's
     * xpl/video; otherwise it is the internal cache's xpl/video.
     */
    public static File getVideoCacheDir(Context context) {
        File dir = getCacheSubdir(context);
        // getExternalCacheDir returns null when storage is unmounted; the internal cache is used
        // then.
        if (hasExternalStoragePermission(context) && context.getExternalCacheDir() != null) {
            dir = new File(context.getExternalCacheDir(), "xpl");
            if (!dir.exists())
                dir.mkdirs();
        }
        File videoDir = new File(dir, "video");
        if (!videoDir.exists())
            videoDir.mkdirs();
        return videoDir;
    }

    public static InputStream openAsset(Context context, final String assetName) throws IOException {
        // Every asset open takes the same monitor, so concurrent callers are serialized. The lock
        // covers only opening, not reading the returned stream.
        synchronized (lock) {
            return context.getAssets().open(assetName);
        }
    }

    public static boolean hasExternalStoragePermission(Context context) {
        return context.checkCallingOrSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty type whose only role is to serve as the monitor object for lock.
     */
    static final class Lock {
    }
}
