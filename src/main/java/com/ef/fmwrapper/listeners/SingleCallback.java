/*
 * Callback without parameters, used to chain asynchronous steps.
 */
package com.ef.fmwrapper.listeners;

/**
 * Called once an asynchronous step has finished.
 */
public interface SingleCallback {
    void invoke();
}
