package com.quaderia.sdk.internal.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes and dp to pixel conversion.
 */
public final class DisplayUtils {

    public static int dpToPx(int dp, float density) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 3 dp gives 5 px (4.5
        // rounds up).
        return Math.round(dp * density);
    }

    /**
     * The screen as {width, height} in pixels, in the current orientation.
     */
    public static int[] screenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
