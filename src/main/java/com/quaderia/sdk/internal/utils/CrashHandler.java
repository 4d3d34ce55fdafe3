package com.quaderia.sdk.internal.utils;

/**
 * Holds the SDK's uncaught-exception handler and the handler it replaced, to which every crash
 * is passed on.
 */
public final class CrashHandler {
    public Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Passed this holder rather than a handler, since previousHandler may be assigned after
     * construction.
     */
    public final Thread.UncaughtExceptionHandler uncaughtHandler = new CrashReporter(this);
}
