package com.ef.efekta.services.download;

import com.ef.efekta.services.download.listener.DownloadListener;

/**
 * A class representing a request to perform a download.
 */
public class DownloadRequest {
    private String url;

    private String localStoragePath;

    //identifies the download request
    private int tagId = -1;
    private DownloadListener downloadListener;

    // indicate if download is cancelled
    private boolean cancelled = false;

    /**
     * Creates a {@link DownloadRequest} for the given url. The local storage path is the given save path.
     */
    public DownloadRequest(String url, String localStoragePath, DownloadListener listener) {
        this.url = url;
        this.localStoragePath = localStoragePath;
        this.downloadListener = listener;
    }


    public int getTagId() {
        return tagId;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalStoragePath() {
        return localStoragePath;
    }

    public DownloadListener getDownloadListener() {
        return downloadListener;
    }
}
