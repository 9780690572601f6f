/*
 * Downloads one URL into a BaseCache and returns a DownloadResult. When a partial temp file
 * exists, it resumes with an HTTP Range request. downloadFile takes a per-URL monitor and serves
 * cache hits directly. Otherwise openResponse fetches the response and checks Last-Modified
 * against the stamp kept in SyncStateStore, and saveContent streams the body through cache.save.
 * During the copy the cache calls onBytesCopied, which reports progress in 5% steps and returns
 * false once cancel() has been called.
 */
package com.ef.efekta.services;

import com.ef.efekta.services.download.cache.BaseCache;
import com.ef.efekta.services.download.exception.HttpRespInvalidState;
import com.ef.efekta.services.download.exception.ResourceExpiredException;
import com.ef.efekta.services.download.listener.DownloadListener;
import com.ef.efekta.util.EFLogger;
import com.ef.efekta.util.IOUtils;
import com.ef.efekta.util.MonitorManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Downloader implements IOUtils.CopyListener {
    private static final String TAG = "Downloader";
    public static final String LAST_MODIFIED = "Last-Modified";

    private byte[] buffer = new byte[1024];

    private DownloadListener progressListener = null;

    private String url;

    /**
     * Volatile, so a cancel() from another thread is seen by the copy callbacks.
     */
    private volatile boolean cancelled;

    /**
     * Starts at 0 and is never reset, so a second download with the same instance measures its
     * steps from the previous value.
     */
    private int lastReportedPercent;
    private SyncStateStore syncStateStore;
    private String resourceId;

    private static final int PERCENTAGE_STEP = 5;

    private final BaseCache cache;

    /**
     * Used for both the connect timeout and the read timeout in openResponse.
     */
    private int timeoutMillis;

    public Downloader(String resourceId, String url, SyncStateStore syncStateStore, BaseCache cache, int timeoutMillis) {
        this.resourceId = resourceId;
        this.syncStateStore = syncStateStore;
        this.url = url;
        this.cache = cache;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Reports only when the percent has risen by at least PERCENTAGE_STEP since the last report.
     * For example, with a 1000-byte file, copied counts of 30, 49 and 50 give 3%, 4% and 5%, and
     * only the 5% is reported. Returns false once cancel() has been called.
     */
    @Override
    public boolean onBytesCopied(int currentCopied, int fileSize) {
        DownloadListener listener = progressListener;

        if (listener != null) {
            // Float math avoids the int overflow that currentCopied * 100 would hit above about 21
            // MB. A negative fileSize, as when the length is unknown, gives negative percents that
            // are never reported.
            float fCurrentCopied = currentCopied;
            float fFileSize = fileSize;
            int percent = (int) (fCurrentCopied * 100 / fFileSize);
            if (percent - lastReportedPercent >= PERCENTAGE_STEP) {
                lastReportedPercent = percent;
                listener.onProgress(resourceId, lastReportedPercent, url);
            }
        }

        return !cancelled;
    }

    private int counter = 0;

    /**
     * Download the file, publishing progress to the listener, and finish with a result.
     *
     * @return the download result (success, cancel, or an error code).
     */
    @SuppressWarnings("boxing")
    public DownloadResult downloadFile() {
        EFLogger.v(TAG, "downloadFile, url=" + url);

        // Locks the object MonitorManager returns for this URL, so downloads sharing that object
        // run one at a time.
        synchronized (MonitorManager.getInstance().get(url)) {
        
            try {
            
                // Parsing first makes a malformed url end in the unrecoverable -9902 result before
                // any cache or network work.
                URL nominalUrl = new URL(url);
                URL newUrl;
                
                if (!cache.existFile(url)) {
            
                    File tmp = cache.getTempFile(url);
                    // Passing the temp file lets openResponse ask only for the bytes beyond what
                    // the file already holds.
                    Response resp = openResponse(url, tmp);
                
                    final int status = resp.code();
                    
                    if (status < 200 || status > 299) { // remote server error, cancel it
                        throw new HttpRespInvalidState("Bad http response status code " + status, status);
                    }

                    EFLogger.d(TAG, ">>> resp code " + status);

                    long start = 0;

                    // 206 Partial Content means the server honoured the Range header, so the body
                    // continues after the existing temp bytes. On a plain 200, start stays 0 and
                    // the body is the whole file.
                    if (status == HttpURLConnection.HTTP_PARTIAL) {
                        start = tmp.length();
                    }

                    // control of unwanted download
                    
                    String newLocation = resp.headers().get("Location");

                    // A Location that differs from the requested URL fails with -9906. An
                    // unparsable Location also fails here, because toUrl returns null and
                    // equals(null) is false.
                    if (newLocation != null) {
                        newUrl = toUrl(newLocation);

                        if (!nominalUrl.equals(newUrl)) {
                            EFLogger.v(TAG, "Redirected, download will fail");
                            return DownloadResult.createFailedDownloadResult(-9906);
                        }
                    }

                    ResponseBody respBody = resp.body();
                    long contentLength = respBody.contentLength();
                    // Expected total size. For example, 4000 bytes already in the temp file plus a
                    // 6000-byte partial body give 10000. An unknown length of -1 makes this start
                    // - 1.
                    long fileSize = start + contentLength;
                
                    final long downloadedFileSize = saveContent(respBody.byteStream(), start, fileSize);

                    // With an unknown length, a save that reached the cache without a cancel sets
                    // the total.
                    if (contentLength < 0 && !cancelled && cache.existFile(url)) {
                        fileSize = downloadedFileSize;
                    }
                
                    // Any shortfall, including a copy that stopped after cancel(), is reported as
                    // a cancel rather than a failure.
                    if (downloadedFileSize == fileSize) { // file download successful
                        return DownloadResult.createSuccessfulDownloadResult(nominalUrl, cache.getFile(url), fileSize);
                    } else { // download cancelled
                        return DownloadResult.createCancelDownloadResult();
                    }
                } else {
                    System.out.println(">>> cache hit for url:" + url);

                    File cachedFile = cache.getFile(url);
                    // On a cache hit, the cached file's length becomes the reported size.
                    return DownloadResult.createSuccessfulDownloadResult(nominalUrl, cachedFile, cachedFile.length());

                }
            
            } catch (final MalformedURLException e) { // this error can not be recovered
                // Error codes: -9902 (malformed URL) and -9904 (bad HTTP status) are
                // unrecoverable; -9903 (I/O error) and -9905 (expired resource) are plain
                // failures.
                return DownloadResult.createUnrecoverableErrorResult(-9902);
            } catch (final IOException e) {
                e.printStackTrace();
                return DownloadResult.createFailedDownloadResult(-9903);
            } catch (HttpRespInvalidState e) {
                EFLogger.d(TAG, "IOException:" + e.getMessage());
                return DownloadResult.createUnrecoverableErrorResult(-9904);
            } catch (ResourceExpiredException e) {
                EFLogger.d(TAG, "Resource Expired:" + url);
                // openResponse has already removed the stale partial file and its stamp, so a
                // retry starts from scratch.
                return DownloadResult.createFailedDownloadResult(-9905);
            }
        }
    }
    
    /**
     * Returns null instead of throwing when the string cannot be parsed as a URL.
     */
    private URL toUrl(String urlStr) {
        URL netUrl;
        
        try {
            netUrl = new URL(urlStr);
        } catch (MalformedURLException e) {
            EFLogger.d(TAG, "Bad url:" + urlStr);
            netUrl = null;
        }
        
        return netUrl;
    }

    private Response openResponse(String url, File incompleteFile) throws IOException, ResourceExpiredException, HttpRespInvalidState {

        final boolean resumeDownload;
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
        Response resp;
        URL netUrl = new URL(url);
        Request.Builder requestBuilder = new Request.Builder();
        Map<String, String> headers = new HashMap<>();

        // Resumes only from a non-empty partial file. A 4096-byte temp file yields the header
        // bytes=4096-.
        if (incompleteFile != null && incompleteFile.exists() && incompleteFile.length() > 0) {
            resumeDownload = true;
        } else {
            resumeDownload = false;
        }

        if (resumeDownload) {
            headers.put("Range", "bytes=" + incompleteFile.length() + "-");
        }

        for (String header : headers.keySet()) {
            requestBuilder.addHeader(header, headers.get(header));
        }

        // Identity encoding keeps the body uncompressed, so contentLength and Range offsets count
        // the bytes actually stored.
        requestBuilder.addHeader("Accept-Encoding", "identity");

        Call call = httpClient.newCall(requestBuilder.get().url(netUrl).build());

        // Runs synchronously on the calling thread.
        resp = call.execute();

        if (!resp.isSuccessful()) {
            throw new HttpRespInvalidState("Unexpected http response code " + resp.code(), resp.code());
        }

        String lastModifiedHeader = resp.headers().get("Last-Modified");

        // On resume, a Last-Modified that differs from the stamp saved when the download began, or
        // one with no saved stamp, discards the partial data and throws ResourceExpiredException.
        // Without the header, the resume continues unchecked.
        if (resumeDownload) {

            if (lastModifiedHeader != null) {
                String storedLastModifiedStamp = syncStateStore.getDownloadedFileStamp(url);

                // resource expired during a resume download, we give up downloading
                if (!lastModifiedHeader.equals(storedLastModifiedStamp)) {
                    // we fully remove download state (file & sync data)
                    syncStateStore.removeDownloadedFileStamp(url);
                    cache.removeByKey(url);
                    throw new ResourceExpiredException();
                }
            }
        } else {
            // On a fresh download, remembers Last-Modified so that a later resume can detect a
            // changed resource.
            if (lastModifiedHeader != null) {
                syncStateStore.setDownloadedFileStamp(url, lastModifiedHeader);
            }
        }

        EFLogger.d(TAG, incompleteFile.getName() + "#Last-Modified: " + lastModifiedHeader);

        return resp;
    }

    /**
     * Hands the stream to cache.save with the expected total and this object as copy listener. It
     * returns the final file's length on success, or the temp file's length otherwise, for
     * downloadFile to compare with fileSize. The start argument is only logged.
     */
    private long saveContent(InputStream is, long start, long fileSize) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);

        EFLogger.d(TAG, "start=" + start + ",size=" + fileSize);

        boolean success = false;

        try {
            success = cache.save(url, bis, (int) fileSize, this);

            if (success && progressListener != null) {
                // The stamp removal and onComplete happen only when a listener is set, so without
                // a listener the stamp stays stored.
                this.syncStateStore.removeDownloadedFileStamp(url);
                progressListener.onComplete(resourceId, url);
            }

        } finally {
            // Closes the stream even when save throws.
            IOUtils.closeSilently(bis);
        }

        File finalFile;

        if (success) {
            finalFile = cache.getFile(url);
        } else {
            finalFile = cache.getTempFile(url);
        }

        return finalFile.length();

    }
    
    /**
     * Should be set before downloadFile. While it is null, progress reports and onComplete are
     * skipped.
     */
    public void setProgressListener(DownloadListener listener) {
        progressListener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

}
