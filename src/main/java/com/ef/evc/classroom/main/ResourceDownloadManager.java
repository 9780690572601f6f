/*
 * Downloads and unpacks two kinds of offline content, a versioned web container and per-lesson
 * whiteboard resources, and hands back local or remote paths to load. For the web container,
 * checkWebContainerVersion fetches the latest version with Retrofit and RxJava,
 * downloadWebContainer fetches the zip through DownloadMgr, and unzipWebContainerFile extracts it
 * into a folder named after the version. Only after a successful unzip are the stored preference
 * and currentWebContainerVersion updated, which moves getWebContainerPath to the new folder.
 * Whiteboard resources follow a similar path: check the cache, download, unzip, rewrite
 * index.html, then report through OnDownloadCompleteListener. Failures are sent as custom events
 * through CrashlyticWrapper.
 */
package com.ef.evc.classroom.main;

import android.net.Uri;
import android.util.Log;

import com.ef.efekta.util.Md5FileNameGenerator;
import com.ef.evc.classroom.ClassroomConstants;
import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.common.DeviceSupport;
import com.ef.evc.classroom.common.LocalPathResolver;
import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.download.DownloadMgr;
import com.ef.evc.classroom.logs.Logger;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc.classroom.retrofit.RetrofitManager;
import com.ef.evc.classroom.retrofit.WebContainerVersionWebService;
import com.ef.evc.classroom.service.ServiceProvider;
import com.ef.evc.classroom.service.UnzipResult;
import com.ef.evc.classroom.service.UnzipService;
import com.ef.evc.classroom.tracking.CrashlyticWrapper;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ResourceDownloadManager {

    private static final String TAG = ResourceDownloadManager.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call and shared by every caller afterwards.
     */
    private static ResourceDownloadManager instance;

    /**
     * Holds the handle of the most recent whiteboard download only, so the progress listener can
     * detach itself once the download reaches 100.
     */
    String whiteBoardDownloadHandle;
    String webContainerDownloadHandle;
    /**
     * Set through setOnWebContainerDownloadCompletelistener and read only when a web container
     * unzip succeeds after a major version change.
     */
    OnDownloadCompleteListener downloadCompleteListener;
    private AppPreference appPreference = AppPreference.getInstance();

    /**
     * Starts as the stored version and is replaced only after a successful unzip, so it always
     * names a folder that was fully extracted.
     */
    private WebContainerVersion currentWebContainerVersion =appPreference.getWebContainerVersion();

    private ResourceDownloadManager() {
    }

    /**
     * Uses double-checked locking, so concurrent first calls create only one instance.
     */
    public static ResourceDownloadManager getInstance() {
        if (instance == null) {
            synchronized (ResourceDownloadManager.class) {
                if (instance == null) {
                    instance = new ResourceDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a file URL to index.html inside the current version's folder, with each argument
     * Uri-encoded into the query string.
     */
    public String getWebContainerPath(String token, String accessKey, String bootStrapUrl, String resourceBaseUrl, String logApiEndPoint) {

        String rootPath = LocalPathResolver.getWebContainPath(currentWebContainerVersion.getVersion());
        String deviceMode;
        if (DeviceSupport.isPhoneDevice(ClassroomContext.getApplicationContext())) {
            deviceMode = "phone";
        } else {
            deviceMode = "tablet";
        }
        // The brolog parameter is always "dbg", and the phone/tablet choice and the model name
        // from Utils are appended after the caller's values.
        return "file://" + rootPath + String.format("index.html?token=%s&accesskey=%s&brolog=%s&bootstrap_url=%s&resource_base=%s&log_api_endpoint=%s&force_layout=%s&device_mode=%s", Uri.encode(token), Uri.encode(accessKey), "dbg", Uri.encode(bootStrapUrl), Uri.encode(resourceBaseUrl), Uri.encode(logApiEndPoint), Uri.encode(deviceMode), Uri.encode(Utils.getModelName()));

    }

    public void setOnWebContainerDownloadCompletelistener(OnDownloadCompleteListener downloadCompletelistener) {
        this.downloadCompleteListener = downloadCompletelistener;
    }


    /**
     * Returns without any request or logged event when the connectivity service reports that the
     * network is not fit for downloads.
     */
    public void checkWebContainerVersion(final String url) {

        if (!ServiceProvider.getConnectivityService().isNetworkOkForDownloads()) {
            return;
        }

        WebContainerVersionWebService webContainerVersionWebService = RetrofitManager.build(Utils.fixBaseUrl(url)).create(WebContainerVersionWebService.class);
        Date now = new Date();
        // A new timestamp string on each call is sent with the request and also recorded in the
        // failure event.
        final String timespan = new SimpleDateFormat("yyyy-MM-dd" + "HH:mm:ss.SSS").format(now);

        // The request runs on the io scheduler and its result is handled on the main thread, and
        // it is resubscribed up to RETRY_TIMES before the error handler runs.
        webContainerVersionWebService.getWebContainerVersion(url, timespan)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(ClassroomConstants.RETRY_TIMES)
                .map(new Func1<WebContainerVersion, Object>() {
                    @Override
                    public Object call(WebContainerVersion version) {
                        // Compares against the stored preference, not the field, for example
                        // stored "1.4.2" against fetched "2.0.0" gives true, while "1.4.2" against
                        // "1.5.0" gives false.
                        boolean isMajorVersionUpdate = appPreference.getWebContainerVersion().isMajorVersionUpdate(version);
                        Logger.i(TAG, version.toString());
                        // The null returned from map is ignored, because the onNext action is
                        // empty.
                        downloadWebContainer(url, version, isMajorVersionUpdate);
                        return null;
                    }
                }).subscribe(new Action1<Object>() {

            @Override
            public void call(Object arg0) {
            }
        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable throwable) {
                // Reached only after every retry has failed, and nothing is downloaded in that
                // case.
                Logger.i(TAG, "Get web container version failed");
                CrashlyticWrapper.Answers.getInstance().logCustom(new CrashlyticWrapper.CustomEvent("Get_Web_Version_Failed")
                        .putCustomAttribute("url",url + "?timespan=" + timespan)
                        .putCustomAttribute("deviceName",DeviceSupport.getDeviceName()));
            }
        }, new Action0() {
            @Override
            public void call() {
            }
        });
    }

    public void downloadWebContainer(String webContainerDownloadUrl, final WebContainerVersion version, final boolean isMajorVersionUpdate) {

        int lastSlashIndex = webContainerDownloadUrl.lastIndexOf("/");
        if (lastSlashIndex != -1) {
            // Replaces the last path segment of the version URL with the version's file name, for
            // example "a/b/version.json" with file "web.zip" gives "a/b/web.zip".
            final String downloadUrl = webContainerDownloadUrl.substring(0, lastSlashIndex + 1) + version.getFileName();
            Logger.i(TAG, "download url = " + downloadUrl);
            //already newest , no new download
            if (appPreference.getWebContainerVersion().equals(version) && DownloadMgr.getInstance().isExist(downloadUrl)) {
                // Skipping needs both the stored version to equal the fetched one and the zip to
                // still be in DownloadMgr's cache, so if the cache was cleared the same version
                // downloads again.
                Logger.i(TAG, "already downloaded for url = " + downloadUrl);
                return;
            }

            // The handle is kept in a field so the anonymous listener can pass it to
            // removeListener.
            webContainerDownloadHandle = DownloadMgr.getInstance().download(downloadUrl, new DownloadMgr.Listener() {


                @Override
                public void onProgress(final int progress) {
                    Logger.i(TAG, "download progress = " + progress);
                    // At exactly 100 the listener is detached first and then the cached file is
                    // unzipped. downloadCompleteListener is read at that moment, so a listener set
                    // after the download starts is still used.
                    if (progress == 100) {
                        DownloadMgr.getInstance().removeListener(webContainerDownloadHandle);
                        unzipWebContainerFile(downloadUrl, DownloadMgr.getInstance().getFile(downloadUrl), downloadCompleteListener,version,isMajorVersionUpdate);
                    }
                }

                // A cancellation leaves the stored version unchanged and logs nothing.
                @Override
                public void onCancelled() {

                }

                @Override
                public void onError(final int error) {
                    // Only logged, and the stored version stays as before, so the next check tries
                    // the download again.
                    CrashlyticWrapper.Answers.getInstance().logCustom(new CrashlyticWrapper.CustomEvent("Download_Web_Failed")
                            .putCustomAttribute("url",downloadUrl)
                            .putCustomAttribute("fileName",DownloadMgr.getInstance().getFile(downloadUrl).getName())
                            .putCustomAttribute("error",getDownloadErrorName(error))
                            .putCustomAttribute("deviceName",DeviceSupport.getDeviceName()));
                }
            });
        } else {
            Log.e(TAG, "invalid webContainer version url:" + webContainerDownloadUrl);
        }
    }

    private void unzipWebContainerFile(final String downloadUrl, final File file, final OnDownloadCompleteListener downloadCompleteListener, final WebContainerVersion version, final boolean isMajorVersionUpdate) {
        Logger.i(TAG, "unzipWebContainerFile:" + file.getAbsolutePath()+", isMajorVersionUpdate = " + isMajorVersionUpdate);
        // The target folder is keyed by version, so the new version unpacks next to the old one
        // and the old folder stays in use until the unzip succeeds.
        final String targetFileRootPath =  LocalPathResolver.getWebContainPath(version.getVersion());
        ServiceProvider.getUnzipService().addUnzipTaskUnzipFromTo(file.getAbsolutePath(), targetFileRootPath, new UnzipService.Listener() {
            @Override
            public void onComplete(final UnzipResult result) {
                Logger.i(TAG, "unzipWebContainerFile complete: " + file.getAbsolutePath());
                if (result.isOk()) {
                    // The preference and the field are updated together, so later
                    // getWebContainerPath calls and later up-to-date checks both see the new
                    // version.
                    appPreference.setWebContainerVersion(version);
                    currentWebContainerVersion = version;
                    // the listener is only notified on a major version change
                    if (isMajorVersionUpdate && downloadCompleteListener != null)
                        downloadCompleteListener.onDownloadComplete(true, targetFileRootPath);
                } else {
                    // Drops the cached zip for this URL so the same file is not reused for
                    // extraction.
                    DownloadMgr.getInstance().removeCache(downloadUrl);
                    CrashlyticWrapper.Answers.getInstance().logCustom(new CrashlyticWrapper.CustomEvent("Unzip_Downloaded_Web_Failed")
                            .putCustomAttribute("fileName",file.getName())
                            .putCustomAttribute("targetPath",targetFileRootPath)
                            .putCustomAttribute("error",result.getErrorCause().getMessage())
                            .putCustomAttribute("deviceName",DeviceSupport.getDeviceName()));
                }
            }
        });
    }


    /**
     * The MD5 is taken over the whole string including its query, so the same file with a
     * different query gets a different local folder.
     */
    public void downloadWhiteBoardResource(String filenameWithSize, String resourceBaseUrl, final OnDownloadCompleteListener onDownloadComplete) {
        String md5sum = new Md5FileNameGenerator().generate(filenameWithSize);
        fetchWhiteBoardResource(md5sum, filenameWithSize, resourceBaseUrl, onDownloadComplete);
    }

    private void fetchWhiteBoardResource(final String md5sum, String filenameWithSize, final String resourceBaseUrl, final OnDownloadCompleteListener onDownloadComplete) {


        // filenameWithSize must contain a '?', otherwise the [1] index below throws. For example
        // "lesson/index.html?v=3" gives the zip "lesson/index.html.zip" and the query "v=3".
        final String zipfileName = filenameWithSize.split("\\?")[0] + ".zip";

        final String downloadUrl = resourceBaseUrl + zipfileName;
        // The remote page is the fallback path reported whenever the download or the unzip does
        // not produce a local index.html.
        final String defaultIndexHtmlPath = resourceBaseUrl + filenameWithSize;

        final String queryString = filenameWithSize.split("\\?")[1];

        Logger.i(TAG, "download url = " + downloadUrl);
        // The path returned to the caller carries the query, while localHtmlFile without the query
        // is only used to check that the extraction exists.
        String indexHtmlFilePath = LocalPathResolver.getWhiteBoardResourceIndexHtmlPathWithApiVersion(md5sum, queryString);
        Logger.i(TAG, "local url = " + indexHtmlFilePath);
        String localHtmlFile = LocalPathResolver.getWhiteBoardResourceIndexHtmlPath(md5sum);

        // This path reports success immediately, without unzipping again or rewriting index.html.
        if (DownloadMgr.getInstance().isExist(downloadUrl) && new File(localHtmlFile).exists()) {
            Logger.i(TAG, "already downloaded for url = " + downloadUrl);
            Logger.i(TAG, "Whiteboard resouce indexHtmlFilePath = " + indexHtmlFilePath);
            onDownloadComplete.onDownloadComplete(true, indexHtmlFilePath);
            return;
        } else {
            // Deletes the whole whiteboard base folder, not just this resource's folder, so
            // resources extracted earlier are removed as well.
            deleteWhiteBoardResourceCache();
        }

        // If the zip is cached but its extracted index.html is missing, the zip is unpacked again
        // without downloading.
        if (DownloadMgr.getInstance().isExist(downloadUrl)) {
            unzipWhiteBoardResourceFile(downloadUrl, DownloadMgr.getInstance().getFile(downloadUrl), md5sum, resourceBaseUrl, queryString, defaultIndexHtmlPath, onDownloadComplete);
            return;
        }

        whiteBoardDownloadHandle = DownloadMgr.getInstance().download(downloadUrl, new DownloadMgr.Listener() {
            @Override
            public void onProgress(final int progress) {
                Logger.i(TAG, "download progress = " + progress);
                // Same pattern as the web container: detach through the stored handle, then unzip
                // the cached file.
                if (progress == 100) {
                    DownloadMgr.getInstance().removeListener(whiteBoardDownloadHandle);
                    unzipWhiteBoardResourceFile(downloadUrl, DownloadMgr.getInstance().getFile(downloadUrl), md5sum, resourceBaseUrl, queryString, defaultIndexHtmlPath, onDownloadComplete);
                }
            }

            @Override
            public void onCancelled() {
                // Cancellation reports failure with the remote path so the caller can still load
                // the page online.
                onDownloadComplete.onDownloadComplete(false, defaultIndexHtmlPath);
            }

            @Override
            public void onError(final int error) {
                Logger.i(TAG, "Download white board failed with error: " + error);
                CrashlyticWrapper.Answers.getInstance().logCustom(new CrashlyticWrapper.CustomEvent("Download_Meterial_Failed")
                        .putCustomAttribute("url",downloadUrl)
                        .putCustomAttribute("error",getDownloadErrorName(error))
                        .putCustomAttribute("deviceName",DeviceSupport.getDeviceName()));

                // The callback runs after the event is logged, again with the remote fallback
                // path.
                onDownloadComplete.onDownloadComplete(false, defaultIndexHtmlPath);
            }

        });

    }

    private void deleteWhiteBoardResourceCache() {
        String parentPath = LocalPathResolver.getWhiteBoardResourceBasePath();
        Utils.deleteFilesRecursively(new File(parentPath));
    }

    private void unzipWhiteBoardResourceFile(final String downloadUrl, final File file, final String md5sum, final String resourceBaseUrl, final String queryString, final String defaultIndexHtmlPath, final OnDownloadCompleteListener onDownloadComplete) {
        Logger.i(TAG, "unzipWhiteBoardResourceFile:" + file.getAbsolutePath());
        // The folder is derived from the MD5 of filenameWithSize and is created here if missing
        // before the unzip task is queued.
        final String targetFileRootPath =  LocalPathResolver.getWhiteBoardResourcePath(md5sum);

        File targetFileRootPathFile = new File(targetFileRootPath);
        if (!targetFileRootPathFile.exists())
            targetFileRootPathFile.mkdirs();

        ServiceProvider.getUnzipService().addUnzipTaskUnzipFromTo(file.getAbsolutePath(), targetFileRootPath, new UnzipService.Listener() {
            @Override
            public void onComplete(final UnzipResult result) {
                Logger.i(TAG, "unzipWhiteBoardResourceFile complete: " + file.getAbsolutePath());

                boolean resourceExist = false;
                // Success is reported only if the unzip succeeded and index.html exists
                // afterwards; in every other case the caller gets false and the remote path.
                String htmlPath = defaultIndexHtmlPath;
                if (result.isOk()) {
                    String indexHtmlFilePath = LocalPathResolver.getWhiteBoardResourceIndexHtmlPath(md5sum);
                    File indexHtmlFile = new File(indexHtmlFilePath);
                    if (indexHtmlFile.exists()) {
                        resourceExist = true;
                        // The rewrite runs before the callback, so the page the caller loads
                        // already refers to shared scripts under resourceBaseUrl.
                        rewriteIndexHtmlResourcePaths(indexHtmlFilePath, resourceBaseUrl);
                        htmlPath = LocalPathResolver.getWhiteBoardResourceIndexHtmlPathWithApiVersion(md5sum, queryString);
                    }

                } else {
                    // The bad zip is dropped from the cache, so the next call finds no cached zip
                    // and downloads it again.
                    DownloadMgr.getInstance().removeCache(downloadUrl);
                    CrashlyticWrapper.Answers.getInstance().logCustom(new CrashlyticWrapper.CustomEvent("Unzip_Downloaded_Meterial_Failed")
                            .putCustomAttribute("fileName",file.getName())
                            .putCustomAttribute("targetPath",targetFileRootPath)
                            .putCustomAttribute("error",result.getErrorCause().getMessage())
                            .putCustomAttribute("deviceName",DeviceSupport.getDeviceName()));
                }

                // This path checks the listener for null, while the fast path, cancel and error
                // paths call it without a check.
                if (onDownloadComplete != null) {
                    onDownloadComplete.onDownloadComplete(resourceExist, htmlPath);
                }
            }
        });
    }


    /**
     * Prefixes two shared script paths in index.html with resourceBaseUrl so they load from the
     * server instead of the extracted folder.
     */
    private void rewriteIndexHtmlResourcePaths(String indexHtmlFile, String resourceBaseUrl) {
        File file = new File(indexHtmlFile);
        if (!file.exists()) {
            Logger.i(TAG, "modiftJavascriptForWhiteboardIndexHtml file doesn't exist.");
            return;
        }
        String indexHtml;

        try {
            // Read with the platform default charset, and getBytes() writes it back with the same
            // default.
            indexHtml = Files.asCharSource(file, Charset.defaultCharset()).read();

            String require = resourceBaseUrl + "/_shared/require.js/";
            // For example a base of "B" turns each "/_shared/require.js/" into
            // "B/_shared/require.js/".
            indexHtml = indexHtml.replaceAll("/_shared/require.js/", require);

            String iframe = resourceBaseUrl + "/_shared/evc15-fe-dop-iframe-comm/";
            indexHtml = indexHtml.replaceAll("/_shared/evc15-fe-dop-iframe-comm/", iframe);

            Logger.i(TAG, "replace replaceRequireJs: " + require);
            Logger.i(TAG, "replace replaceIframeJs: " + iframe);

            Files.write(indexHtml.getBytes(), file);
        } catch (IOException e) {
            // The error is only printed, and the caller still reports success with the local path.
            e.printStackTrace();
        }
    }

    /**
     * Turns a DownloadMgr error code into a label for the failure events, and any code not listed
     * gives "Unknown error".
     */
    private String getDownloadErrorName(int errorCode){

        String errorName = "Unknown error";
        switch (errorCode){

            case -9906:
                errorName = "Redirected";
                break;
            case -9905:
                errorName = "ResourceExpiredException";
                break;
            case -9904:
                errorName = "HttpRespInvalidState";
                break;
            case -9903:
                errorName = "IOException";
                break;
            case -9902:
                errorName = "MalformedURLException";
                break;
        }
        return errorName;
    }

    /**
     * The path is a local file on success. On whiteboard failure it is the remote page, and the
     * web container side only ever passes true.
     */
    public interface OnDownloadCompleteListener {
        void onDownloadComplete(boolean success, String filepath);
    }
}
