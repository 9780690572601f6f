/*
 * Checked exception pairing a message with the HTTP status, which getStatus returns for callers
 * that branch on it.
 */
package com.ef.efekta.services.download.exception;

/**
 * The server answered with a status that is not a success.
 */
public class HttpRespInvalidState extends Exception {
    private final int status;

    public HttpRespInvalidState(String message, int status) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
