/*
 * Routes the logger's info and error calls to the Android log at info and error level under one
 * fixed tag.
 */
package com.quaderia.sdk.internal.utils;

import sdk.logging.Logger;

/**
 * Android specific logging mechanism
 */
public final class AndroidLogPrinter extends Logger.Printer {

    @Override
    public final void info(String format, Object... values) {
        android.util.Log.i("Xplode", format);
    }

    @Override
    public final void error(String format, Object... values) {
        android.util.Log.e("Xplode", format);
    }

}
