// Stands in for the repackaged image library's decode request, written from the SDK's callers.
package com.quaderia.sdk.dependencies.a.b.a;

/**
 * An image to decode: its source, the wanted size in pixels (0 = natural size) and how to fit it.
 */
public final class i {

    public final com.quaderia.sdk.dependencies.a.b.l source;
    public final int width;
    public final int height;
    public final l mode;

    public i(com.quaderia.sdk.dependencies.a.b.l source, int width, int height, l mode) {
        this.source = source;
        this.width = width;
        this.height = height;
        this.mode = mode;
    }

    public i(com.quaderia.sdk.dependencies.a.b.l source, l mode) {
        this(source, 0, 0, mode);
    }

    /**
     * The memory-cache key of the decoded bitmap.
     */
    public String key() {
        return source.url + "#" + width + "x" + height + ":" + mode;
    }
}
