/*
 * Re-runs a background task after a failure, counting attempts and rethrowing the failure once the
 * count passes the limit.
 */
package com.ef.efekta.services.download;

import com.ef.efekta.util.EFLogger;

public class DefaultRetryStrategy implements RetryStrategy {
    private final BackgroundTask task;
    private final String tag = DefaultRetryStrategy.class.getName();
    private final int maxRetryTimes = 3;
    private int retryCount;

    public DefaultRetryStrategy(BackgroundTask task) {
        this.task = task;
    }


    @Override
    public boolean reachedMaxRetryTimes() {
        return retryCount > maxRetryTimes;
    }

    @Override
    public void retry(Exception e) throws Exception {
        // The count rises before the check, so calls one to three re-run the task and the fourth
        // rethrows e, allowing at most three retries.
        retryCount++;
        if (reachedMaxRetryTimes()) {
            throw e;
        } else {
            EFLogger.d(tag,"retry for time "+retryCount);
            task.execute();
        }
    }
}
