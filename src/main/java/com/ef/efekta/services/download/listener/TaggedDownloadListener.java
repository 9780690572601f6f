/*
 * Task-level callbacks: progress arrives as a map covering several tags at once, errors and
 * cancels as sets of ids.
 */
package com.ef.efekta.services.download.listener;

import java.util.Map;
import java.util.Set;

/**
 * Events of download tasks, keyed by task tag.
 */
public interface TaggedDownloadListener {
    /**
     * @param progress percent done by task tag.
     */
    void onProgress(Map<String, Integer> progress);

    void onError(int errorType, Set<String> entryIds);

    void onCancelled(Set<String> entryIds);
}
