/*
 * Static switchboard for Android logcat output that also passes its enable and debug flags on to
 * FMLog, so one call toggles both paths. The logging methods here write only to logcat and never
 * reach the collector or CustomizedLogger.
 */
package com.ef.evc.classroom.logs;

import android.util.Log;

public class Logger {
    private static boolean enabled = true;
    private static boolean debugEnabled = false;

    /**
     * Passing false silences both this class and FMLog.
     */
    public static void setEnable(boolean enable) {
        enabled = enable;
        FMLog.init(enabled);
    }

    public static void setEnableDebug(boolean enabled) {
        debugEnabled = enabled;
        FMLog.setEnableDebug(enabled);
    }

    public static void i(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    /**
     * Debug output is written at info priority with "-d" appended to the tag, e.g. tag "Room"
     * appears as "Room-d", and needs both flags true.
     */
    public static void d(String tag, String message) {
        if (enabled && debugEnabled) {
            Log.i(tag + "-d", message);
        }
    }

    public static void i(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.i(tag, message, throwable);
        }
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.w(tag, message, throwable);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.e(tag, message, throwable);
        }
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (enabled && debugEnabled) {
            Log.i(tag + "-d", message, throwable);
        }
    }
}
