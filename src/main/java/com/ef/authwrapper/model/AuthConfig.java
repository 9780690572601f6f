/*
 * Holds the client settings for an OAuth flow: client credentials, redirect URI, scope, discovery
 * and endpoint paths, the email request path, and whether HTTPS is required. Values are read
 * through getters. Only emailPath has a setter, so the other fields keep whatever values the
 * object was filled with and cannot be changed through this class.
 */
package com.ef.authwrapper.model;

/**
 * Client information model.
 */

public class AuthConfig {
    private String clientId;
    private String clientSecret;
    private String redirectUri;

    private String authorizationScope;

    private String discoveryUri;
    private String authorizationPath;
    private String tokenPath;
    private String registrationEndpointUri;

    private String emailPath;
    private boolean httpsRequired; // config need to use https request or not.

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getAuthorizationScope() {
        return authorizationScope;
    }

    public String getDiscoveryUri() {
        return discoveryUri;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    public String getTokenPath() {
        return tokenPath;
    }

    public String getRegistrationEndpointUri() {
        return registrationEndpointUri;
    }

    public boolean isHttpsRequired() {
        return httpsRequired;
    }

    public String getEmailPath() {
        return emailPath;
    }

    public void setEmailPath(String emailPath) {
        this.emailPath = emailPath;
    }
}
