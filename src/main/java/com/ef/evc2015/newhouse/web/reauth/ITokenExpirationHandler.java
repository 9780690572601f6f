package com.ef.evc2015.newhouse.web.reauth;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Answers a request whose token has expired.
 */
public interface ITokenExpirationHandler {

    /**
     * Requests to this host are not retried after a refresh.
     */
    void setAuthenticationHost(String authenticationHost);

    Response handleTokenExpiration(Request currentRequest, Response currentResponse);
}
