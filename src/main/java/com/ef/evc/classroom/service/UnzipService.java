/*
 * Queues extraction jobs on the supplied executor. Each job calls Zip or Zip4j off the caller's
 * thread, then calls the listener with an UnzipResult on that worker thread.
 */
package com.ef.evc.classroom.service;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import net.lingala.zip4j.exception.ZipException;

/**
 * Runs unzip tasks on an executor and reports the result to a listener.
 **/
public class UnzipService {


    private final ExecutorService executor;

    public UnzipService(ExecutorService executor) {
        this.executor = executor;
    }

    public void addUnzipTask(final String dir, final String name, final Listener listener) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // The archive path is dir + "/" + name; for example, dir "/data/x" and name
                // "a.zip" give "/data/x/a.zip". The result reports this archive file.
                File inputFile = new File(dir + "/" + name);
                // Only an IOException becomes a failed result; an unchecked exception ends the
                // task without calling the listener.
                try {
                    Zip.unpack(dir, name);
                    listener.onComplete(new UnzipResult(true,inputFile, null));
                } catch (IOException e) {
                    listener.onComplete(new UnzipResult(false,inputFile, e));
                }


            }
        });
    }

    public void addUnzipTaskUnzipFromTo(final String zipPath, final String destDir, final Listener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Zip4j.unzip(zipPath, destDir);
                    // Here the result reports the destination directory rather than the zip path.
                    listener.onComplete(new UnzipResult(true,new File(destDir), null));
                } catch (ZipException e) {
                    e.printStackTrace();
                    listener.onComplete(new UnzipResult(false,new File(destDir), e));
                }
            }
        });
    }

    public interface Listener {
        void onComplete(UnzipResult result);
    }
}
