/*
 * Downloads an app update through the system DownloadManager and then hands the downloaded APK to
 * the platform installer. startDownloadTask checks the storage permission and whether the
 * downloads provider is enabled, then skips the request if a download it started earlier is still
 * active. Otherwise it enqueues the download and stores the task id in AppPreference.
 * isDownloadInProgress later reads that stored id to query the download's status, and
 * startInstaller opens whatever path the caller passes it.
 */
package com.ef.evc2015;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc2015.upgrade.UpgradeManager;

import java.io.File;

public class UpgradeHelper {

	private static final String TAG = "juno.UpgradeHelper";

	private static UpgradeHelper instance;
	private static String downloadsProviderPackage = "com.android.providers.downloads";
	/**
	 * Must match the authority of the FileProvider the app declares; startInstaller uses it to
	 * build content URIs on API 24 and later.
	 */
	private static String fileProviderAuthority = "com.ef.evc2015.kids.fileprovider";

	/**
	 * Set once a download is enqueued and never cleared here; on its own it does not block a new
	 * download.
	 */
	volatile boolean downloading = false;

	/**
	 * Double-checked lazy creation: the lock is taken only while the instance is still null.
	 */
	public static UpgradeHelper getInstance() {
		if (instance == null) {
			synchronized (UpgradeHelper.class) {
				if (instance == null) {
					instance = new UpgradeHelper();
				}
			}
		}
		return instance;
	}

	public void startDownloadTask(final Activity activity, final String url) {
		Log.d(TAG, "startDownloadTask for " + getDistributeDestination());

		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Without the permission this only asks for it and returns, so the caller must call
			// again once the result for this request code arrives.
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					UpgradeManager.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
			return;
		}

		if (!isDownloadManagerEnabled(activity)) {
			// A dialog that cannot be dismissed leaves the user only the option to open the app
			// management settings.
			AlertDialog alertDialog = new AlertDialog.Builder(activity)
					.setMessage("DownloadManager is disabled or removed.\r\n" +
							"Please enable it or download the latest EFClassroom manually.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(
									android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
						}
					}).create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setCancelable(false);
			alertDialog.show();
			return;
		}

		// A new download starts unless one was already started and the stored task is still
		// pending, running or finished; a failed or paused task allows a new download.
		if (downloading && isDownloadInProgress(activity)) {
			return;
		}
		downloading = true;

		DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

		// The file name is the text after the last slash, e.g. ".../app-2.apk" gives "app-2.apk";
		// a URL with no slash is used whole.
		String filename = url.substring(url.lastIndexOf("/") + 1);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		request.setDescription(uri.getHost());
		request.setTitle(filename);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
		request.setVisibleInDownloadsUi(true);
		long downloadTaskId = downloadManager.enqueue(request);
		// The id is saved in AppPreference, which is where isDownloadInProgress reads it back from
		// later.
		AppPreference.getInstance().setLastApkDownloadingTaskId(downloadTaskId);
	}


	/**
	 * The path is parsed as a URI and its file path is used. From API 24 that file is exposed
	 * through the FileProvider with read access granted, and a plain file URI is opened with
	 * ACTION_VIEW on older versions. Any exception is only logged, so the caller gets no sign of
	 * failure.
	 */
	public void startInstaller(Context context, String downloadedApkPath) {
		try {
			Log.d(TAG, "Starting activity for apk installer.");

			Uri downloadedApkUri = Uri.parse(downloadedApkPath);

			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(downloadedApkPath);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

			if (Build.VERSION.SDK_INT >= 24) {
				Uri downloadedApkContentUri = FileProvider.getUriForFile(context,
						fileProviderAuthority, new File(downloadedApkUri.getPath()));
				Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(downloadedApkContentUri, mimeType);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndTypeAndNormalize(downloadedApkUri, mimeType);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Log.d(TAG, "Starting activity failed with error message: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private boolean isDownloadManagerEnabled(Context context) {
		int enabledSetting = context.getPackageManager().getApplicationEnabledSetting(downloadsProviderPackage);

		// Above API 18 the disabled-until-used state also counts as disabled; the default and
		// enabled states always count as enabled.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
					&& enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
					&& enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
		} else {
			return enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
					&& enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
		}
	}

	private boolean isDownloadInProgress(Context context) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		long downloadTaskId = AppPreference.getInstance().getLastApkDownloadingTaskId();
		// An id of zero or less means no download has been recorded, so nothing is in progress.
		if (downloadTaskId > 0) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadTaskId);
			Cursor cursor = downloadManager.query(query);
			try {
				// An id that the download list no longer has gives an empty cursor, which counts
				// as not in progress.
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int downloadStatus = cursor.getInt(columnIndex);
					// Only failed or paused count as not in progress; pending, running and
					// successful all return true.
					if (downloadStatus == DownloadManager.STATUS_FAILED
							|| downloadStatus == DownloadManager.STATUS_PAUSED) {
						return false;
					} else {
						return true;
					}
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	public static String getDistributeDestination() {
		return "juno";
	}
}
