package com.quaderia.sdk.internal.promo;

import android.content.Context;

import com.quaderia.sdk.internal.SettingsStore;
import com.quaderia.sdk.internal.utils.StorageUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The cache of promotion videos: one file per video url in the video cache directory. A video
 * counts as cached once its download has set the "downloaded" flag (MediaDownloadedFlagTask) and
 * the file is still there.
 */
public final class MediaCache {

    static final MediaCache instance = new MediaCache();

    public static MediaCache getInstance() {
        return instance;
    }

    public static File file(Context context, String key) {
        // The file is named by the key's hash code, so a url of any length or with any characters
        // gives a plain file name.
        return new File(StorageUtils.getVideoCacheDir(context), String.valueOf(key.hashCode()));
    }

    public static boolean isCached(Context context, String key) {
        // The flag is stored under the same hash-code name as the file. Both must hold, so a file
        // still being written, or a flag left after its file was evicted, does not count as
        // cached.
        return SettingsStore.getPreferences(context).getBoolean(String.valueOf(key.hashCode()), false)
                && file(context, key).exists();
    }

    /**
     * Deletes the oldest files until the cache holds at most maxBytes. valueCount is the number of
     * files per key, always 1.
     */
    public void initialize(Context context, long maxBytes, int valueCount) {
        File[] files = StorageUtils.getVideoCacheDir(context).listFiles();
        // listFiles gives null when the directory is missing or unreadable, and then there is
        // nothing to trim.
        if (files == null)
            return;

        // Oldest last-modified time first, so the loop below evicts the least recently written
        // files first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                return Long.compare(first.lastModified(), second.lastModified());
            }
        });

        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // Stops as soon as the total fits. For example, files of 40, 30 and 50 bytes, oldest
        // first, with maxBytes 80: only the 40-byte file is deleted, which leaves 80.
        for (int index = 0; index < files.length && total > maxBytes; index++) {
            total -= files[index].length();
            files[index].delete();
        }
    }
}
