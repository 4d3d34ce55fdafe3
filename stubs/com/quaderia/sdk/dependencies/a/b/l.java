// Stands in for the repackaged image library's image source (an address plus an optional
// server-side resize), written from the SDK's callers.
package com.quaderia.sdk.dependencies.a.b;

/**
 * Where an image is fetched from. A resized source asks the server for the size and mode as
 * query parameters.
 */
public final class l {

    public final String url;

    l(String url) {
        this.url = url;
    }

    /**
     * Builder of a source.
     */
    public static class a_2 {
        final String url;
        final int width;
        final int height;
        String mode;

        public a_2(String url) {
            this(url, 0, 0);
        }

        public a_2(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public a_2 a(String resizeMode) {
            this.mode = resizeMode;
            return this;
        }

        public l a() {
            if (width <= 0 || height <= 0) {
                return new l(url);
            }
            String query = "w=" + width + "&h=" + height + (mode == null || mode.isEmpty() ? "" : "&mode=" + mode);
            return new l(url + (url.indexOf('?') < 0 ? "?" : "&") + query);
        }
    }
}
