/*
 * Credential body for requesting an access key. The constructor stores the user name and password
 * as given.
 */
package com.ef.evc.sdk.api.meeting.createaccesskey;

import android.support.annotation.Keep;

@Keep
public class CreateAccessKeyRequest {
    public String userName;
    public String password;

    public CreateAccessKeyRequest(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
}
