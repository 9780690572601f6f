/*
 * Maps each url to a file name through nameGenerator, so getFile and getTempFile only compute
 * paths and existFile checks only the finished file. save appends to the temp file and renames it
 * once complete, so an interrupted download resumes from what is already on disk. trimToSize lists
 * the directory on the executor and deletes files oldest first by modification time.
 */
package com.ef.efekta.services.download.cache;

import com.ef.efekta.util.EFLogger;
import com.ef.efekta.util.FileNameGenerator;
import com.ef.efekta.util.IOUtils;
import com.ef.efekta.util.Md5FileNameGenerator;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;

/**
 * Files in one directory, named by the MD5 of their url; a download in progress has the
 * {@link #TEMP_SUFFIX}. Trimming runs on the given executor.
 */
public class DiskFileCache extends BaseCache {
    private static final String TAG = "DiskFileCache";
    public static final String TEMP_SUFFIX = ".download";
    private static final int BUFFER_SIZE = 8 * 1024;

    private final File dir;
    private final ExecutorService executor;
    private final FileNameGenerator nameGenerator = new Md5FileNameGenerator();

    public DiskFileCache(File dir, ExecutorService executor) {
        this.dir = dir;
        this.executor = executor;
        // Creates the directory up front; mkdirs returns false when it already exists, and that
        // result is ignored.
        dir.mkdirs();
    }

    @Override
    public boolean existFile(String url) {
        return getFile(url).exists();
    }

    @Override
    public File getFile(String url) {
        return new File(dir, nameGenerator.generate(url));
    }

    @Override
    public File getTempFile(String url) {
        return new File(dir, nameGenerator.generate(url) + TEMP_SUFFIX);
    }

    @Override
    public void removeByKey(String url) {
        // Both deletes are attempted; File.delete returns false for a missing file and the result
        // is ignored.
        getFile(url).delete();
        getTempFile(url).delete();
    }

    @Override
    public boolean save(String url, InputStream in, int expectedTotal, final IOUtils.CopyListener listener)
            throws IOException {
        File tmp = getTempFile(url);
        // Bytes already in the temp file from earlier attempts; they are kept, since the stream
        // below opens in append mode.
        final long start = tmp.length();
        boolean complete;
        OutputStream out = new FileOutputStream(tmp, true);
        try {
            complete = IOUtils.copyStream(in, out, new IOUtils.CopyListener() {
                @Override
                public boolean onBytesCopied(int current, int total) {
                    // Offsets the count by the bytes already on disk: with 1 000 bytes kept and
                    // 500 copied, the listener sees 1 500. A null listener never stops the copy.
                    return listener == null || listener.onBytesCopied((int) (start + current), total);
                }
            }, BUFFER_SIZE, expectedTotal);
        } finally {
            // Closed before the rename, so all bytes have reached the temp file.
            IOUtils.closeSilently(out);
        }
        if (!complete) {
            // An incomplete copy leaves the temp file in place for a later resume.
            return false;
        }
        File file = getFile(url);
        // The old file is removed first because File.renameTo may fail on some platforms when the
        // target exists.
        file.delete();
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot rename " + tmp + " to " + file);
        }
        return true;
    }

    @Override
    public void trimToSize(final long maxBytes) {
        // Returns quietly instead of letting execute throw RejectedExecutionException on a
        // shut-down executor.
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // complete cache files only: their names carry no dot (temp files and other files
                // kept in the directory do)
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isFile() && f.getName().indexOf('.') < 0;
                    }
                });
                // listFiles returns null when the directory is missing or cannot be read.
                if (files == null) {
                    return;
                }
                long total = 0;
                for (File f : files) {
                    total += f.length();
                }
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        // Ascending modification time puts the oldest files first.
                        return Long.compare(a.lastModified(), b.lastModified());
                    }
                });
                // Deletes oldest first until the total fits: files of 3, 5 and 4 MB (oldest first)
                // with an 8 MB limit total 12 MB, then 9 after the first delete and 4 after the
                // second, so only the newest stays.
                for (int i = 0; i < files.length && total > maxBytes; i++) {
                    total -= files[i].length();
                    EFLogger.d(TAG, "trim " + files[i].getName());
                    files[i].delete();
                }
            }
        });
    }
}
