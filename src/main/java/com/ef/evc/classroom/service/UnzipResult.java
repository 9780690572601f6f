/*
 * Immutable outcome of one unzip task: a success flag, the file the task reports on, and the
 * exception when it failed.
 */
package com.ef.evc.classroom.service;

import java.io.File;

public class UnzipResult {
    private final boolean ok;
    private final File srcZipFile;
    private final Exception errorCause;

    /**
     * The producers in this package pass a null cause on success.
     */
    public UnzipResult(boolean ok,File srcZipFile,  Exception errorCause) {
        this.ok = ok;
        this.srcZipFile = srcZipFile;
        this.errorCause = errorCause;
    }

    public boolean isOk() {
        return ok;
    }

    public Exception getErrorCause() {
        return errorCause;
    }

    public File getSrcZipFile() {
        return srcZipFile;
    }
}
