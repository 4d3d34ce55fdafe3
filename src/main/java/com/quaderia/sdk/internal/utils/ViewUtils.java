/*
 * Reads screen facts for laying out the dock: whether the screen size class is large, how far the
 * window extends under the navigation bar, and fresh view ids.
 */
package com.quaderia.sdk.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowManager;

/**
 * Screen and view helpers for the promotion dock.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size class bits, so large and xlarge screens both count.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The height of the navigation bar when the window draws under it, else 0.
     */
    public static int getBottomInset(Activity activity) {
        // Without translucent navigation the window ends above the bar, so there is nothing to
        // inset.
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0) {
            return 0;
        }
        Resources resources = activity.getResources();
        // Looks up the platform dimension by name; an id of 0 means it is absent, and 0 is
        // returned.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
