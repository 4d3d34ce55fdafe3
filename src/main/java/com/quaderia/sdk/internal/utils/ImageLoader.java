/*
 * Fetches images by URL into a file cache under the app's cache directory and decodes them into
 * bitmaps held in a memory cache sized in bytes. loadBitmap checks memory first; on a miss fetch
 * returns the cached file or downloads it, and decode sizes it to the request's width, height and
 * mode. preload and load run this work on the request threads, and load hands the bitmap to the
 * main thread. getInstance returns null until initialize has run.
 */
package com.quaderia.sdk.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.quaderia.sdk.dependencies.a.b.a.i;
import com.quaderia.sdk.dependencies.a.b.a.l;
import com.quaderia.sdk.internal.utils.tasks.TaskExecutor;

import sdk.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches promotion and push images: the downloaded bytes are kept in a disk cache under the
 * cache directory, decoded bitmaps in a memory cache.
 */
public final class ImageLoader {

    /**
     * Volatile so threads calling getInstance see the instance set inside the synchronized
     * initialize.
     */
    static volatile ImageLoader instance;

    final File directory;

    /**
     * Decoded bitmaps keyed by request.key(), filled only by loadBitmap.
     */
    final LruCache<String, Bitmap> memory;

    ImageLoader(File directory) {
        this.directory = directory;
        // The capacity is in bytes, an eighth of the heap limit, e.g. 256 MB gives 32 MB; the min
        // keeps it within int.
        this.memory = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counting bytes puts entries in the same unit as the capacity, so least recently
                // used bitmaps are evicted once their total exceeds it.
                return value.getByteCount();
            }
        };
    }

    public static synchronized void initialize(Context context) {
        // Only the first call creates the loader; later calls keep its directory.
        if (instance == null) {
            File directory = new File(context.getApplicationContext().getCacheDir(), "xplode_images");
            directory.mkdirs();
            instance = new ImageLoader(directory);
        }
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * Downloads each image into the disk cache, off the calling thread.
     */
    public void preload(final List<i> requests) {
        TaskExecutor.getInstance().executeRequest(() -> {
            for (i request : requests) {
                try {
                    // Only fills the disk cache; nothing is decoded or put in memory, and one
                    // failed image is logged while the loop goes on.
                    fetch(request.source.url);
                } catch (IOException e) {
                    Logger.info("Could not preload image " + request.source.url + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the decoded image, from the caches or the network, or null when it cannot be had.
     * Blocks, so it must not run on the main thread.
     */
    public Bitmap loadBitmap(i request) {
        // A memory hit returns without touching the disk.
        Bitmap bitmap = memory.get(request.key());
        if (bitmap != null) {
            return bitmap;
        }
        try {
            bitmap = decode(fetch(request.source.url), request);
        } catch (IOException e) {
            Logger.info("Could not load image " + request.source.url + ": " + e.getMessage());
            // Null here and for an undecodable file, so callers cannot tell the two apart.
            return null;
        }
        if (bitmap != null) {
            // Null results are not cached, so a later call tries again.
            memory.put(request.key(), bitmap);
        }
        return bitmap;
    }

    /**
     * Loads the image off the main thread and sets it on the view on the main thread.
     */
    public void load(final i request, final ImageView view) {
        TaskExecutor.getInstance().executeRequest(() -> {
            final Bitmap bitmap = loadBitmap(request);
            if (bitmap != null) {
                // The view is changed only on the main thread; when loading fails it keeps its
                // current image.
                TaskExecutor.getInstance().post(() -> view.setImageBitmap(bitmap));
            }
        });
    }

    File fetch(String url) throws IOException {
        // Named by the hex hash of the URL, e.g. a hash of -1 gives "ffffffff"; a URL always maps
        // to the same file, so an existing file is served with no request.
        File file = new File(directory, Integer.toHexString(url.hashCode()));
        if (file.exists()) {
            return file;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 is a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status " + connection.getResponseCode());
            }
            // The download goes to a temp file in the same directory and is renamed when complete,
            // so the final name, which exists() treats as cached, never holds a partial file.
            File temp = File.createTempFile("img", ".tmp", directory);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("could not store " + file);
            }
            return file;
        } finally {
            // Runs on every path, including thrown errors.
            connection.disconnect();
        }
    }

    /**
     * Decodes sampled down to the wanted size, then scales: mode a fits inside it, mode b fills it
     * and crops the middle. A wanted size of 0 keeps the natural size.
     */
    static Bitmap decode(File file, i request) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only reads the size and allocates no pixels.
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int width = options.outWidth;
        int height = options.outHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        if (request.width > 0 && request.height > 0) {
            // Doubles the sample while the halved size still covers the wanted one: 2000x1000
            // wanted at 400x200 gives 4, decoding about 500x250.
            while (width / (options.inSampleSize * 2) >= request.width && height / (options.inSampleSize * 2) >= request.height) {
                options.inSampleSize *= 2;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        // With no wanted size the decoded bitmap is returned as is.
        if (bitmap == null || request.width <= 0 || request.height <= 0) {
            return bitmap;
        }
        float scaleX = (float) request.width / bitmap.getWidth();
        float scaleY = (float) request.height / bitmap.getHeight();
        // Fill: 500x250 wanted at 200x200 gives scale 0.8, a centred 250x250 crop starting at x
        // 125, then scaled to 200x200.
        if (request.mode == l.b) {
            float scale = Math.max(scaleX, scaleY);
            int w = Math.max(1, Math.round(request.width / scale));
            int h = Math.max(1, Math.round(request.height / scale));
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2,
                    Math.min(w, bitmap.getWidth()), Math.min(h, bitmap.getHeight()));
            return Bitmap.createScaledBitmap(cropped, request.width, request.height, true);
        }
        // Fit: the same 500x250 at 200x200 uses scale 0.4 and gives 200x100.
        float scale = Math.min(scaleX, scaleY);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
