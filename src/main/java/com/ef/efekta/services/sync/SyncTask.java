/*
 * Pairs one SyncEntity with its SyncStateStore, an optional DownloadListener, an outcome and a
 * cancel request, as a Runnable unit of work. The outcome starts as NOT_COMPLETED and each
 * setCompleted call overwrites it, so the last call wins. Equality and hashing delegate to the
 * entity, so two tasks for the same server path are equal and collapse to one entry in hash-based
 * collections.
 */
package com.ef.efekta.services.sync;

import com.ef.efekta.services.SyncStateStore;
import com.ef.efekta.services.download.listener.DownloadListener;

public class SyncTask implements Runnable {

    private static final String TAG = "SyncTask";

    public static enum CompletionType {
        NOT_COMPLETED, SUCCESS, FAILED, FAILED_SERVER, CANCEL
    }

    private SyncEntity entity;
    private DownloadListener progressListener;
    private CompletionType completionType = CompletionType.NOT_COMPLETED;
    private boolean pendingCancel;

    private StateRunner stateRunner;

    private final SyncStateStore syncStateStore;

    public SyncTask(SyncEntity entity, SyncStateStore syncStateStore) {
        this.entity = entity;
        this.syncStateStore = syncStateStore;
    }

    public SyncStateStore getSyncStateStore() {
        return syncStateStore;
    }

    public CompletionType getCompletionType() {
        return completionType;
    }

    public void setCompletedSuccess() {
        this.completionType = CompletionType.SUCCESS;
    }

    public void setCompletedFailedSevere() {
        this.completionType = CompletionType.FAILED_SERVER;
    }

    public void setCompletedFailed() {
        this.completionType = CompletionType.FAILED;
    }

    public void setCompletedCancel() {
        this.completionType = CompletionType.CANCEL;
    }

    public SyncEntity getEntity() {
        return this.entity;
    }

    public void setProgressListener(DownloadListener progressListener) {
        this.progressListener = progressListener;
    }

    public DownloadListener getListener() {
        return this.progressListener;
    }

    @Override
    public void run() {
    }

    /**
     * The flag is set before forwarding, so a cancel made while no StateRunner is attached is
     * still seen through hasPendingCancel. With no runner, only the flag changes.
     */
    public void cancel() {
        pendingCancel = true;
        if (stateRunner != null) {
            stateRunner.cancel();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((entity == null) ? 0 : entity.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SyncTask other = (SyncTask) obj;
        if (entity == null) {
            if (other.entity != null)
                return false;
        } else if (!entity.equals(other.entity))
            return false;
        return true;
    }

    /**
     * Nothing in this class clears the flag once it is set.
     */
    public boolean hasPendingCancel() {
        return pendingCancel;
    }

}
