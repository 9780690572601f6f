/*
 * Response model for pending surveys: an error code, 0 meaning success, and a list of entries
 * giving class time, teacher, class id and type, and survey name. @Keep stops code shrinking from
 * renaming the fields.
 */
package com.ef.evc2015.notification.web;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class SurveyNotificationInfo {

    public static final int ERRCODE_SUCCESS = 0;

    public int errorCode;
    public List<SurveyInfo> list;

    @Keep
    public static class SurveyInfo {

        public String classStartTime;
        public String teacherName;
        public int teacherId;
        public int classId;
        public String classType;
        public String surveyName;

        @Override
        public String toString() {
            // Joins all six fields with "/" in declaration order; null strings appear as "null".
            return "SurveyInfo:"
                    + classStartTime
                    + "/" + teacherName + "/" + teacherId
                    + "/" + classId + "/" + classType
                    + "/" + surveyName;
        }

    }
}
