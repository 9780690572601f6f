/*
 * Carries the component and attendance tokens for loading chat state. @Keep preserves it through
 * code shrinking.
 */
package com.ef.evc.sdk.api.chat;

import android.support.annotation.Keep;

@Keep
public class LoadStateRequest {
    public String componentToken;
    public String attendanceToken;

    public LoadStateRequest(String componentToken, String attendanceToken) {
        this.componentToken = componentToken;
        this.attendanceToken = attendanceToken;
    }
}
