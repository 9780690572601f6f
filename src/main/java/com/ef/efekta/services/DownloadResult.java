/*
 * Immutable value that only the four factories create, each fixing which fields are set: a success
 * keeps url, file and size, and every other kind leaves them null and zero. Callers branch on the
 * kind through the is methods.
 */
package com.ef.efekta.services;

import java.io.File;
import java.net.URL;

/**
 * Outcome of one {@link Downloader#downloadFile()}: success with the cached file, a failure that
 * may be retried, an unrecoverable failure, or a cancel. Failures carry a -99xx code.
 */
public class DownloadResult {

    private enum Kind {
        SUCCESS, FAILED, UNRECOVERABLE, CANCELLED
    }

    private final Kind kind;
    private final int errorCode;
    private final URL url;
    private final File file;
    /**
     * Byte count of a successful download; only toString reads it.
     */
    private final long size;

    private DownloadResult(Kind kind, int errorCode, URL url, File file, long size) {
        this.kind = kind;
        this.errorCode = errorCode;
        this.url = url;
        this.file = file;
        this.size = size;
    }

    public static DownloadResult createSuccessfulDownloadResult(URL url, File file, long size) {
        return new DownloadResult(Kind.SUCCESS, 0, url, file, size);
    }

    public static DownloadResult createFailedDownloadResult(int errorCode) {
        return new DownloadResult(Kind.FAILED, errorCode, null, null, 0);
    }

    public static DownloadResult createUnrecoverableErrorResult(int errorCode) {
        return new DownloadResult(Kind.UNRECOVERABLE, errorCode, null, null, 0);
    }

    public static DownloadResult createCancelDownloadResult() {
        return new DownloadResult(Kind.CANCELLED, 0, null, null, 0);
    }

    public boolean isSuccessful() {
        return kind == Kind.SUCCESS;
    }

    public boolean isCancelled() {
        return kind == Kind.CANCELLED;
    }

    /**
     * A failure that running the download again may mend.
     */
    public boolean isRecoverableError() {
        // An UNRECOVERABLE result answers false here and also to isSuccessful and isCancelled, so
        // it is recognised only by ruling out the other three.
        return kind == Kind.FAILED;
    }

    /**
     * 0 for a success or a cancel; a -99xx code otherwise.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Null unless the result is successful.
     */
    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "DownloadResult{" + kind + ", code=" + errorCode + ", url=" + url + ", file=" + file + ", size=" + size + "}";
    }
}
