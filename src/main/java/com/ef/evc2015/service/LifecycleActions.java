/*
 * Runs the app's install or upgrade steps on start and its update check on resume.
 * performStartActions compares the running version code with the one saved in the "installationSp"
 * preferences. When they differ, updateOrInstall creates the offline package and ASR directories
 * and unpacks the bundled android.zip asset into the web container path for the version named in
 * resources. It saves the new version code only after all of that succeeds.
 * performAppResumeActions asks AppVersionValidator for the update state and tells the caller
 * whether to continue. Both public methods are static synchronized, so calls from several threads
 * run one at a time.
 */
package com.ef.evc2015.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ef.evc.classroom.common.LocalPathResolver;
import com.ef.evc.classroom.service.Zip;
import com.ef.evc2015.R;
import com.ef.evc2015.utils.AppVersionValidator;
import com.ef.evc2015.utils.DeviceSupport;
import com.ef.evc2015.utils.FirebaseHelper;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;

import java.io.File;
import java.io.IOException;

public class LifecycleActions {
    private static final String TAG = LifecycleActions.class.getSimpleName();

    private static final String APP_VERSION_KEY = "app_version_key";

    public static synchronized void performStartActions(Context context) {
        log("performStartActions");
        SharedPreferences preferences = context.getSharedPreferences("installationSp", Context.MODE_PRIVATE);

        int currentVersion = Utils.getApplicationVersionCode(context);
        // The default of 0 makes a first install count as a version change, so the unpack also
        // runs when nothing has been stored yet.
        int previousVersion = preferences.getInt(APP_VERSION_KEY, 0);
        if (currentVersion != previousVersion) {
            try {
                updateOrInstall(context, preferences, currentVersion, previousVersion);
                log("App will update from version " + previousVersion + " to " + currentVersion);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private static void log(String message) {
        Logger.i(TAG, message);
    }

    /**
     * The steps run in order and the version code is written last. If any IOException occurs
     * earlier, the old code stays stored and the next start retries the whole unpack.
     */
    private static void updateOrInstall(Context context, SharedPreferences preferences, int currentVersion, int previousVersion) {
        String version = context.getString(R.string.default_web_container_version);
        try {
            File file = new File(LocalPathResolver.getOfflinePackageDir());
            file.mkdirs();
            // A .nomedia entry in the offline package folder tells Android's media scanner to skip
            // that folder.
            new File(file, ".nomedia").mkdir();
            Logger.i(TAG, "updateOrFirstTimeInstall, unzip the android.zip");
            // The target path is built from default_web_container_version, so each web container
            // version unpacks into its own location.
            Zip.unpackToDir(context.getAssets().open("android.zip"), LocalPathResolver.getWebContainPath(version));
            new File(LocalPathResolver.getAsrHMMDir()).mkdirs();
            // commit() writes synchronously, so the new version code is on disk before startup
            // goes on.
            preferences.edit().putInt(APP_VERSION_KEY, currentVersion).commit();
        } catch (IOException ex) {
            // The Firebase event records the device, target path, asset name, version and error
            // message. Wrapping the error in an unchecked RuntimeException lets it pass up through
            // performStartActions.
            Bundle bundle = new Bundle();
            bundle.putString("deviceName", DeviceSupport.getDeviceName());
            bundle.putString("targetPath", LocalPathResolver.getWebContainPath(version));
            bundle.putString("fileName", "android.zip");
            bundle.putString("version", version);
            bundle.putString("error", ex.getMessage());
            FirebaseHelper.logEvent("Unzip_Initilized_Web_Failed", bundle);
            throw new RuntimeException("Cannot start app", ex);
        }
    }

    /**
     * Returns false only for FORCE_UPDATE, telling the caller not to continue. HAS_UPDATE and
     * every other state return true.
     */
    public static synchronized boolean performAppResumeActions(Activity activity) {
        log("performAppResumeActions");
        AppVersionValidator.UpdateState updateState = AppVersionValidator.checkAppUpdateState();
        switch (updateState) {
            case FORCE_UPDATE:
                gotoMustUpdateActivity(activity);
                return false;
            case HAS_UPDATE:
                popupNewUpdateNotification(activity);
                break;
        }
        return true;
    }

    private static void gotoMustUpdateActivity(Activity activity) {
        log("gotoMustUpdateActivity");
    }

    private static void popupNewUpdateNotification(Activity activity) {
        // The work is posted to the activity's UI thread rather than run on the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("popupNewUpdateNotification");
            }
        });
    }
}
