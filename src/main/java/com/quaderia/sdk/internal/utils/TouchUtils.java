package com.quaderia.sdk.internal.utils;

/**
 * Touch helpers.
 */
public final class TouchUtils {

    private TouchUtils() {
    }

    /**
     * True when the finger moved no more than slop pixels either way between down and up.
     */
    public static boolean isTap(float downX, float upX, float downY, float upY, int slop) {
        // Each axis is checked on its own: with slop 8, a move of 6 px right and 6 px down is
        // still a tap.
        return Math.abs(upX - downX) <= slop && Math.abs(upY - downY) <= slop;
    }
}
