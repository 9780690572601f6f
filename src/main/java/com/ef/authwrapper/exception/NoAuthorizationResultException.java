/*
 * Checked exception carrying only a message, so callers that read an authorization result must
 * catch or declare it.
 */
package com.ef.authwrapper.exception;

/**
 * No authorization response was found in the intent.
 */
public class NoAuthorizationResultException extends Exception {
    public NoAuthorizationResultException(String message) {
        super(message);
    }
}
