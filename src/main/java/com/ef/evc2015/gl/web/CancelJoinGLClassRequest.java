/*
 * Carries only the server code needed to cancel a class join, set once through the constructor.
 */
package com.ef.evc2015.gl.web;

import android.support.annotation.Keep;

@Keep
public class CancelJoinGLClassRequest {

    public String evcServerCode;

    public CancelJoinGLClassRequest(String evcServerCode) {
        this.evcServerCode = evcServerCode;
    }
}
