/*
 * Sends log output to Android Log, controlled by two process-wide static flags: init turns all
 * output on or off, and setEnableDebug also gates the debug methods.
 */
package com.ef.fmwrapper.logger;

import android.util.Log;

public class EvcLoggerImpl implements EvcLogger.ILogger {

    private static boolean enabled = true;
    private static boolean debugEnabled = true;

    public static void init(boolean enable) {
        enabled = enable;
    }

    public static void setEnableDebug(boolean isDebug) {
        debugEnabled = isDebug;
    }

    @Override
    public void i(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    /**
     * Debug lines are written at info level with "-d" appended to the tag, and only when both
     * flags are true.
     */
    @Override
    public void d(String tag, String message) {
        if (enabled && debugEnabled) {
            Log.i(tag + "-d", message);
        }
    }

    @Override
    public void w(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    @Override
    public void e(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    /**
     * Unlike the two-argument e, this variant with a Throwable also needs the debug flag and adds
     * "-d" to its tag.
     */
    @Override
    public void e(String tag, String message, Throwable exception) {
        if (enabled && debugEnabled) {
            Log.e(tag + "-d", message, exception);
        }
    }
    
}
