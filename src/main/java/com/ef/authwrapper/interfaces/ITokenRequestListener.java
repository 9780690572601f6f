/*
 * Callback pair for a code exchange: on success the token type with the access and id tokens, on
 * failure the error type, code and description.
 */
package com.ef.authwrapper.interfaces;

/**
 * Result of exchanging an authorization code for tokens.
 */
public interface ITokenRequestListener {
    void onSuccess(String tokenType, String accessToken, String idToken);

    /**
     * @param type AppAuth's AuthorizationException type, or -1 when unknown
     * @param code AppAuth's AuthorizationException code, or -100 when unknown
     */
    void onFailure(int type, int code, String errorDescription);
}
