/*
 * Single-method handle that lets its owner stop a running sync.
 */
package com.ef.efekta.services.sync;

/**
 * Runs the states of a sync task; cancel stops it.
 */
public interface StateRunner {
    void cancel();
}
