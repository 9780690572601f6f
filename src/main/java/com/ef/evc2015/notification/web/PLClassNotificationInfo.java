/*
 * Response model holding an error code, 0 meaning success, and a list of class entries with start
 * time and id; @Keep stops code shrinking from removing or renaming it.
 */
package com.ef.evc2015.notification.web;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class PLClassNotificationInfo {

    public static final int ERRCODE_SUCCESS = 0;

    public int errorCode;
    public List<PLClassInfo> list;

    @Keep
    public static class PLClassInfo {

        public String classStartTime;
        public int classId;

        @Override
        public String toString() {
            // Produces, for example, "PLClassInfo:<time>/42" for logging.
            return "PLClassInfo:" + classStartTime + "/" + classId;
        }

    }
}
