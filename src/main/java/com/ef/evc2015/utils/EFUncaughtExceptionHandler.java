/*
 * Logs each uncaught exception with its thread and the device build fingerprint, then passes it on
 * to the handler that was the default when this instance was created.
 */
package com.ef.evc2015.utils;

import android.os.Build;

public class EFUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG= EFUncaughtExceptionHandler.class.getSimpleName();

    private Thread.UncaughtExceptionHandler defaultHandler;
    public EFUncaughtExceptionHandler() {
        // Read at construction, so create this instance before installing it as the default
        // handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.e(TAG, "Uncaught Exception on " + t.toString()+", on device: "+Build.FINGERPRINT, e);
        defaultHandler.uncaughtException(t,e);
    }
}
