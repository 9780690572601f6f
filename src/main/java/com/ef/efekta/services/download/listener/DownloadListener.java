/*
 * Per-url callbacks keyed by the task tag; a cancel reports the task's whole url set at once
 * rather than url by url.
 */
package com.ef.efekta.services.download.listener;

import java.util.LinkedHashSet;

/**
 * Events of single url downloads, tagged with the task they belong to.
 */
public interface DownloadListener {
    void onProgress(String tagId, int percent, String url);

    void onComplete(String tagId, String url);

    void onError(String tagId, int errorCode, String url);

    void onCancelled(String tagId, LinkedHashSet<String> urls);
}
