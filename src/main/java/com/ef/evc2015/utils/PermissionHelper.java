/*
 * Checks, and optionally requests, camera then microphone permission for an activity, and reports
 * the combined outcome through ICallback. Both entry points store their callback, set the shared
 * flags and start with the camera check. A granted camera moves on to the audio check, and only a
 * granted microphone reports success. When requesting is enabled, a missing permission triggers a
 * system request, and the activity must forward the result to onRequestPermissionsResult to
 * continue the chain. hasPermission reads the granted state with a method chosen by API level.
 */
package com.ef.evc2015.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.ef.evc.classroom.base.ICallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Use this class within activity to check & request permission.
 * Use onRequestPermissionsResult to dispatch.
 */
public class PermissionHelper {
    private static final int REQUEST_CHECKCAMERAPERMISSION = 0;
    private static final int REQUEST_CHECKAUDIOPERMISSION = 1;

    private static final String[] cameraPermissions = {
        Manifest.permission.CAMERA
    };
    private static final String[] audioPermissions = {
        Manifest.permission.RECORD_AUDIO
    };
    private ICallback checkAndRequestCallback;
    private ICallback checkCallback;
    /**
     * Set true by both public entry points; while true, a granted camera leads on to the audio
     * check rather than reporting success directly.
     */
    private boolean pending = false;
    /**
     * Chooses between asking the user and failing straight away when a permission is missing.
     */
    private boolean requestEnabled = false;

    public void checkAndRequestPermissions(Activity activity, ICallback cb) {
        pending = true;
        // checkCallback is left as is, so a callback from an earlier checkPermissions call is also
        // notified.
        requestEnabled = true;
        checkAndRequestCallback = cb;
        checkCameraPermission(activity);
    }

    public void checkPermissions(Activity activity, ICallback cb) {
        pending = true;
        requestEnabled = false;
        checkCallback = cb;
        checkCameraPermission(activity);
    }

    void checkCameraPermission(Activity activity) {
        Logger.d("PermissionHelper","checkCameraPermission");
        // 26 is the app-op code for the camera
        if (hasPermission(activity, 26, Manifest.permission.CAMERA)) {
            if(pending) {
                checkAudioPermission(activity);
            } else {
                notifySuccess();
            }
        } else {
            if(requestEnabled) {
                ActivityCompat.requestPermissions(activity, cameraPermissions, REQUEST_CHECKCAMERAPERMISSION);
            } else {
                notifyFailure();
            }
        }
    }

    void checkAudioPermission(Activity activity) {
        Logger.d("PermissionHelper","checkAudioPermission");
        // 27 is the app-op code for audio recording
        if (hasPermission(activity, 27, Manifest.permission.RECORD_AUDIO)) {
            notifySuccess();
        } else {
            if(requestEnabled) {
                ActivityCompat.requestPermissions(activity, audioPermissions, REQUEST_CHECKAUDIOPERMISSION);
            } else {
                notifyFailure();
            }
        }
    }

    /**
     * grantResults is not read; the permission state is checked again instead. A denial here fails
     * at once without requesting again, and unknown request codes are ignored.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        Logger.d("PermissionHelper", "onRequestPermissionsResult");
        switch (requestCode) {
            case REQUEST_CHECKCAMERAPERMISSION:
                if (hasPermission(activity, 26, Manifest.permission.CAMERA)) {
                    if(pending) {
                        checkAudioPermission(activity);
                    } else {
                        notifySuccess();
                    }
                } else {
                    notifyFailure();
                }

                break;
            case REQUEST_CHECKAUDIOPERMISSION:
                if (hasPermission(activity, 27, Manifest.permission.RECORD_AUDIO)) {
                    notifySuccess();
                } else {
                    notifyFailure();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks stay set after success, unlike after failure, so a later outcome reaches them
     * again.
     */
    void notifySuccess() {
        if(checkAndRequestCallback != null) {
            checkAndRequestCallback.onSuccess(null);
        }
        if(checkCallback != null) {
            checkCallback.onSuccess(null);
        }
    }

    /**
     * Each callback is cleared after its failure call, so it is not notified again until it is
     * reassigned.
     */
    void notifyFailure() {
        if(checkAndRequestCallback != null) {
            checkAndRequestCallback.onFailure(null);
            checkAndRequestCallback = null;
        }
        if(checkCallback != null) {
            checkCallback.onFailure(null);
            checkCallback = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean hasPermission(Activity activity, int op, String manifestPermission) {
        // On API 20 and above the runtime permission check is used. On API 19 exactly, the given
        // app-op is queried through AppOpsManager.checkOp by reflection for the calling uid and
        // this package. Below 19 the permission is assumed granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return PermissionChecker.checkSelfPermission(
                    activity, manifestPermission) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
            final Class appOpsClass = appOps.getClass();
            Integer checkOp = null;
            try {
                final Method checkOpMethod = appOpsClass.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                checkOp = (Integer) (checkOpMethod.invoke(appOps, op, Binder.getCallingUid(), activity.getPackageName()));
            } catch (NoSuchMethodException e) {
                // Each reflection failure below is treated as granted, after its stack trace is
                // printed.
                e.printStackTrace();
                return true;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return true;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return true;
            }
            Logger.d("BaseActivity", "checkOp Result: "+checkOp);
            // MODE_DEFAULT counts as granted as well as MODE_ALLOWED; any other mode denies.
            if(checkOp == AppOpsManager.MODE_ALLOWED || checkOp == AppOpsManager.MODE_DEFAULT) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
}
