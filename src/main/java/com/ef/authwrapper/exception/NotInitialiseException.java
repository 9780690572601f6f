/*
 * Checked exception carrying only a message; callers of the wrapper must catch or declare it.
 */
package com.ef.authwrapper.exception;

/**
 * The wrapper was used before initialiseWithConfig.
 */
public class NotInitialiseException extends Exception {
    public NotInitialiseException(String message) {
        super(message);
    }
}
