/*
 * Request body posted for a tech check token. The two-argument form leaves memberId and
 * externalSystem null, and the four-argument form, used for direct classes, fills them from the
 * class info.
 */
package com.ef.evc2015.rtccheck.web;

import android.support.annotation.Keep;

@Keep
public class GetTechCheckTokenRequest {
    public String evcServerCode;
    public int classId;
    public String memberId;
    public String externalSystem;

    public GetTechCheckTokenRequest(String evcServerCode, int classId){
        this.evcServerCode = evcServerCode;
        this.classId = classId;
        this.memberId = null;
        this.externalSystem = null;
    }

    public GetTechCheckTokenRequest(String evcServerCode, int classId, String memberId, String externalSystem){
        this.evcServerCode = evcServerCode;
        this.classId = classId;
        this.memberId = memberId;
        this.externalSystem = externalSystem;
    }
}
