/*
 * Holds one process-wide DeviceInfo instance whose identifier fields start as null. It also offers
 * static helpers for screen size and CPU ABI.
 */
package com.quaderia.sdk.internal.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.DONUT)
public final class DeviceInfo {

    static DeviceInfo instance = new DeviceInfo();
    static DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
    /**
     * English symbols keep '.' as the separator whatever the device locale. "0.#" prints at most
     * one decimal and drops a trailing zero, so 3.0 becomes "3" and 1.5 stays "1.5".
     */
    static DecimalFormat decimalFormat = new DecimalFormat("0.#", decimalSymbols);
    String deviceId = null;
    public String advertisingId = null;

    public String installReferrer = null;
    public Boolean limitAdTracking = null;
    public String macAddress = null;
    public String deviceIdHash = null;
    public Boolean jailbroken = null;

    protected DeviceInfo() {

    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    /**
     * Picks the measuring call by API level: DisplayMetrics below HONEYCOMB_MR2, getRectSize up to
     * JELLY_BEAN_MR1, and getRealSize from then on. getRealSize reports the full display without
     * subtracting system decorations.
     */
    public static DisplaySize getDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplaySize size;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            size = new DisplaySize();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            size.width = metrics.widthPixels;
            size.height = metrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            size = new DisplaySize();
            Point realSize = new Point();
            display.getRealSize(realSize);
            size.width = realSize.x;
            size.height = realSize.y;
        } else {
            size = new DisplaySize();
            Rect realSize = new Rect();
            display.getRectSize(realSize);
            size.width = realSize.width();
            size.height = realSize.height();
        }
        return size;
    }

    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    /**
     * Plain holder for pixel width and height; the private constructor limits creation to code
     * inside DeviceInfo.
     */
    static final class DisplaySize {
        int width;
        int height;

        private DisplaySize() {
        }
    }
}
