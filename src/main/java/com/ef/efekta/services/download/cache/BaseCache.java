/*
 * Abstract url-keyed store: existFile and getFile cover finished downloads, getTempFile the
 * partial one that save appends to, and trimToSize bounds the total size on disk.
 */
package com.ef.efekta.services.download.cache;

import com.ef.efekta.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cache of downloaded files keyed by url. A download first grows the url's temp file and becomes
 * the url's file once complete.
 */
public abstract class BaseCache {

    public abstract boolean existFile(String url);

    public abstract File getFile(String url);

    /**
     * Kept separate from getFile so a partial download is never mistaken for a finished one by
     * existFile.
     */
    public abstract File getTempFile(String url);

    /**
     * Drops the url's file and its temp file.
     */
    public abstract void removeByKey(String url);

    /**
     * Appends the stream to the url's temp file, reporting the bytes on disk against expectedTotal
     * to the listener (which may stop the copy). A complete copy becomes the url's file.
     *
     * @return true when the stream was copied to its end.
     */
    public abstract boolean save(String url, InputStream in, int expectedTotal, IOUtils.CopyListener listener)
            throws IOException;

    /**
     * Removes the oldest files until the cache holds at most maxBytes.
     */
    public abstract void trimToSize(long maxBytes);
}
