/*
 * One retriable step that signals failure by throwing, which is what the retry loop reacts to.
 */
package com.ef.efekta.services.download;

/**
 * A unit of background work that a {@link RetryStrategy} can run again.
 */
public interface BackgroundTask {
    void execute() throws Exception;
}
