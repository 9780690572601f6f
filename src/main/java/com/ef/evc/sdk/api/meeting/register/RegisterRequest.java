/*
 * Registration body that pairs a component token, the value CreateResponse carries, with the
 * user's display name, role code, external system code, user metadata string and external user id.
 * The constructor stores each value unchanged.
 */
package com.ef.evc.sdk.api.meeting.register;

import android.support.annotation.Keep;

@Keep
public class RegisterRequest {
    public String componentToken;
    public String displayName;
    public String roleCode;
    public String externalSysCode;
    public String userMeta;
    public String externalUserId;

    public RegisterRequest(String componentToken, String displayName, String roleCode, String externalSysCode, String userMeta, String externalUserId) {
        this.componentToken = componentToken;
        this.displayName = displayName;
        this.roleCode = roleCode;
        this.externalSysCode = externalSysCode;
        this.userMeta = userMeta;
        this.externalUserId = externalUserId;
    }
}
