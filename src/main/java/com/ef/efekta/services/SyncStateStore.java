/*
 * Keeps per-URL Last-Modified stamps for resumable downloads in a KeyValueStore, keying each one
 * by a fixed prefix plus the URL. Writes and removals are synchronized on the instance, but reads
 * are not.
 */
package com.ef.efekta.services;

import com.ef.efekta.services.storage.KeyValueStore;

public class SyncStateStore {
    private static final String SYNC_FILESTAMP_PREFIX = "sss_#filestamp#";

    private KeyValueStore store;

    public SyncStateStore(KeyValueStore store) {
        this.store = store;
    }

    public synchronized void setDownloadedFileStamp(String url, String stamp) {
        store.save(SYNC_FILESTAMP_PREFIX + url, stamp);
    }

    public String getDownloadedFileStamp(String url) {
        return store.get(SYNC_FILESTAMP_PREFIX + url);
    }

    public synchronized void removeDownloadedFileStamp(String url) {
        store.remove(SYNC_FILESTAMP_PREFIX + url);
    }
}
