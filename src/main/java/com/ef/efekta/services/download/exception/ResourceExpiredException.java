/*
 * Checked exception with a fixed message; it carries no status or url.
 */
package com.ef.efekta.services.download.exception;

/**
 * The resource changed on the server (another Last-Modified) while a partial download was kept.
 */
public class ResourceExpiredException extends Exception {
    public ResourceExpiredException() {
        super("Resource expired");
    }
}
