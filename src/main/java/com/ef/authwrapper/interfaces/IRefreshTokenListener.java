/*
 * Callback pair: the new access and id tokens on success, or an error type, code and text on
 * failure.
 */
package com.ef.authwrapper.interfaces;

/**
 * Result of refreshing the tokens of the saved authorization state.
 */
public interface IRefreshTokenListener {
    void onSuccess(String accessToken, String idToken);

    void onFailure(int type, int code, String errorDescription);
}
