/*
 * Holds the attendance token reply. Compare errorCode against the constants below;
 * ERROR_CODE_SUCCESS is 0.
 */
package com.ef.evc2015.mybooking.web;

import android.support.annotation.Keep;

/**
 * Response for getting the class attendance token
 */

@Keep
public class GetClassAttendanceTokenResponse {
    public static final int ERROR_CODE_SUCCESS = 0;
    public static final int ERROR_CODE_NOT_EVC_ROOM = 1002;
    public static final int ERROR_CODE_CLASS_IS_EXPIRED = 1003;
    public static final int ERROR_CODE_STUDENT_IS_LATE = 1004;
    public static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 500;

    public int errorCode;
    public String attendanceToken;
    public String accessKey;
}
