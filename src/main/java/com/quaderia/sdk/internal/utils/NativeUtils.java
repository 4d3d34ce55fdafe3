/*
 * Loads a native image-blur library and blurs a Bitmap through it. getLibraryFile copies the
 * ABI-specific library from app assets into the private storage dir once per library version.
 * loadNativeLibrary loads that copy or falls back to a library packaged with the app. The blur
 * methods check the bitmap before calling the native bip routine. Both synchronized methods lock
 * the class, so extraction and loading happen on one thread at a time.
 */
package com.quaderia.sdk.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import sdk.logging.Logger;

@SuppressWarnings("all")
public class NativeUtils {

    static boolean loaded = false;
    /**
     * This value is part of the extracted file name, so raising it means the existing copy no
     * longer matches. The next call then deletes the old copies and extracts again.
     */
    static int libVersion = 3;

    public static synchronized File getLibraryFile(final Context context) {
        File libraryDir = StorageUtils.getPrivateDir(context);
        final File libraryFile = new File(libraryDir,
                "libxplode." + DeviceInfo.getInstance().getCpuAbi() + "." + libVersion + ".so");
        if (libraryFile.exists())
            return libraryFile;
        // Reached only when the current name is absent. Every file sharing the prefix, such as one
        // with a different libVersion, is removed before extracting.
        for (File f : StorageUtils.getPrivateDir(context).listFiles()) {
            if (f.getName().startsWith("libxplode")) {
                f.delete();
            }
        }
        FileOutputStream out = null;
        InputStream in = null;
        try {
            in = StorageUtils.openAsset(context,
                    "xplode/libs/" + DeviceInfo.getInstance().getCpuAbi() + "/libxplode.so");

            out = new FileOutputStream(libraryFile);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            Logger.log("Failed to extract library!", e);
            // Removes a partly written file so a later call does not find it through exists() and
            // load a truncated library.
            libraryFile.delete();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {

            }
        }
        return libraryFile;
    }

    private static synchronized boolean loadNativeLibrary(final Context context) {
        if (!loaded) {
            File libraryFile = getLibraryFile(context);
            // A null file means extraction failed, so the loader tries the copy in the app's own
            // native library directory instead.
            if (libraryFile == null) {
                try {
                    System.loadLibrary("xplode");
                    Logger.log("Loaded natively attached libxplode.so.");
                } catch (UnsatisfiedLinkError error) {
                    Logger.log("Xplode native acceleration library not available!", error);
                    return false;
                }
            } else {
                try {
                    System.load(libraryFile.getAbsolutePath());
                } catch (UnsatisfiedLinkError error) {
                    Logger.log("Xplode native acceleration library not available!", error);
                    return false;
                }
            }
            // Set only after a successful load; after a failure, the next blur call tries loading
            // again.
            loaded = true;
        }
        return true;
    }

    private static native void bip(Bitmap bmp, int startY, int endY, int radius, int saturation, boolean isFullHd);

    public static void blurBitmap(Context context, Bitmap input, int radius) {
        blurBitmapRange(context, input, input.getHeight(), radius, false);
    }

    public static void blurBitmapTop(Context context, Bitmap input, int radius) {
        blurBitmapRange(context, input, 0, radius, false);
    }

    /**
     * Does nothing when the library cannot be loaded. Otherwise, an immutable bitmap throws, a
     * bitmap only 1 pixel wide or high is left alone, and endY must be 0 or between 1 and the
     * height. Example: on a 100-pixel-high bitmap, endY 150 throws while 100 is accepted.
     */
    public static void blurBitmapRange(Context context, Bitmap input, int endY, int radius, boolean isFullHd) {
        if (loadNativeLibrary(context)) {
            if (!input.isMutable()) {
                throw new IllegalArgumentException("Blurred bitmap must be mutable!");
            } else if (input.getWidth() <= 1 || input.getHeight() <= 1) {
                return;
            }
            if (input.getHeight() <= 0) {
                throw new IllegalArgumentException("Starting Y for blurring is out of bounds.");
            }
            if ((endY != 0) && ((endY < 0) || (endY > input.getHeight())))
                throw new IllegalArgumentException("Ending Y must be greater than starting Y and not greater than image height.");
            // A radius of zero or less leaves the bitmap unchanged; the native call receives rows
            // from 0 up to endY.
            if (radius > 0) {
                int w = 0;
                int h = endY;

                int saturation = 0;
                saturation = Math.max(-255, saturation);
                saturation = Math.min(255, saturation);

                bip(input, w, h, radius, saturation, isFullHd);
            }
        }
    }
}
