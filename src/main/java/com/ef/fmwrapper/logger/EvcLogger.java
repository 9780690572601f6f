/*
 * Holds the logger for the whole process. The static field starts as an EvcLoggerImpl, and
 * setLogger replaces it for every later getLogger call. Code that kept a reference to the old
 * instance goes on using that instance.
 */
package com.ef.fmwrapper.logger;

/**
 * Holds the logger every wrapper class writes to; EvcLoggerImpl until another is set.
 */
public class EvcLogger {

    private static ILogger logger = new EvcLoggerImpl();

    public static ILogger getLogger() {
        return logger;
    }

    public static void setLogger(ILogger newLogger) {
        logger = newLogger;
    }

    public interface ILogger {
        void i(String tag, String message);

        void d(String tag, String message);

        void w(String tag, String message);

        void e(String tag, String message);

        void e(String tag, String message, Throwable exception);
    }
}
