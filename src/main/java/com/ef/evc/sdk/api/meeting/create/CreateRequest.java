/*
 * Request body for creating a meeting: a layout code, start and end times as longs, an external
 * system code and a meeting metadata string. The constructor stores each argument unchanged.
 */
package com.ef.evc.sdk.api.meeting.create;

import android.support.annotation.Keep;

@Keep
public class CreateRequest {
    public String layoutCode;
    public long startTime;
    public long endTime;
    public String externalSysCode;
    public String meetingMeta;
    public CreateRequest(String layoutCode, long startTime, long endTime, String externalSysCode, String meetingMeta) {
        this.layoutCode = layoutCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.externalSysCode = externalSysCode;
        this.meetingMeta = meetingMeta;
    }
}
