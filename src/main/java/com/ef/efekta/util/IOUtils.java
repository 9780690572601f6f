/*
 * Stream helpers: one closes a Closeable and discards any exception. The other copies an
 * InputStream to an OutputStream in chunks while a listener watches progress and may stop the
 * copy.
 */
package com.ef.efekta.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {

    public static interface CopyListener {
        public boolean onBytesCopied(int current, int total);
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The listener is called with 0 before the first read and again after each write. A false
     * reply returns false at once, skipping the flush. With 10000 bytes and a 4096 buffer, full
     * reads report 0, 4096, 8192 and 10000. Neither stream is closed here.
     */
    public static boolean copyStream(InputStream is, OutputStream os, CopyListener listener, int bufferSize,
                                     int contentLength) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int current = 0;

        if (shouldAbort(listener, current, contentLength))
            return false;

        int count;
        while ((count = is.read(buffer, 0, buffer.length)) != -1) {
            os.write(buffer, 0, count);
            current += count;

            if (shouldAbort(listener, current, contentLength))
                return false;
        }

        os.flush();

        return true;
    }

    private static boolean shouldAbort(CopyListener listener, int current, int total) {
        return listener != null && !listener.onBytesCopied(current, total);
    }

}
