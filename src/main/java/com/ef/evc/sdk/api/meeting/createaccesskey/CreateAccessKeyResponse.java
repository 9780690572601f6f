/*
 * Response holding an access key and its expiry time as a long.
 */
package com.ef.evc.sdk.api.meeting.createaccesskey;

import android.support.annotation.Keep;

@Keep
public class CreateAccessKeyResponse {
    public String accessKey;
    public long expiredTime;

    /**
     * Renders both fields, the key itself included, as CreateAccessKeyResponse{accessKey='…',
     * expiredTime=…}.
     */
    @Override
    public String toString() {
        return "CreateAccessKeyResponse{" +
                "accessKey='" + accessKey + '\'' +
                ", expiredTime=" + expiredTime +
                '}';
    }
}
