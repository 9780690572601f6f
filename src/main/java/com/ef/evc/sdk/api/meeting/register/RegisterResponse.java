/*
 * Registration result that holds the attendance token, the value the bootstrap and load-state
 * bodies take.
 */
package com.ef.evc.sdk.api.meeting.register;

import android.support.annotation.Keep;

@Keep
public class RegisterResponse {
    public String attendanceToken;
}
