/*
 * Pair of callbacks that reports whether media started, or why it did not.
 */
package com.ef.fmwrapper.listeners;

/**
 * Result of starting media.
 */
public interface MediaListener {
    void onSuccess();

    void onFailure(String errorMessage);
}
