/*
 * Static helpers that describe the device: whether it counts as a phone or a tablet by its
 * physical screen diagonal, whether it has telephony, and short name and CPU strings.
 */
package com.ef.evc.classroom.common;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class DeviceSupport {

    private static final String TAG = "DeviceSupport";

    /**
     * Determine the device type
     *
     * @return a boolean indicating the device is a phone.
     */
    public static boolean isPhoneDevice(Context context) {
        return !isBigSizeDevice(context);
    }

    /**
     * Determine the device type
     *
     * @return a boolean indicating the device is a tablet.
     */
    public static boolean isTabletDevice(Context context) {
        return isBigSizeDevice(context);
    }

    /**
     * Diagonal in inches at or above which a device counts as a tablet.
     */
    private static final double BIG_SIZE_DEVICE_THRESHOLD = 6.5d;

    public static boolean isBigSizeDevice(Context context) {
        DisplayMetrics metrics = getDeviceDisplayMetrics(context);
        // Pixels divided by dots per inch give physical inches on each axis, and the diagonal
        // follows from Pythagoras. For example, 1080x1920 at 440 dpi gives about 2.45 by 4.36
        // inches and a 5.0-inch diagonal, so a phone. 1600x2560 at 320 dpi gives 5 by 8 inches and
        // about 9.43, so a tablet.
        float heightPxInches = metrics.heightPixels / metrics.ydpi;
        float widthPxInches = metrics.widthPixels / metrics.xdpi;
        double diagonalPxInches = Math.sqrt((heightPxInches * heightPxInches)
                + (widthPxInches * widthPxInches));

        return diagonalPxInches >= BIG_SIZE_DEVICE_THRESHOLD;
    }

    public static DisplayMetrics getDeviceDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * check if a device has telephone function
     *
     * @return true if the device has telephone function.
     */
    public static boolean hasTelephoneFunction(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any phone type other than PHONE_TYPE_NONE, such as GSM or CDMA, counts as having
        // telephony.
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The result has the form manufacturer, a hyphen, then model.
        return manufacturer + "-" + model;
    }

    public static String getCPUInfo() {
        StringBuilder CPUInfoStringBuilder = new StringBuilder();
        try {
            // e.g. 32-bits
            CPUInfoStringBuilder.append("CPU-");
            CPUInfoStringBuilder.append(System.getProperty("os.arch"));

            // e.g. armeabi-v7a
            CPUInfoStringBuilder.append("|");
            // The result looks like CPU-<os.arch>|<abi1>|<abi2>, with the supported ABIs in the
            // platform's order of preference.
            CPUInfoStringBuilder.append(TextUtils.join("|", Build.SUPPORTED_ABIS));
        } catch (Exception e) {
            // On failure, the part of the string built so far is returned instead of an error.
            Log.e(TAG, "getCPUArchInfo: get CPU info failed.", e);
        }
        return CPUInfoStringBuilder.toString();
    }
}
