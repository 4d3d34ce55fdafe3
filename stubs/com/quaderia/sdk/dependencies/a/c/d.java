// Stand-in for the repackaged image library's global logging switch.
package com.quaderia.sdk.dependencies.a.c;

/**
 * The image library's logging switch; the SDK turns the library's own logging off, so the SDK
 * printer is the only output.
 */
public final class d {
    public static volatile boolean logging = true;

    public static void a() {
        logging = false;
    }
}
