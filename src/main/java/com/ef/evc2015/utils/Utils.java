package com.ef.evc2015.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;

import com.ef.evc.classroom.ClassroomConstants;
import com.ef.evc.classroom.dialogs.AbstractDialogListener;
import com.ef.evc.classroom.main.EnterClassParams;
import com.ef.evc2015.EFApplication;
import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.login.LoginActivity;
import com.ef.evc2015.login.LoginService;
import com.ef.evc2015.mybooking.MyBookingActivity;
import com.ef.evc2015.notification.NotificationWorker;
import com.ef.evc2015.view.EvcDialog;
import com.ef.evc2015.web.RotateActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App helpers called from Java (the Kotlin helpers of Utils.kt are UtilsKt). Members the
 * classroom's com.ef.evc.classroom.common.Utils already holds are passed on to it.
 */
public class Utils {

    public static String getBlurbString(BlurbEnum blurb) {
        return BlurbService.getInstance().getString(blurb);
    }

    public static int dpToPixels(Context context, int dp) {
        return com.ef.evc.classroom.common.Utils.dpToPixels(context, dp);
    }

    public static String fixBaseUrl(String baseUrl) {
        return com.ef.evc.classroom.common.Utils.fixBaseUrl(baseUrl);
    }

    public static String appNameWithVersion() {
        return com.ef.evc.classroom.common.Utils.appNameWithVersion();
    }

    public static String getModelName() {
        return com.ef.evc.classroom.common.Utils.getModelName();
    }

    /**
     * http:// or https:// URL (null is not)
     */
    public static boolean isAbsoluteUrlPath(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * Deletes the file or folder at path with all its content.
     */
    public static void delDirectory(String path) throws IOException {
        if (!UtilsKt.deleteRecursively(new File(path))) {
            throw new IOException("Could not delete " + path);
        }
    }

    /**
     * Parses an etown time such as "2020-03-01T10:00:00+0800"; null when it is not one.
     */
    public static Date parseDate(String etownTime) {
        try {
            return new SimpleDateFormat(com.ef.evc.classroom.common.Utils.DEFAULT_DATE_FORMAT, Locale.US)
                    .parse(etownTime);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String readRawFile(int resId) throws IOException {
        InputStream in = EFApplication.getContext().getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static int getApplicationVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getPrivacyPolicyLink(Context context) {
        return context.getString(R.string.privacy_policy_link);
    }

    public static void gotoMyBookingActivity(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, MyBookingActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the class through the "turn your phone" prompt, which hands the class screen's result
     * back with request code 10000.
     */
    public static void loadRotatePrompt(Activity activity, EnterClassParams params) {
        Intent intent = new Intent(activity, RotateActivity.class);
        intent.putExtra(RotateActivity.EXTRA_ENTER_CLASS_PARAMS, params);
        activity.startActivityForResult(intent, ClassroomConstants.REQUEST_CODE_ROTATE_ACTIVITY);
    }

    /**
     * Signs the user out (stored login, sign-in tokens, reminders) and opens the login screen as
     * a new task. When the server ended the session (sessionExpired), the user is told so first
     * and the login screen opens on OK.
     */
    public static void logoutAndGoLogin(final Activity activity, boolean sessionExpired) {
        new LoginService().logout();
        NotificationWorker.getInstance().stop();
        if (!sessionExpired) {
            goLogin(activity);
            return;
        }
        new EvcDialog(activity)
                .setIconVisibility(View.GONE)
                .setCloseButtonVisibility(View.GONE)
                .setTitle(getBlurbString(BlurbEnum.DIALOG_USER_KICKED_OFF_TITLE))
                .setMsg(getBlurbString(BlurbEnum.DIALOG_USER_KICKED_OFF_NEED_LOGIN_DESC))
                .setPositiveButton(getBlurbString(BlurbEnum.DIALOG_USER_KICKED_OFF_OK))
                .setListener(new AbstractDialogListener() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        dialog.dismiss();
                        goLogin(activity);
                    }
                })
                .show();
    }

    private static void goLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
