/*
 * Builds absolute paths for offline content from one base directory, which init must set before
 * any getter is used. Otherwise string concatenation turns the null base into the literal text
 * null.
 */
package com.ef.evc.classroom.common;

public class LocalPathResolver {

    private static final String TAG = "LocalPathResolver";

    private static final String BASE_DIR = "/efoffline";

    /**
     * Set by init to the storage root plus /efoffline, and every getter starts from it.
     */
    private static String baseDir;

    private static final String EFOFFLINE_OFFLINE_PACKAGE_DIR = "/efoffline/offline-package";
    private static final String LANGUAGE_DIR = "/efoffline/language";
    private static final String ASR_HMM_DIR = "/efoffline/asr/hmm";
    private static final String ASR_SYNC_DIR = "/efoffline/asr/sync";
    private static final String PROFILE_DIR = "/efoffline/profile";

    public static void init(String baseStorage) {
        baseDir = baseStorage + BASE_DIR;
    }

    public static String getBaseDir() {
        return baseDir;
    }

    /**
     * These subpaths already begin with /efoffline, so after init("/sdcard") this returns
     * /sdcard/efoffline/efoffline/offline-package.
     */
    public static String getOfflinePackageDir() {
        return baseDir + EFOFFLINE_OFFLINE_PACKAGE_DIR;
    }

    public static String getLanguageDir() {
        return baseDir + LANGUAGE_DIR;
    }

    public static String getAsrHMMDir() {
        return baseDir + ASR_HMM_DIR;
    }

    public static String getAsrSyncDir() {
        return baseDir + ASR_SYNC_DIR;
    }

    public static String getProfileDir() {
        return baseDir + PROFILE_DIR;
    }

    public static String getWebContainPath(String mainContainer) {
        // Example: mainContainer "app" gives <base>/WebContent/app/, always ending in a slash.
        String path = baseDir + "/WebContent";
        path = path + "/" + mainContainer;
        return path + "/";
    }

    public static String getWhiteBoardResourceBasePath() {
        return baseDir + "/WhiteboardResource";
    }

    public static String getWhiteBoardResourcePath(String courseId) {
        String path = getWhiteBoardResourceBasePath();
        path = path + "/" + courseId;
        return path;
    }

    public static String getWhiteBoardResourceIndexHtmlPath(String courseId) {
        String path = getWhiteBoardResourcePath(courseId);
        path = path + "/index.html";
        return path;
    }

    public static String getWhiteBoardResourceIndexHtmlPathWithApiVersion(String courseId, String apiVersion) {
        String path = getWhiteBoardResourceIndexHtmlPath(courseId);
        // The version becomes a bare query string. For example, course c1 and version 3 give
        // <base>/WhiteboardResource/c1/index.html?3.
        path = path + "?" + apiVersion;
        return path;
    }
}
