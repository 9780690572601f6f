/*
 * Note load-state body that carries both the component token and the attendance token. The meeting
 * load-state body needs only the attendance token.
 */
package com.ef.evc.sdk.api.note;

import android.support.annotation.Keep;

/**
 * Query request for calling note api.
 */
@Keep
public class LoadStateRequest {

    public String componentToken;
    public String attendanceToken;

    public LoadStateRequest(String componentToken, String attendanceToken) {
        this.componentToken = componentToken;
        this.attendanceToken = attendanceToken;
    }
}
