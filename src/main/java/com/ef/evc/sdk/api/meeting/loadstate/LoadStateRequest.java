/*
 * Meeting load-state body that names only the attendance token.
 */
package com.ef.evc.sdk.api.meeting.loadstate;

import android.support.annotation.Keep;

@Keep
public class LoadStateRequest {
    public String attendanceToken;
    public LoadStateRequest(String attendanceToken) {
        this.attendanceToken = attendanceToken;
    }
}
