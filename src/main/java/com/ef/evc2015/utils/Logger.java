/*
 * Static wrapper over android.util.Log whose two process-wide flags switch all logging, or only
 * debug logging, on or off.
 */
package com.ef.evc2015.utils;

import android.util.Log;

public class Logger {
    /**
     * Master switch checked by every method; when false nothing is logged, debug output included.
     */
    private static boolean enabled = true;
    /**
     * Off by default, so d calls log nothing until setEnableDebug(true) is called.
     */
    private static boolean debugEnabled = false;

    public static void setEnable(boolean enable) {
        enabled = enable;
    }

    public static void setEnableDebug(boolean enable) {
        debugEnabled = enable;
    }

    public static void i(String tag, String msg) {
        if(enabled) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if(enabled) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if(enabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * Debug messages are written at info level with "-d" appended to the tag; for example, tag
     * "Net" becomes "Net-d".
     */
    public static void d(String tag, String msg) {
        if(enabled && debugEnabled) {
            Log.i(tag + "-d", msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if(enabled) {
            Log.i(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if(enabled) {
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if(enabled) {
            Log.e(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if(enabled && debugEnabled) {
            Log.i(tag + "-d", msg, tr);
        }
    }
}
