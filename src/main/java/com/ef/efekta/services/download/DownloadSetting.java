/*
 * Three values with defaults of no size limit (Long.MAX_VALUE), no network gate and one thread;
 * only the Builder can change them.
 */
package com.ef.efekta.services.download;

/**
 * Settings of a {@link DownloadManager}, made with its {@link Builder}.
 */
public class DownloadSetting {
    private long maxSizeForDownloadContent = Long.MAX_VALUE;
    private DownloadEnabledStrategy downloadEnabledStrategy;
    private int threadNum = 1;

    private DownloadSetting() {
    }

    /**
     * The most bytes the download cache keeps; older files go first.
     */
    public long getMaxSizeForDownloadContent() {
        return maxSizeForDownloadContent;
    }

    /**
     * Null when every network may be used.
     */
    public DownloadEnabledStrategy getDownloadEnabledStrategy() {
        return downloadEnabledStrategy;
    }

    public int getThreadNum() {
        return threadNum;
    }

    public static class Builder {
        /**
         * The builder fills this one instance and create returns that same object, so setters
         * called after create still change it.
         */
        private final DownloadSetting setting = new DownloadSetting();

        public Builder setMaxSizeForDownloadContent(long maxBytes) {
            setting.maxSizeForDownloadContent = maxBytes;
            return this;
        }

        public Builder setDownloadEnabledStrategy(DownloadEnabledStrategy strategy) {
            setting.downloadEnabledStrategy = strategy;
            return this;
        }

        /**
         * Not checked here; DownloadManager uses at least one thread whatever is set.
         */
        public Builder setThreadNum(int threadNum) {
            setting.threadNum = threadNum;
            return this;
        }

        public DownloadSetting create() {
            return setting;
        }
    }
}
