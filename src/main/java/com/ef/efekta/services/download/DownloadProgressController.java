package com.ef.efekta.services.download;

import com.ef.efekta.services.download.cache.BaseCache;
import com.ef.efekta.services.download.listener.DownloadListener;
import com.ef.efekta.services.download.listener.TaggedDownloadListener;
import com.ef.efekta.util.StringUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Tracks the download progress of entries and notifies the registered listeners.
 */
public final class DownloadProgressController implements DownloadListener {
    /**
     * Minimum gap between notifications sent through scheduleProgressUpdate; updateContentProgress
     * notifies directly.
     */
    public static final int PROGRESS_UPDATE_GAP_MS = 500;

    public static final int PERFECT_PROGRESS = 100;

    //A single thread executor for scheduling task
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();


    //Record the correlation map between entry and url
    private ConcurrentHashMap<String, LinkedHashSet<String>> downloadContents = new ConcurrentHashMap<>();

    //Record the correlation map between entry and existing file number
    private ConcurrentHashMap<String, Integer> existingFileCounts = new ConcurrentHashMap<>();

    // Record the notification data model, entry id is the key. V is the percentage number.
    private ConcurrentHashMap<String, Integer> progressMap = new ConcurrentHashMap<>();
    private CopyOnWriteArraySet<TaggedDownloadListener> listeners = new CopyOnWriteArraySet<>();
    private long lastUpdateTime = -1;
    private boolean updateScheduled = false;

    //Reference to cache to preventing updating progress for already downloaded media.
    private final BaseCache cache;

    //progress update task
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!progressMap.isEmpty()) {
                notifyListeners();
            }
        }
    };

    /**
     * Constructor.
     *
     * @param cache {@link BaseCache} reference to download cache.
     */
    DownloadProgressController(final BaseCache cache) {
        this.cache = cache;
    }

    /**
     * Schedules a progress notification, at most once per {@link #PROGRESS_UPDATE_GAP_MS}.
     */
    private void scheduleProgressUpdate() {
        // The initial lastUpdateTime of -1 makes the first call run immediately. Example: last
        // notify at 1000 and now 1200 schedules a run after 300 ms.
        if (System.currentTimeMillis() > lastUpdateTime + PROGRESS_UPDATE_GAP_MS) {
            // Set even for the immediate run so calls arriving before it executes do not queue
            // another; notifyListeners clears it.
            updateScheduled = true;
            executor.schedule(progressUpdater, 0, TimeUnit.MILLISECONDS);
        } else if (!updateScheduled) {
            updateScheduled = true;
            executor.schedule(progressUpdater, lastUpdateTime + PROGRESS_UPDATE_GAP_MS
                    - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Adds a listener to this DownloadProgressController.
     */
    public void addListener(TaggedDownloadListener downloadListener) {
        listeners.add(downloadListener);
    }

    /**
     * Removes a listener from this DownloadProgressController.
     */
    public void removeListener(TaggedDownloadListener downloadListener) {
        listeners.remove(downloadListener);
    }

    /**
     * Adds the download contents to {@link #downloadContents} and initialize the corresponding
     * {@link #existingFileCounts}
     * according to the existing url and file.
     * And then, update its progress accordingly.
     */
    public void addDownloadContent(String entryId, LinkedHashSet<String> contents) {
        //Make a copy to prevent changing the map from outside.
        downloadContents.put(entryId, new LinkedHashSet<>(contents));

        int existCount = 0;

        // Counts urls the cache already holds; the set admits no duplicate urls.
        for (String oneUrl : contents) {
            if (cache.existFile(oneUrl)) {
                existCount++;
            }
        }

        //save the exist file count
        existingFileCounts.put(entryId, existCount);

        // Must follow the put above, because updateContentProgress unboxes existingFileCounts for
        // this entry.
        updateContentProgress(entryId, contents);
    }

    /**
     * Update progress for one entry. Will notify listeners after updating.
     */
    private void updateContentProgress(String entryId, LinkedHashSet<String> urls) {
        // Throws NullPointerException if no count was stored for entryId.
        int existNum = existingFileCounts.get(entryId);
        int totalNum = urls.size();

        // If the total number of files is zero, we do nothing and just return.
        if (totalNum == 0) {
            // An empty entry gets no progress and no notification, which also avoids dividing by
            // zero.
            return;
        }

        // If full, simply return 100%
        if (existNum == totalNum) {
            progressMap.put(entryId, PERFECT_PROGRESS);
        } else {
            // Example: 2 of 5 files cached gives (2 + 0) / 5 * 100 = 40.
            float percentage = calculateProgress(0, existNum, totalNum);
            progressMap.put(entryId, Math.round(percentage));
        }

        // Bypasses the throttle but resets its clock.
        notifyListeners();
    }

    /**
     * Remove the corresponding download content from map.
     *
     * @param entryId the id of the download content.
     */
    public void removeDownloadContent(String entryId) {
        progressMap.remove(entryId);
        downloadContents.remove(entryId);
        existingFileCounts.remove(entryId);
    }

    /**
     * Forget contents by the entry id. Will not update any progress and notify data changed.
     *
     * @param entryId the entry to forget.
     */
    void forgetContent(String entryId) {
        // Leaves progressMap and existingFileCounts untouched, so the last progress stays reported
        // while url completions no longer update it.
        downloadContents.remove(entryId);
    }

    public void clearAllDownloadContent() {
        progressMap.clear();
        downloadContents.clear();
        existingFileCounts.clear();
    }

    /**
     * Updates progress for the entry affected by the url.
     *
     * - If url is not in map. simply return.
     * - If existFileNumber has not been initialized, log it and return.
     */
    private void updateProgressForUrl(int percentage, String url) {

        // A url shared by several entries advances each of them.
        for (Map.Entry<String, LinkedHashSet<String>> item : downloadContents.entrySet()) {
            LinkedHashSet<String> itemUrls = item.getValue();
            if (itemUrls.contains(url)) {
                String eachId = item.getKey();
                int totalFileNum = itemUrls.size();
                Integer currentFileNum = existingFileCounts.get(eachId);
                if (currentFileNum == null) {
                    System.out.println("http>>> the entry " + eachId + " does not exist.");
                    return;
                }

                // If no more file to download, simply return 100%.
                if(currentFileNum == totalFileNum) {
                   progressMap.put(eachId, PERFECT_PROGRESS);
                   continue;
                }

                // Example: 1 of 4 files done and this url complete gives (1 + 1) / 4 * 100 = 50;
                // the count then becomes 2.
                float progress = calculateProgress(percentage, currentFileNum, totalFileNum);
                progressMap.put(eachId, Math.round(progress));

                // If the download has completed, we increase the number of file by 1.
                if(percentage == PERFECT_PROGRESS) {
                    // Only a completed url raises the count, so partial progress is never counted
                    // twice.
                    existingFileCounts.put(eachId, currentFileNum+1);
                }
            }
        }
    }


    private void notifyListeners() {
        lastUpdateTime = System.currentTimeMillis();
        updateScheduled = false;

        // CopyOnWriteArraySet iterates a snapshot, so listeners may add or remove themselves
        // during notification.
        for (TaggedDownloadListener listener : listeners) // threadsafe
        {
            // Listeners receive the live map, not a copy.
            listener.onProgress(progressMap);
        }
    }


    @Override
    public void onProgress(String tagId, int percent, String url) {
    }

    @Override
    public void onComplete(String tagId, String url) {

        updateProgressForUrl(PERFECT_PROGRESS, url);

        // The map is updated at once; only the notification is throttled.
        scheduleProgressUpdate();
    }


    @Override
    public void onError(String tagId, int errorCode, String url) {
        // Should call the onError callback of related listeners
        HashSet<String> resultEntries = new HashSet<>();
        // Listeners get every entry containing the url, while only the entry keyed by tagId is
        // removed afterwards.
        for (Map.Entry<String, LinkedHashSet<String>> item : downloadContents.entrySet()) {
            LinkedHashSet<String> set = item.getValue();
            if (set.contains(url)) {
                resultEntries.add(item.getKey());
            }
        }

        for (TaggedDownloadListener listener:listeners) {
            listener.onError(errorCode, resultEntries);
        }

        //remove content if error occur
        removeDownloadContent(tagId);
    }

    @Override
    public void onCancelled(String tagId,LinkedHashSet<String> urls) {
        LinkedHashSet<String> resultEntries = new LinkedHashSet<>();
        LinkedHashSet<String> urlsCopy = new LinkedHashSet<>(urls);
        // Should call the onCancelled callback of related listeners
        for(Map.Entry<String, LinkedHashSet<String>> entry: downloadContents.entrySet()) {
            if(StringUtils.isSublist(urlsCopy,entry.getValue())) {
                resultEntries.add(entry.getKey());
            }
        }
        for(TaggedDownloadListener listener: listeners) {
            listener.onCancelled(resultEntries);
        }

        //clear existing content
        removeDownloadContent(tagId);
    }


    // --------------------------------- Help Function Start --------------------------------- //

    /**
     *
     * Calculates the current progress of one entry then return.
     *
     * @return the progress of the entry.
     */
    private static float calculateProgress(int progressOfCurrentUrl, int existFileNum, int totalFileNum) {
        // Example: calculateProgress(50, 1, 4) = (1 + 0.5) / 4 * 100 = 37.5, rounded by callers to
        // 38.
        float currentPercentage = (progressOfCurrentUrl == PERFECT_PROGRESS) ? 1f : (float) progressOfCurrentUrl / 100;
        return ((existFileNum + currentPercentage) / totalFileNum) * 100;
    }


    // --------------------------------- Help Function End --------------------------------- //

}
