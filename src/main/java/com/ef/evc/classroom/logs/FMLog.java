/*
 * Bridges the fm media library's logging into the classroom's own sinks. init registers the
 * singleton with EvcLogger, after which each i, w, e and d call is copied both to the
 * FMLogCollector buffer and to CustomizedLogger. The static initLogCollector, startCollectLog and
 * stopCollectLog drive that collector, which must be configured before start has any effect.
 * Static flags gate output: enabled for every level, debugEnabled as well for d.
 */
package com.ef.evc.classroom.logs;

import com.ef.fmwrapper.logger.EvcLogger;

import fm.AndroidLogProvider;
import fm.Log;
import fm.LogLevel;

import java.text.MessageFormat;

public class FMLog implements EvcLogger.ILogger {
    private static FMLog instance = null;
    private static boolean enabled = true;
    private static boolean debugEnabled = false;

    private FMLog() {

    }

    public static FMLog getInstance() {
        if (instance == null) {
            synchronized (FMLog.class) {
                if (instance == null) {
                    instance = new FMLog();
                }
            }
        }
        return instance;
    }

    /**
     * With false nothing is registered and every instance method returns early; each true call
     * installs the Android provider at Debug level and registers the singleton again.
     */
    public static void init(boolean enableInfo) {
        enabled = enableInfo;
        if (enabled) {
            Log.setProvider(new AndroidLogProvider(LogLevel.Debug));
            EvcLogger.setLogger(FMLog.getInstance());
        }
    }

    public static void setEnableDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    @Override
    public void i(String tag, String message) {
        if (enabled) {
            logToCollector(FMLogCollector.LogLevel.INFO, tag, message);
            CustomizedLogger.logI(tag, message);

        }
    }

    @Override
    public void d(String tag, String message) {
        // Debug lines need both flags; Logger.setEnableDebug sets this one.
        if (enabled && debugEnabled) {
            logToCollector(FMLogCollector.LogLevel.DEBUG, tag, message);
            CustomizedLogger.logD(tag, message);
        }
    }

    @Override
    public void w(String tag, String message) {
        if (enabled) {
            logToCollector(FMLogCollector.LogLevel.WARN, tag, message);
            CustomizedLogger.logW(tag, message);

        }
    }

    @Override
    public void e(String tag, String message) {
        if (enabled) {
            logToCollector(FMLogCollector.LogLevel.ERROR, tag, message);
            CustomizedLogger.logE(tag, message);
        }
    }

    @Override
    public void e(String tag, String message, Throwable throwable) {
        if(enabled){
            // The throwable's message is folded into the text, e.g. "open failed" with a throwable
            // whose message is "timeout" becomes "open failed, exception: timeout"; the stack
            // trace is not kept.
            if(throwable != null)
                message = MessageFormat.format("{0}, exception: {1}", message, throwable.getMessage());
            logToCollector(FMLogCollector.LogLevel.ERROR, tag, message);
            CustomizedLogger.logE(tag, message);
        }
    }

    public static void initLogCollector(String baseUrl, String attendanceToken) {
        android.util.Log.i("FMLog", "initLogCollector");
        FMLogCollector.getInstance().configure(baseUrl, attendanceToken);
    }

    public static void startCollectLog() {
        android.util.Log.i("FMLog", "startCollectLog");
        FMLogCollector.getInstance().start();
    }

    public static void stopCollectLog() {
        android.util.Log.i("FMLog", "stopCollectLog");
        FMLogCollector.getInstance().stop();
    }

    /**
     * The collector discards items while it is not collecting, so calls before startCollectLog are
     * lost.
     */
    private static void logToCollector(FMLogCollector.LogLevel logLevel, String category, String message) {
        FMLogCollector.getInstance().addLogItem(logLevel, category, message);
    }
}
