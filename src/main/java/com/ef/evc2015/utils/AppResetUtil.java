/*
 * Wipes local app data and then kills the process: resetApp resolves the classroom base directory
 * and the app's data directory and hands both to a background task. The task shows a
 * non-cancelable progress dialog when given an Activity, tears down the download manager, and
 * deletes each directory, logging each path and printing failures without stopping. On the main
 * thread it then dismisses any dialog and kills its own process.
 */
package com.ef.evc2015.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Process;

import com.ef.evc.classroom.common.LocalPathResolver;
import com.ef.evc.classroom.download.DownloadMgr;
import com.ef.evc.classroom.language.LanguageService;

import java.io.IOException;

public class AppResetUtil {

    private static final String TAG = AppResetUtil.class.getSimpleName();

    public static void resetApp(Context context) {
        String baseDir = LocalPathResolver.getBaseDir();
        String appDataDir = getAppDataDir(context);
        new ResetTask(context).execute(baseDir, appDataDir);
    }

    /**
     * Reads the data directory from the app's own package info; a lookup failure for its own
     * package is turned into an unchecked exception.
     */
    private static String getAppDataDir(Context context) {
        final PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo;
            return info.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Package name not found", e);
        }
    }

    private static class ResetTask extends AsyncTask<String, Void, Boolean> {

        Context context;

        ProgressDialog progressDialog;

        public ResetTask(Context context) {
            this.context = context;
        }


        @Override
        protected Boolean doInBackground(String... params) {

            return deleteAppFiles(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog needs an Activity window, so any other context resets with no visible
            // progress.
            if(context instanceof Activity){
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(LanguageService.getInstance().getString("RESETTING"));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        protected Boolean deleteAppFiles(String... paths) {
            try {
                // Downloads are torn down first; a failure there is printed and the deletion still
                // runs.
                DownloadMgr.getInstance().tearDown();
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; i < paths.length; i++) {
                String path = paths[i];
                try {
                    Logger.i(TAG, "delete " + path);
                    Utils.delDirectory(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Always reports success, since per-path failures are only printed.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishReset(result);
        }

        /**
         * Both branches end by killing the current process, so nothing runs after a reset; the
         * dialog is dismissed first when one was shown.
         */
        protected void finishReset(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
                Process.killProcess(Process.myPid());
            } else {
                Process.killProcess(Process.myPid());
            }
        }
    }
}
