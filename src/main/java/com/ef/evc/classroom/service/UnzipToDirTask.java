/*
 * Runnable that opens a zip file as a stream and extracts it into a destination directory through
 * Zip.unpackToDir. It then reports an UnzipResult to the listener and closes the stream.
 */
package com.ef.evc.classroom.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class UnzipToDirTask implements Runnable {
    final UnzipService service;
    final String zipPath;
    final String destDir;
    final UnzipService.Listener listener;

    UnzipToDirTask(UnzipService service,
                   String zipPath,
                   String destDir,
                   UnzipService.Listener listener) {
        this.service = service;
        this.zipPath = zipPath;
        this.destDir = destDir;
        this.listener = listener;
    }

    @Override
    public void run() {
        InputStream is = null;
        try {
            is = new FileInputStream(zipPath);
            // The result names destDir, not zipPath, on both success and failure.
            Zip.unpackToDir(is, destDir);
            listener.onComplete(new UnzipResult(true,new File(destDir), null));
        } catch (IOException e) {
            e.printStackTrace();
            listener.onComplete(new UnzipResult(false,new File(destDir), e));
        }

        // This runs after the try, so the stream is closed whether extraction succeeded or failed
        // with an IOException. is stays null if opening the file failed.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
