/*
 * Holds the three link parameters; it is also passed to the attendance-token request.
 */
package com.ef.evc2015.directclass;

/**
 * The member and server of a direct-class link (a class entered without a login).
 */
public class DirectClassInfo {
    public String evcServerCode;
    public String memberId;
    public String externalSystem;
}
