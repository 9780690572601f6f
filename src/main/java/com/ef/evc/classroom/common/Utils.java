/*
 * Static helpers used across the classroom app for unit conversion, view cleanup, connectivity
 * checks, file reading and deletion, build and device descriptions, full-screen flags, and opening
 * the main classroom screen. The methods keep no state between calls. Several read app-wide values
 * through ClassroomContext and AppPreference. Both launch methods go through one private routine
 * that hands the URL to the main activity and waits for its result.
 */
package com.ef.evc.classroom.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.main.ClassroomMainActivity;
import com.ef.evc.classroom.main.ResourceDownloadManager;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc.classroom.service.ServiceProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;

public class Utils {
    public static final String ADOBE_ID = "air.com.adobe.connectpro";
    public static final String ADOBE_URI_STRING = "market://details?id=air.com.adobe.connectpro";
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String TAG = Utils.class.getSimpleName();

    /**
     * Converts dp to pixels
     *
     * @param context Context
     * @param dp      Integer
     * @return Integer
     */
    public static int dpToPixels(Context context, int dp) {
        // Density is pixels per dp, and adding 0.5 before the cast rounds to the nearest pixel.
        // For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Walks the tree depth-first, clearing each background drawable's callback so it no longer
     * refers to its view. Each group is emptied after its children are done. AdapterView is
     * skipped because its removeAllViews throws.
     */
    public static void unBindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unBindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public static String appNameWithVersion() {
        // Gives "identifier / name (code) / web resource version / store target", e.g. "app / 2.1
        // (40) / 1.3 / store".
        String versionAndBuildNo = ClassroomContext.getAppBuildConfig().VERSION_NAME + " (" + ClassroomContext.getAppBuildConfig().VERSION_CODE + ")";
        String webResourceVersion = AppPreference.getInstance().getWebContainerVersion().getVersion();
        return ClassroomContext.getAppBuildConfig().APP_IDENTIFIER + " / " + versionAndBuildNo + " / " + webResourceVersion + " / " + ClassroomContext.getAppBuildConfig().TARGET_APPSTORE;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connecting network also counts, so this can be true before traffic flows. No active
        // network gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean isWifiActive(Context context) {
        boolean isNetworkAvailable = false;
        boolean isWifi = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            isNetworkAvailable = true;
        }
        if (isNetworkAvailable) {
            isWifi = activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return (isNetworkAvailable && isWifi);
    }

    public static String doubleConvert(double val) {
        // The pattern has no fraction digits and no grouping, so the value is rounded half-even to
        // a whole number. For example, 2.5 gives "2", 3.7 gives "4" and 12345.6 gives "12346".
        DecimalFormat df = new DecimalFormat("###");
        return df.format(val);
    }

    public static boolean isCellularOnline(Context context) {
        // Uses the connectivity service's app-level online flag rather than the active network,
        // and treats any online state that is not wifi as cellular.
        return ServiceProvider.getConnectivityService().isAppOnline() && !isWifiActive(context.getApplicationContext());
    }

    public static boolean deleteFilesRecursively(File path) {
        if (!path.exists())
            return false;
        boolean ret = true;
        if (path.isDirectory()) {
            // After the first failed child, && skips the remaining children and the directory
            // itself, so false can leave a partly deleted tree.
            for (File f : path.listFiles())
                ret = ret && deleteFilesRecursively(f);
        }
        return ret && path.delete();
    }

    public static boolean isNetworkAvailableAndNotWifi(Context context) {
        return isNetworkAvailable(context) && !isWifiActive(context);
    }

    public static String getNormalizedServerCode(@NonNull String serverCode) {
        // Any code containing "cn" in any case maps to "cn", and everything else, including empty,
        // maps to "us". For example, "CN-1" gives "cn" and "eu" gives "us".
        return !TextUtils.isEmpty(serverCode) && serverCode.toLowerCase().contains("cn") ? "cn" : "us";
    }

    public static String getApplicationName(Context context) {
        PackageManager applicationManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = applicationManager.getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) (applicationInfo != null ? applicationManager
                .getApplicationLabel(applicationInfo) : "unknown");
    }

    public static String getModelName() {
        boolean isTablet = DeviceSupport.isTabletDevice(ClassroomContext.getApplicationContext());
        // Joins model, OS release, tablet or phone, brand and CPU details with slashes.
        return Build.MODEL + "/Android " + Build.VERSION.RELEASE + "/" + (isTablet ? "Tablet" : "Phone") + "/" + Build.BRAND + "/" + DeviceSupport.getCPUInfo();
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own dimension by name. Returns 0 when it is absent.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void setFullScreen(View rootView) {
        if (rootView == null) {
            return;
        }

        // Lays content out behind the bars and hides both. The sticky flag lets a swipe show the
        // bars briefly without clearing these flags.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        rootView.setSystemUiVisibility(uiOptions);
    }

    public static String readFile(String fileName) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            // Every line, including the last, gets "\n", so a non-empty result always ends with
            // one and an empty file gives "". The reader is closed even when reading throws.
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }

    public static String fixBaseUrl(String baseUrl) {
        // "a/b" becomes "a/b/". A value already ending in a slash is returned unchanged.
        if (!baseUrl.endsWith("/")) {
            return baseUrl + "/";
        }
        return baseUrl;
    }

    /**
     * The version check runs before the URL is validated, so it still runs when an empty URL then
     * throws.
     */
    public static void launchClassroomDemo(Activity context, String demoUrl, int reqCode, boolean forceDownloadWebResource) {
        if (forceDownloadWebResource) {
            ResourceDownloadManager.getInstance().checkWebContainerVersion(getWebResourceUrl());
        }

        if (demoUrl == null || demoUrl.isEmpty()) {
            throw new RuntimeException("Demo page url is required");
        }
        launchMainActivity(context, demoUrl, reqCode);
    }

    /**
     * Unlike the demo launcher, this passes the URL on with no null or empty check.
     */
    public static void loadMainClassroomActivity(Activity context, String url, int reqCode) {
        launchMainActivity(context, url, reqCode);
    }

    public static boolean isSpecialNotchScreen(@NonNull Context context) {
        try {
            // Matches on the lowercase description from getModelName, and only then asks the
            // package manager for the vendor feature flag. Other devices, and any exception, give
            // false.
            if(getModelName().toLowerCase().contains("oppo")) {//FOR OPPO device check
                return hasOppoNotchFeature(context);
            }else {
                return false;
            }
        } catch (Exception ex) {
            Log.e(TAG, "isSpecialNotchScreen " + ex.getMessage());
            return false;
        }
    }

    private static boolean hasOppoNotchFeature(@NonNull Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }
    private static String getWebResourceUrl() {
        // Joins domain and path directly, so any slash between them must come from the stored
        // values.
        return ClassroomContext.getUserBootstrapInfo().getResourceCdnDomain() + ClassroomContext.getUserBootstrapInfo().webResourceVersionUrl;
    }

    private static void launchMainActivity(Activity context, String url, int reqCode) {
        Intent intent = new Intent(context, ClassroomMainActivity.class);
        intent.putExtra("url", url);
        // The URL travels as the "url" extra. The result returns to the calling activity's
        // onActivityResult with reqCode.
        context.startActivityForResult(intent, reqCode);
    }
}
