/*
 * Routes the classroom library's logging to Android's Log at the matching level, and its
 * crash-reporting hooks to CrashReport, which attaches or removes key/value user data and posts
 * caught exceptions.
 */
package com.ef.evc2015.adapter;

import android.content.Context;
import android.util.Log;

import com.ef.evc.classroom.logs.ICustomizedClassroomLogger;
import com.tencent.bugly.crashreport.CrashReport;

public class ClassroomLogger implements ICustomizedClassroomLogger {
    /**
     * No setup is needed, because the Log and CrashReport calls below work without it.
     */
    @Override
    public void init() {
    }

    @Override
    public void logV(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void logI(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void logD(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void logW(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void logE(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void putUserDataForLogException(Context context, String key, String value) {
        CrashReport.putUserData(context, key, value);
    }

    @Override
    public void removeUserDataForLogException(Context context, String key) {
        CrashReport.removeUserData(context, key);
    }

    /**
     * The context argument is not used; CrashReport.postCatchedException takes only the throwable.
     */
    @Override
    public void postException(Context context, Throwable throwable) {
        CrashReport.postCatchedException(throwable);
    }
}
