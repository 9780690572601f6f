/*
 * Pairs a server code with a class id as the data for leaving a class, both supplied through the
 * constructor.
 */
package com.ef.evc2015.gl.web;

import android.support.annotation.Keep;

@Keep
public class ExitGLClassRequest {

    public String evcServerCode;
    public int classId;

    public ExitGLClassRequest(String evcServerCode, int classId) {
        this.evcServerCode = evcServerCode;
        this.classId = classId;
    }
}
