/*
 * DownloadManager asks reachedMaxRetryTimes first and calls retry with the last failure only while
 * it answers false.
 */
package com.ef.efekta.services.download;

/**
 * Decides whether a failed task runs again.
 */
public interface RetryStrategy {
    boolean reachedMaxRetryTimes();

    /**
     * Runs the task again, or rethrows e once the retries are used up.
     */
    void retry(Exception e) throws Exception;
}
