/*
 * Answers device questions from a resource string, system services and build constants. The
 * smallest-width string decides the device class: a non-empty value means a supported tablet, an
 * empty one a phone, and "600" or "480" marks a small layout. Other helpers report default-display
 * metrics, a manufacturer-model name, whether telephony exists, and CPU architecture with
 * supported ABIs.
 */
package com.ef.evc2015.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.ef.evc2015.R;

public class DeviceSupport {

    private static final String TAG = "DeviceSupport";

    public static boolean isDeviceDisplaySizeSupported(Context context) {
        return !getSmallestWidthDpd(context).isEmpty();
    }

    public static boolean isTabletDevice(Context context) {
        return isDeviceDisplaySizeSupported(context);
    }

    public static boolean isPhoneDevice(Context context) {
        return !isTabletDevice(context);
    }

    public static String getSmallestWidthDpd(Context context) {
        // Resolved from resources for the current configuration; the tablet, phone and layout
        // checks all depend on this value.
        return context.getString(R.string.smallestWidthDpd);
    }

    public static boolean isSmallLayout(Context context) {
        String dpd = getSmallestWidthDpd(context);
        return "600".equals(dpd) || "480".equals(dpd);
    }

    /**
     * @return the display metrics of the default display
     */
    public static DisplayMetrics getDevicesDisplayFullScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        wm.getDefaultDisplay();
        return metrics;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    public static boolean hasPhoneFunctionality(Context context) {
        int phoneType;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            phoneType = telephonyManager.getPhoneType();
        } catch (Exception e) {
            // Any exception from the telephony service counts as no phone support.
            Logger.w(TAG, "TelephonyManager.getPhoneType() throws exception: "
                    + e.getMessage());
            return false;
        }
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static String getCPUInfo(){
        StringBuilder cpuInfoBuilder = new StringBuilder();
        cpuInfoBuilder.append("CPU-");
        try {
            // The result reads os.arch, then each supported ABI, all separated by pipes, such as
            // CPU-aarch64|arm64-v8a|armeabi-v7a; on an exception the prefix and whatever was
            // already appended is returned.
            cpuInfoBuilder.append(System.getProperty("os.arch")).append("|");
            cpuInfoBuilder.append(TextUtils.join("|", Build.SUPPORTED_ABIS));
        } catch (Exception e) {
            Log.e(TAG, "getCPUArchInfo: get CPU info failed.", e);
        }
        return cpuInfoBuilder.toString();
    }
}
