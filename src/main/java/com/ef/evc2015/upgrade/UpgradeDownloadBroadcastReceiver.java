/*
 * Handles DownloadManager broadcasts and starts installation of a downloaded APK. It acts only
 * when the broadcast's download id equals the task id last stored in AppPreference. It then reads
 * that download's local file URI from DownloadManager and passes it to
 * UpgradeHelper.startInstaller.
 */
package com.ef.evc2015.upgrade;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc2015.UpgradeHelper;

import java.text.MessageFormat;

public class UpgradeDownloadBroadcastReceiver extends BroadcastReceiver {
    private static String TAG = "UpgradeDownloadBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the download id extra yields -1.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        Log.d(TAG, "Received broadcase for task " + downloadId);
        // Downloads other than the last recorded APK task are ignored.
        if (downloadId == AppPreference.getInstance().getLastApkDownloadingTaskId()) {
            Log.d(TAG, MessageFormat.format("Trying to start apk installer for task {0}", downloadId));
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // A null Uri means DownloadManager has no downloaded file for this id, so no installer
            // is started.
            Uri uri = manager.getUriForDownloadedFile(downloadId);
            if (uri != null) {
                Log.d(TAG, MessageFormat.format("Uri for apk installer {0}", uri.toString()));

                // The installer gets the COLUMN_LOCAL_URI string from this query rather than the
                // content Uri above. An empty cursor starts nothing.
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = manager.query(query);
                try {
                    if (cursor.moveToFirst()) {
                        int localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String localUri = cursor.getString(localUriIndex);
                        UpgradeHelper.getInstance().startInstaller(context, localUri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
    }
}
