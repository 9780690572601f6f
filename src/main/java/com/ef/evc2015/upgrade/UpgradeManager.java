/*
 * Decides whether the running app must or may be upgraded and drives the user through the prompt
 * and APK download. Version data enters through setVersionInfo, either directly or via
 * checkAppVersion, which fetches it from the server. checkAndRequestUpgrade then compares it with
 * the installed version and shows a required, optional or no dialog. Accepting a dialog starts
 * UpgradeHelper's download with the stored downloadUrl. The caller's UpgradeCallback is notified
 * when the flow ends, except while the required or downloading dialog is open. All state lives on
 * one shared singleton instance.
 */
package com.ef.evc2015.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.ef.evc.classroom.dialogs.AbstractDialogListener;
import com.ef.evc2015.UpgradeHelper;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.retrofit.WebService;
import com.ef.evc2015.retrofit.model.AppVersionResponse;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.AppVersionValidator;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;
import com.ef.evc2015.view.EvcDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpgradeManager {
    private static String TAG = "UpgradeManager";

    /**
     * Lazily created singleton, so version data and the callback are shared by every caller.
     */
    private static UpgradeManager instance;
    /**
     * Overwritten by each check call, so notifyComplete always reports to the most recent caller.
     */
    private UpgradeCallback callback;

    public static UpgradeManager getInstance() {
        if (instance == null) {
            synchronized (UpgradeManager.class) {
                if (instance == null) {
                    instance = new UpgradeManager();
                }
            }
        }

        return instance;
    }

    /**
     * Keeps the optional prompt to once per setVersionInfo call; set when that dialog opens and
     * cleared only by setVersionInfo.
     */
    boolean optionalDialogShown = false;
    /**
     * These three stay null until setVersionInfo is called, and any null makes
     * checkAndRequestUpgrade finish without prompting.
     */
    String latestVersion = null;
    String minSupportedVersion = null;
    String downloadUrl = null;

    /**
     * Compare given two version numbers
     *
     * @param first  First version
     * @param second Second version
     * @return Return true if first version is lower than second version
     */
    private boolean isVersionLower(@NonNull String first, @NonNull String second) {
        // The argument is a regex, so the dot is escaped to split on a literal period.
        String[] firstVer = first.split("\\.");
        String[] secondVer = second.split("\\.");
        // Runs to the longer length, treating missing or empty parts as 0, and returns at the
        // first differing part. For example, "1.2" vs "1.10" compares 2 < 10 and gives true, while
        // "1.2" vs "1.2.0" compares 0 with 0 and gives false. A non-numeric part makes
        // Integer.parseInt throw.
        for (int i = 0; firstVer.length > i || secondVer.length > i; i++) {
            int firstPart = firstVer.length > i && !TextUtils.isEmpty(firstVer[i])
                    ? Integer.parseInt(firstVer[i]) : 0;
            int secondPart = secondVer.length > i && !TextUtils.isEmpty(secondVer[i])
                    ? Integer.parseInt(secondVer[i]) : 0;
            if (firstPart < secondPart) {
                return true;
            }
            if (firstPart > secondPart) {
                return false;
            }
        }
        return false;
    }

    /**
     * Must match the code used when asking for the storage permission, because
     * onRequestPermissionsResult ignores any other code.
     */
    public static int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 137;

    public void showMissingPermissionDialog(Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Missing permission for storage writing.\r\n"
                        + "Please go to Settings -> Applications, then grant the permission and restart the application.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).create();
        dialog.show();
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {

            // Only the first result is checked, and an empty result array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UpgradeHelper.getInstance().startDownloadTask(activity, downloadUrl);
            } else {
                showMissingPermissionDialog(activity);
            }
        }
    }

    /**
     * Retry dismisses, re-shows this same dialog and restarts the download, so this dialog never
     * reports completion to the callback.
     */
    private void showDownloadingDialog(final Activity activity) {
        new EvcDialog(activity)
                .setTitle(Utils.getBlurbString(BlurbEnum.DIALOG_UPDATE_DOWNLOADING_TITLE))
                .setMsg(Utils.getBlurbString(BlurbEnum.DIALOG_UPDATE_DOWNLOADING_MSG))
                .setIconVisibility(View.GONE)
                .setPositiveButton(Utils.getBlurbString(BlurbEnum.DIALOG_UPDATE_BUTTON_RETRY))
                .setListener(new AbstractDialogListener() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        dialog.dismiss();
                        showDownloadingDialog(activity);
                        UpgradeHelper.getInstance().startDownloadTask(activity, downloadUrl);
                    }
                })
                .show();
    }

    /**
     * Offers no way to decline and never calls notifyComplete, so the user cannot get past it
     * without downloading.
     */
    private void showUpdateRequiredDialog(final Activity activity) {
        new EvcDialog(activity)
                .setTitle(Utils.getBlurbString(BlurbEnum.DIALOG_UPDATE_REQUIRED_TITLE))
                .setMsg(Utils.getBlurbString(BlurbEnum.DIALOG_UPDATE_REQUIRED_MSG))
                .setIconVisibility(View.GONE)
                .setPositiveButton(Utils.getBlurbString(BlurbEnum.DIALOG_UPDATE_BUTTON_UPDATE))
                .setListener(new AbstractDialogListener() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        dialog.dismiss();
                        showDownloadingDialog(activity);
                        UpgradeHelper.getInstance().startDownloadTask(activity, downloadUrl);
                    }
                })
                .show();
    }

    private void showUpdateAvailableDialog(final Activity activity) {
        // Set before showing so a repeated check does not stack another optional prompt.
        optionalDialogShown = true;
        new EvcDialog(activity)
                .setTitle(Utils.getBlurbString(BlurbEnum.DIALOG_UPDATE_AVAILABLE_TITLE))
                .setMsg(Utils.getBlurbString(BlurbEnum.DIALOG_UPDATE_AVAILABLE_MSG))
                .setIconVisibility(View.GONE)
                .setPositiveButton(Utils.getBlurbString(BlurbEnum.DIALOG_UPDATE_BUTTON_UPDATE))
                .setNegativeButton(Utils.getBlurbString(BlurbEnum.DIALOG_UPDATE_BUTTON_NOT_NOW))
                .setListener(new AbstractDialogListener() {

                    @Override
                    public void onPositive(Dialog dialog) {
                        dialog.dismiss();
                        showDownloadingDialog(activity);
                        UpgradeHelper.getInstance().startDownloadTask(activity, downloadUrl);
                    }

                    @Override
                    public void onNegative(Dialog dialog) {
                        // The only dialog action that lets the flow complete.
                        dialog.dismiss();
                        notifyComplete();
                    }
                })
                .show();
    }

    public void setVersionInfo(String latestVersion, String minSupportedVersion,
                               String downloadUrl) {
        this.latestVersion = latestVersion;
        this.minSupportedVersion = minSupportedVersion;
        this.downloadUrl = downloadUrl;

        // New version data re-arms the optional prompt.
        this.optionalDialogShown = false;
        Logger.i(TAG, "versionInfo, latest=" + latestVersion
                + ", minSupported=" + minSupportedVersion);
    }

    /**
     * The required check runs before the optional one. For example, installed 2.0 with minimum 2.1
     * shows the required dialog; installed 2.1 with minimum 2.0 and latest 2.3 shows the optional
     * dialog once, and later checks complete directly.
     */
    public void checkAndRequestUpgrade(Activity activity, UpgradeCallback callback) {
        this.callback = callback;

        if (minSupportedVersion == null || latestVersion == null || downloadUrl == null) {
            notifyComplete();
            return;
        }
        String currentVersionName = AppVersionValidator.getAppVersion(activity);
        if (isVersionLower(currentVersionName, minSupportedVersion)) {
            showUpdateRequiredDialog(activity);
            return;
        }
        if (isVersionLower(currentVersionName, latestVersion)) {
            if (!optionalDialogShown) {
                showUpdateAvailableDialog(activity);
                return;
            }
        }

        notifyComplete();
    }

    /**
     * The callback is stored first so every outcome of the asynchronous request, including
     * failure, can report completion. Retrofit enqueue runs its callbacks on the main thread on
     * Android, where the dialogs can be shown.
     */
    public void checkAppVersion(final Activity activity, final UpgradeCallback callback) {
        this.callback = callback;
        RetrofitManager.build(User.getCurrentUser().getEtownDomain())
                .create(WebService.class)
                .getAppVersion()
                .enqueue(new Callback<AppVersionResponse>() {
                    @Override
                    public void onResponse(Call<AppVersionResponse> call,
                                           Response<AppVersionResponse> response) {
                        Logger.i(TAG, "Get app version succeed");
                        if (response.isSuccessful()) {
                            AppVersionResponse.VersionInfo versionInfo =
                                    response.body().getVersionInfo();
                            String downloadUrl = "https://"
                                    + response.body().getResourceCdnDomain()
                                    + versionInfo.getDownloadPath();
                            setVersionInfo(versionInfo.getLatestVersion(),
                                    versionInfo.getMinSupportedVersion(),
                                    downloadUrl);
                            checkAndRequestUpgrade(activity, callback);
                        } else {
                            Logger.e(TAG, "Get app version failed with: "
                                    + response.code() + ", " + response.message());
                            // A failed response still completes the flow, so the caller continues
                            // without an upgrade prompt.
                            notifyComplete();
                        }
                    }

                    @Override
                    public void onFailure(Call<AppVersionResponse> call, Throwable t) {
                        Logger.e(TAG, "Get app version failed", t);
                        notifyComplete();
                    }
                });
    }

    private void notifyComplete() {
        if (callback != null) {
            callback.onComplete();
        }
    }

    public interface UpgradeCallback {
        void onComplete();
    }
}
