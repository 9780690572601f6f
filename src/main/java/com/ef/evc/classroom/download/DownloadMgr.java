/*
 * Wraps a DownloadManager in a lazily created singleton that downloads single URLs into a disk
 * cache under the app's base directory. setUp builds the state store, a single-thread executor and
 * settings that allow downloading only while the app is online on Wi-Fi. It also registers a
 * connectivity listener that cancels every task when the app is online without Wi-Fi. download
 * hands out sequential task ids and registers a listener that filters the manager's shared
 * callbacks down to that id. tearDown cancels tasks, stops the executor and unregisters the
 * connectivity listener.
 */
package com.ef.evc.classroom.download;

import com.ef.efekta.services.SyncStateStore;
import com.ef.efekta.services.download.DownloadEnabledStrategy;
import com.ef.efekta.services.download.DownloadManager;
import com.ef.efekta.services.download.DownloadSetting;
import com.ef.efekta.services.download.cache.DiskFileCache;
import com.ef.efekta.services.download.listener.TaggedDownloadListener;
import com.ef.efekta.util.EFLogger;
import com.ef.evc.classroom.ClassroomConstants;
import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.common.LocalPathResolver;
import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.service.ConnectivityStateEvent;
import com.ef.evc.classroom.service.IConnectivityService;
import com.ef.evc.classroom.service.ServiceProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadMgr {

    private static final String TAG = "DownloadMgr";
    private static DownloadMgr instance;

    private ExecutorService executor;
    private DownloadManager downloadManager;
    private DownloadSetting downloadSetting;
    private SyncStateStore syncStateStore;
    private String baseDir;
    private IConnectivityService.ConnectivityStateEventListener connectivityListener;
    private Map<String, TaggedDownloadListener> taggedListeners = new HashMap<>();
    /**
     * Next task id as a decimal string, starting at "100" and incremented once per download call.
     */
    String nextTaskId = "100";

    public interface Listener {

        void onProgress(int progress);

        void onCancelled();

        void onError(int errorType);
    }

    private DownloadMgr() {
        // Any exception from setUp is printed and swallowed, so the fields that setUp had not yet
        // assigned stay null.
        try {
            setUp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DownloadMgr getInstance() {
        // Creates the instance on the first call; the second check inside the lock stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (DownloadMgr.class) {
                if (instance == null) {
                    instance = new DownloadMgr();
                }
            }
        }
        return instance;
    }

    public void setUp() throws Exception {
        baseDir = LocalPathResolver.getBaseDir() + "/download";
        syncStateStore = new SyncStateStore(new JsonKVStore(baseDir));
        executor = Executors.newSingleThreadExecutor();
        downloadSetting = new DownloadSetting.Builder()
                .setMaxSizeForDownloadContent(ClassroomConstants.MAX_STORAGE_SIZE)
                .setDownloadEnabledStrategy(new DownloadEnabledStrategy() {
                    @Override
                    public boolean isNetworkAvailableForDownloading() {
                        return ServiceProvider.getConnectivityService().isAppOnline() &&
                                Utils.isWifiActive(ClassroomContext.getApplicationContext());
                    }
                })
                .setThreadNum(1)
                .create();
        downloadManager = new DownloadManager(syncStateStore, downloadSetting, new DiskFileCache(new File(baseDir), executor));
        connectivityListener = new IConnectivityService.ConnectivityStateEventListener() {
            @Override
            public void onStateChange(ConnectivityStateEvent connectivityStateEvent) {
                // Only an online state without Wi-Fi cancels tasks; going offline triggers nothing
                // here.
                if (connectivityStateEvent.isAppOnline()) {
                    if (!Utils.isWifiActive(ClassroomContext.getApplicationContext())) {
                        EFLogger.d(TAG, "network changed, is not wifi, need cancel all download tasks");
                        if (downloadManager != null) {
                            downloadManager.cancelAllTasks();
                        }
                    }
                }
            }
        };
        ServiceProvider.getConnectivityService().addListener(connectivityListener);
    }

    /**
     * Undoes setUp; after shutdownNow the executor cannot take new work, so setUp must run again
     * before the manager is used.
     */
    public void tearDown() throws Exception {
        if (downloadManager != null) {
            downloadManager.cancelAllTasks();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        ServiceProvider.getConnectivityService().removeListener(connectivityListener);
    }

    public boolean isExist(String url) {
        File outFile = getFile(url);
        if (outFile.exists()) {
            return true;
        }
        return false;
    }

    public File getFile(String url) {
        return downloadManager.getDownloadCache().getFile(url);
    }

    public String download(String url, final Listener listener) {
        final String taskId = nextTaskId;
        // Example: with nextTaskId "100" this task gets "100" and the counter becomes "101"; a
        // non-numeric value would make Integer.valueOf throw NumberFormatException.
        nextTaskId = Integer.valueOf(Integer.valueOf(taskId) + 1).toString();
        TaggedDownloadListener taggedDownloadListener = createTaggedListener(taskId, listener);
        // Registered before the task is added, so a receiver for this id exists by the time the
        // task is queued.
        downloadManager.addListener(taggedDownloadListener);
        Set<String> downloadSet = new LinkedHashSet<>();
        // Each batch holds one URL, so one task id tracks exactly one file.
        downloadSet.addAll(Arrays.asList(url));
        downloadManager.addBatchedTask(taskId, downloadSet);
        return taskId;
    }

    private TaggedDownloadListener createTaggedListener(final String taskId, final Listener listener) {
        TaggedDownloadListener taggedDownloadListener = new TaggedDownloadListener() {
            @Override
            public void onProgress(Map<String, Integer> downloadResult) {
                // Progress for all tasks arrives in one map, and each listener picks out only its
                // own id; for example {"100": 40, "101": 10} gives the listener for task 100 a
                // progress of 40.
                if (downloadResult.containsKey(taskId)) {
                    listener.onProgress(downloadResult.get(taskId));
                }
            }

            @Override
            public void onCancelled(Set<String> uuids) {
                if (uuids.contains(taskId)) {
                    listener.onCancelled();
                }
            }

            @Override
            public void onError(int errorType, Set<String> uuids) {
                if (uuids.contains(taskId)) {
                    listener.onError(errorType);
                }
            }
        };
        // The entry stays in the map, and the listener stays registered, until removeListener is
        // called with this id.
        taggedListeners.put(taskId, taggedDownloadListener);
        return taggedDownloadListener;
    }

    public void removeListener(String taskId) {
        // Ids with no stored listener are ignored.
        if (taggedListeners.containsKey(taskId)) {
            downloadManager.removeListener(taggedListeners.get(taskId));
            taggedListeners.remove(taskId);
        }
    }

    public void removeCache(String url) {
        downloadManager.removeCache(url);
    }

    public boolean isDownloading(String tag) {
        return downloadManager.hasOngoingTaskWithTag(tag);
    }

}
