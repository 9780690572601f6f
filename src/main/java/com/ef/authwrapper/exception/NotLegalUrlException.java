/*
 * Checked, message-only exception; a caller passing a base url or path must catch or declare it.
 */
package com.ef.authwrapper.exception;

/**
 * A base url or path does not have the required form.
 */
public class NotLegalUrlException extends Exception {
    public NotLegalUrlException(String message) {
        super(message);
    }
}
