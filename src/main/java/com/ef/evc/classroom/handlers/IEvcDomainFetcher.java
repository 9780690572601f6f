/*
 * Single lookup; callers must handle results both with and without the scheme prefix.
 */
package com.ef.evc.classroom.handlers;

public interface IEvcDomainFetcher {
    /**
     * The EVC host for the given server code, with or without "https://".
     */
    String getEvcDomain(String evcServerCode);
}
