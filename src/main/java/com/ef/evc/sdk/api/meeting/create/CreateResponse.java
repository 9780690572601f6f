/*
 * Create response that carries only a component token.
 */
package com.ef.evc.sdk.api.meeting.create;

import android.support.annotation.Keep;

@Keep
public class CreateResponse {
    public String componentToken;
}
