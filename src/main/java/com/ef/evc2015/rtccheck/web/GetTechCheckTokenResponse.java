/*
 * Token response body; the web service callback passes it on only when errorCode equals
 * ERROR_CODE_SUCCESS.
 */
package com.ef.evc2015.rtccheck.web;

import android.support.annotation.Keep;

@Keep
public class GetTechCheckTokenResponse {
    public static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 500;
    public static final int ERROR_CODE_SUCCESS = 0;

    public String attendanceToken;
    public String accessKey;
    public String mediaToken;
    public int errorCode;
}
