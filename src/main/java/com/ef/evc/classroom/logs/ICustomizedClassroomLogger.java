/*
 * Pluggable logger: an init call, five level methods taking a tag and a message, and exception
 * reporting with per-key user data that can be attached and removed.
 */
package com.ef.evc.classroom.logs;

import android.content.Context;

public interface ICustomizedClassroomLogger {
    void init();

    void logV(String tag, String message);

    void logI(String tag, String message);

    void logD(String tag, String message);

    void logW(String tag, String message);

    void logE(String tag, String message);

    void putUserDataForLogException(Context context, String key, String value);

    void removeUserDataForLogException(Context context, String key);

    void postException(Context context, Throwable throwable);
}
