/*
 * Carries the tokens for loading media state, plus a forceRefresh flag that the constructor stores
 * unchanged. All fields stay public and can be changed.
 */
package com.ef.evc.sdk.api.media;

import android.support.annotation.Keep;

@Keep
public class LoadStateRequest {
    public String componentToken;
    public String attendanceToken;
    public boolean forceRefresh;

    public LoadStateRequest(String componentToken, String attendanceToken, boolean forceRefresh) {
        this.componentToken = componentToken;
        this.attendanceToken = attendanceToken;
        this.forceRefresh = forceRefresh;
    }
}
