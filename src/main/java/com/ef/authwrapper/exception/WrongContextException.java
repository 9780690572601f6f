/*
 * Checked, message-only exception; a caller handing over a context must catch or declare it.
 */
package com.ef.authwrapper.exception;

/**
 * The context given is not of the kind the call needs.
 */
public class WrongContextException extends Exception {
    public WrongContextException(String message) {
        super(message);
    }
}
