/*
 * Static facade that forwards log lines and crash-report user data to whatever
 * ICustomizedClassroomLogger ClassroomContext currently holds. The logger is looked up again on
 * every call, so one set or replaced later takes effect without a new init, and each call silently
 * does nothing while none is set.
 */
package com.ef.evc.classroom.logs;

import android.content.Context;

import com.ef.evc.classroom.ClassroomContext;

public class CustomizedLogger {

    private static ICustomizedClassroomLogger getCustomizedLogger() {
        return ClassroomContext.getCustomizedClassroomLogger();
    }

    public static void init() {
        if(getCustomizedLogger() != null) getCustomizedLogger().init();
    }

    public static void logV(String tag, String message) {
        if(getCustomizedLogger() != null) getCustomizedLogger().logV(tag, message);
    }

    public static void logI(String tag, String message) {
        if(getCustomizedLogger() != null) getCustomizedLogger().logI(tag, message);
    }

    public static void logD(String tag, String message) {
        if(getCustomizedLogger() != null) getCustomizedLogger().logD(tag, message);
    }

    public static void logW(String tag, String message) {
        if(getCustomizedLogger() != null) getCustomizedLogger().logW(tag, message);
    }

    public static void logE(String tag, String message) {
        if(getCustomizedLogger() != null) getCustomizedLogger().logE(tag, message);
    }

    /**
     * Key/value pairs go to the installed logger to be attached to later exception reports;
     * removeUserDataForLogException drops one by key.
     */
    public static void putUserDataForLogException(Context context, String stringKey, String value) {
        if(getCustomizedLogger() != null) getCustomizedLogger().putUserDataForLogException(context, stringKey, value);
    }

    public static void removeUserDataForLogException(Context context, String key) {
        if(getCustomizedLogger() != null) getCustomizedLogger().removeUserDataForLogException(context, key);
    }

    /**
     * The throwable is passed on unchanged and nothing is written to logcat here.
     */
    public static void postException(Context context, Throwable exception) {
        if(getCustomizedLogger() != null) getCustomizedLogger().postException(context, exception);
    }
}
