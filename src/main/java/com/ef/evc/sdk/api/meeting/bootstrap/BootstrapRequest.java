package com.ef.evc.sdk.api.meeting.bootstrap;

import android.support.annotation.Keep;

/**
 * This class present the Bootstrap request data.
 */
@Keep
public class BootstrapRequest {
    public String attendanceToken;

    /**
     * Gson sends this field under the JSON key attendanceToken.
     */
    public BootstrapRequest(String attendanceToken) {
        this.attendanceToken = attendanceToken;
    }
}
