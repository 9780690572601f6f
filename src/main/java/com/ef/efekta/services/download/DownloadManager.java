/*
 * Each batch becomes a Task stored under its tag in the tasks map, which hasOngoingTaskWithTag
 * reads and the task clears in its finally block. A task walks its missing urls in order, checking
 * the cancel flag and the network gate before each one, and stops at the first error or cancel.
 * Only a full pass forgets the tag's content and trims the cache. All tasks share the cache and
 * the SyncStateStore, and a cancel reaches the download in flight through the task's volatile
 * current field.
 */
package com.ef.efekta.services.download;

import com.ef.efekta.services.DownloadResult;
import com.ef.efekta.services.Downloader;
import com.ef.efekta.services.SyncStateStore;
import com.ef.efekta.services.download.cache.BaseCache;
import com.ef.efekta.services.download.listener.TaggedDownloadListener;
import com.ef.efekta.util.EFLogger;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads batches of urls into the cache, one task per tag, on setting.getThreadNum() threads.
 * Progress, errors and cancels reach the listeners through a {@link DownloadProgressController}.
 * A failed url is retried by a {@link DefaultRetryStrategy}; an error or a cancel ends its task.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    /**
     * Timeout handed to every Downloader, 30 000 ms.
     */
    static final int TIMEOUT_MILLIS = 30 * 1000;

    private final SyncStateStore syncStateStore;
    private final DownloadSetting setting;
    private final BaseCache cache;
    private final DownloadProgressController progress;
    private final ExecutorService executor;
    /**
     * Concurrent because entries are added on the caller's thread and removed on pool threads.
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    public DownloadManager(SyncStateStore syncStateStore, DownloadSetting setting, BaseCache cache) {
        this.syncStateStore = syncStateStore;
        this.setting = setting;
        this.cache = cache;
        this.progress = new DownloadProgressController(cache);
        // newFixedThreadPool throws for fewer than one thread, so a threadNum of 0 or below gives
        // one worker.
        this.executor = Executors.newFixedThreadPool(Math.max(1, setting.getThreadNum()));
    }

    public void addListener(TaggedDownloadListener listener) {
        progress.addListener(listener);
    }

    public void removeListener(TaggedDownloadListener listener) {
        progress.removeListener(listener);
    }

    public BaseCache getDownloadCache() {
        return cache;
    }

    /**
     * Reports the urls the cache holds at once; the others are downloaded in order.
     */
    public void addBatchedTask(String tag, Set<String> urls) {
        // The copies keep the caller's iteration order and drop duplicates; missing keeps that
        // order too, so urls download in it.
        LinkedHashSet<String> all = new LinkedHashSet<>(urls);
        LinkedHashSet<String> missing = new LinkedHashSet<>();
        for (String url : all) {
            if (!cache.existFile(url)) {
                missing.add(url);
            }
        }
        // Registered before the missing check, so a fully cached batch is still reported before
        // its content is forgotten.
        progress.addDownloadContent(tag, all);
        if (missing.isEmpty()) {
            // Nothing to fetch: no task is queued, so hasOngoingTaskWithTag stays false for this
            // tag.
            progress.forgetContent(tag);
            return;
        }
        Task task = new Task(tag, all, missing);
        // A second batch with the same tag replaces the first one's map entry.
        tasks.put(tag, task);
        executor.execute(task);
    }

    public boolean hasOngoingTaskWithTag(String tag) {
        return tasks.containsKey(tag);
    }

    /**
     * Stops the running downloads; queued tasks end as cancelled when their turn comes.
     */
    public void cancelAllTasks() {
        // Reaches only tasks still in the map; a finished task has already removed itself.
        for (Task task : tasks.values()) {
            task.cancel();
        }
    }

    /**
     * Clears the file, its temp file and the url's downloaded-file stamp, keeping the cache and
     * the store in step.
     */
    public void removeCache(String url) {
        cache.removeByKey(url);
        syncStateStore.removeDownloadedFileStamp(url);
    }

    private class Task implements Runnable {
        private final String tag;
        private final LinkedHashSet<String> urls;
        private final LinkedHashSet<String> missing;
        /**
         * Volatile because cancel sets it from another thread while run reads it between urls.
         */
        private volatile boolean cancelled;
        /**
         * The Downloader now running, or null between downloads; cancel uses it to stop the
         * transfer in flight.
         */
        private volatile Downloader current;

        Task(String tag, LinkedHashSet<String> urls, LinkedHashSet<String> missing) {
            this.tag = tag;
            this.urls = urls;
            this.missing = missing;
        }

        void cancel() {
            cancelled = true;
            // Read once into a local, since download may set current to null between the check and
            // the call.
            Downloader downloader = current;
            if (downloader != null) {
                downloader.cancel();
            }
        }

        @Override
        public void run() {
            try {
                for (String url : missing) {
                    DownloadEnabledStrategy strategy = setting.getDownloadEnabledStrategy();
                    // Checked before each url: a cancel or a closed network gate reports the whole
                    // url set as cancelled and ends the task, leaving the later urls unfetched.
                    if (cancelled || (strategy != null && !strategy.isNetworkAvailableForDownloading())) {
                        progress.onCancelled(tag, urls);
                        return;
                    }
                    if (cache.existFile(url)) { // got by another task meanwhile
                        progress.onComplete(tag, url);
                        continue;
                    }
                    DownloadResult result = download(url);
                    EFLogger.d(TAG, url + " -> " + result);
                    if (result.isCancelled()) {
                        progress.onCancelled(tag, urls);
                        return;
                    }
                    // Reached for unrecoverable results and for recoverable failures left after
                    // the retries; the first such url ends the task, so with urls a, b, c and b
                    // failing, c is never tried.
                    if (!result.isSuccessful()) {
                        progress.onError(tag, result.getErrorCode(), url);
                        return;
                    }
                }
                // Reached only when every missing url has been handled; the trim runs once after
                // each completed batch.
                progress.forgetContent(tag);
                cache.trimToSize(setting.getMaxSizeForDownloadContent());
            } finally {
                // Runs on every exit, exceptions included, so the tag never stays marked as
                // ongoing.
                tasks.remove(tag);
            }
        }

        /**
         * Runs the url's download, again while it fails recoverably and retries are left.
         */
        private DownloadResult download(String url) {
            final Downloader downloader = new Downloader(tag, url, syncStateStore, cache, TIMEOUT_MILLIS);
            downloader.setProgressListener(progress);
            // Published before the flag check below: a cancel arriving after this line sees
            // current, and one that came earlier is caught by the check.
            current = downloader;
            if (cancelled) {
                downloader.cancel();
            }
            // One-slot array because the anonymous task can only capture effectively final locals;
            // it holds the latest attempt's result.
            final DownloadResult[] last = new DownloadResult[1];
            BackgroundTask attempt = new BackgroundTask() {
                @Override
                public void execute() throws Exception {
                    last[0] = downloader.downloadFile();
                    // Turns a recoverable result into an exception so the retry loop sees a
                    // failure; success, cancel and unrecoverable results return normally and end
                    // the loop.
                    if (last[0].isRecoverableError()) {
                        throw new Exception("download failed with " + last[0].getErrorCode());
                    }
                }
            };
            RetryStrategy retry = new DefaultRetryStrategy(attempt);
            Exception error = null;
            try {
                attempt.execute();
            } catch (Exception e) {
                error = e;
            }
            // Loops while the last attempt failed and retries remain; a successful retry clears
            // error. If the retries run out, last[0] still holds the final failed result, which
            // run reports.
            while (error != null && !retry.reachedMaxRetryTimes()) {
                try {
                    retry.retry(error);
                    error = null;
                } catch (Exception e) {
                    error = e;
                }
            }
            // Cleared so a later cancel does not reach a finished Downloader.
            current = null;
            return last[0];
        }
    }
}
