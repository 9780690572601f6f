/*
 * Checks camera access and then microphone access for an activity, and reports one combined
 * success or failure through ICallback. checkAndRequestPermissions may prompt the user, and the
 * flow then continues in onRequestPermissionsResult, which the activity must forward.
 * checkPermissions only inspects the current state. Both flows share the flag and callback fields,
 * so a silent check run while a request is pending reaches both callbacks on success.
 */
package com.ef.evc.classroom.common;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.logs.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PermissionHelper {

    private static final String[] cameraPermissions = new String[] { Manifest.permission.CAMERA };
    private static final String[] audioPermissions = new String[] { Manifest.permission.RECORD_AUDIO };

    /**
     * Request codes that route system results back to the camera step or the audio step.
     */
    private static final int REQUEST_CHECKCAMERAPERMISSION = 0;
    private static final int REQUEST_CHECKAUDIOPERMISSION = 1;

    // result callback
    private ICallback requestCallback;
    /**
     * requestCallback serves the prompting flow and checkCallback the silent one. Failure clears
     * both after calling them, while success leaves them set, so a later success also reaches an
     * earlier callback.
     */
    private ICallback checkCallback;

    // check
    private boolean checkAudioNext = false;
    /**
     * Whether a missing permission may trigger a system prompt. When false, a missing permission
     * fails at once.
     */
    private boolean requestAllowed = false;

    public PermissionHelper() {}

    public void checkAndRequestPermissions(Activity ac, ICallback callback) {
        this.checkAudioNext = true;
        this.requestAllowed = true;
        this.requestCallback = callback;
        checkCameraPermission(ac);
    }

    public void checkPermissions(Activity ac, ICallback callback) {
        this.checkAudioNext = true;
        // requestAllowed is turned off only while this synchronous check runs and is then
        // restored, so a prompting flow already in progress can still request.
        boolean pendingRequestAllowed = this.requestAllowed;
        this.requestAllowed = false;
        this.checkCallback = callback;
        checkCameraPermission(ac);
        this.requestAllowed = pendingRequestAllowed;
    }

    void checkCameraPermission(Activity ac) {
        Logger.d("PermissionHelper", "checkCameraPermission");
        // check permission; 26 is the app-ops code for the camera
        if (hasPermission(ac, 26, Manifest.permission.CAMERA)) {
            if (this.checkAudioNext) {
                checkAudioPermission(ac);
            } else {
                notifySuccess();
            }
        } else {
            if (this.requestAllowed) {
                // The prompt is asynchronous, and the chain resumes in onRequestPermissionsResult
                // with this request code.
                ActivityCompat.requestPermissions(ac, cameraPermissions,
                        REQUEST_CHECKCAMERAPERMISSION);
            } else {
                notifyFailure();
            }
        }
    }

    void checkAudioPermission(Activity ac) {
        Logger.d("PermissionHelper", "checkAudioPermission");
        // 27 is the app-ops code for audio recording
        if (hasPermission(ac, 27, Manifest.permission.RECORD_AUDIO)) {
            notifySuccess();
        } else {
            if (this.requestAllowed) {
                ActivityCompat.requestPermissions(ac, audioPermissions,
                        REQUEST_CHECKAUDIOPERMISSION);
            } else {
                notifyFailure();
            }
        }
    }

    public void onRequestPermissionsResult(Activity ac, int requestCode,
            int[] grantResults) {
        Logger.d("PermissionHelper", "onRequestPermissionsResult");
        switch (requestCode) {
            case REQUEST_CHECKCAMERAPERMISSION:
                // grantResults is not read. The permission is checked again directly, and a
                // granted camera leads on to the audio step as in checkCameraPermission.
                if (hasPermission(ac, 26, Manifest.permission.CAMERA)) {
                    if (this.checkAudioNext) {
                        checkAudioPermission(ac);
                    } else {
                        notifySuccess();
                    }
                } else {
                    notifyFailure();
                }
                break;
            case REQUEST_CHECKAUDIOPERMISSION:
                if (hasPermission(ac, 27, Manifest.permission.RECORD_AUDIO)) {
                    notifySuccess();
                } else {
                    notifyFailure();
                }
            default:
                break;
        }
    }

    void notifySuccess() {
        if (requestCallback != null) {
            requestCallback.onSuccess(null);
        }
        if (checkCallback != null) {
            checkCallback.onSuccess(null);
        }
    }

    void notifyFailure() {
        if (requestCallback != null) {
            requestCallback.onFailure(null);
            requestCallback = null;
        }
        if (checkCallback != null) {
            checkCallback.onFailure(null);
            checkCallback = null;
        }
    }

    /**
     * On API 20 and above this uses the support permission checker. On API 19 only, it asks the
     * app-ops service through reflection whether the op is allowed or default. On anything older,
     * or if reflection throws, access is assumed granted. For example, on API 19 a MODE_IGNORED
     * result returns false.
     */
    private boolean hasPermission(Activity ac, int op, String permission) {
        // Check for permission at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return PermissionChecker.checkSelfPermission(ac, permission)
                    == PackageManager.PERMISSION_GRANTED;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Object systemService = ac.getSystemService(Context.APP_OPS_SERVICE);
            Class<?> systemServiceClass = systemService.getClass();

            Method checkOpMethod;
            try {
                checkOpMethod = systemServiceClass
                        .getDeclaredMethod("checkOp", int.class, int.class, String.class);
                // Outside an incoming binder call, Binder.getCallingUid returns the app's own uid,
                // so this checks the app itself.
                Integer result = (Integer) checkOpMethod
                        .invoke(systemService, op, Binder.getCallingUid(),
                                ac.getPackageName());
                Logger.d("BaseActivity", "checkOp Result: " + result);
                if (result == AppOpsManager.MODE_ALLOWED ||
                        result == AppOpsManager.MODE_DEFAULT) {
                    return true;
                } else {
                    return false;
                }
            } catch (NoSuchMethodException e) {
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
        }
        return true;
    }

}
