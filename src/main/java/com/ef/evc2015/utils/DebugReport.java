/*
 * Builds a plain-text crash report for a throwable: a header with the package name, the exception
 * text, its numbered stack trace, the direct cause with its own numbered trace, and an environment
 * block with time, device fingerprint, manufacturer, model, product and app version. A null
 * throwable yields only the header and a one-line note. Only the first level of cause is included;
 * deeper causes are not walked.
 */
package com.ef.evc2015.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ef.evc2015.EFApplication;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugReport {
    /**
     * Get debug report for an exception.
     * Format:
     * <p>Package_name generated the following exception.</p>
     * <p>the stack trace of the exception, followed by the one of its cause</p>
     * <p>the environment</p>
     *
     * @param e the exception
     * @return the report text
     */
    public static String getDebugReport(Throwable e) {
        // The pattern prints each frame index followed by the default locale's decimal separator,
        // for example 1 as "1." and 12 as "12." in an English locale.
        final NumberFormat format = new DecimalFormat("#0.");
        final StringBuilder debugText = new StringBuilder();
        debugText.append(EFApplication.getContext().getPackageName() + " generated the following exception:\n");

        if (e != null) {
            debugText.append(e.toString() + "\n\n");
            final StackTraceElement[] stack = e.getStackTrace();
            // An empty trace adds no block here, while the cause block below is written even when
            // its trace is empty.
            if (stack.length > 0) {
                debugText.append("======== Stack trace =======\n");
                int i = 0;
                for (StackTraceElement s : stack) {
                    debugText.append(format.format(++i) + "\t" + s.toString() + "\n");
                }
                debugText.append("=====================\n\n");
            }
            final Throwable cause = e.getCause();
            if (cause != null) {
                debugText.append("======== Cause ========\n");
                debugText.append(cause.toString() + "\n\n");
                final StackTraceElement[] causeStack = cause.getStackTrace();
                int i = 0;
                for (StackTraceElement s : causeStack) {
                    debugText.append(format.format(++i) + "\t" + s.toString() + "\n");
                }
                debugText.append("================\n\n");
            }

            // Version info
            final PackageManager pm = EFApplication.getContext().getPackageManager();
            PackageInfo pi = null;
            // A failed lookup of the app's own package falls back to a placeholder, so the version
            // line is still written.
            try {
                pi = pm.getPackageInfo(EFApplication.getContext().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e1) {
                // silently ignore - a dummy entry will be created
                pi = new PackageInfo();
                pi.versionName = "unknown";
                pi.versionCode = 0;
            }
            Date now = new Date();
            // Formats the time in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            debugText.append("======== Environment =======\n");
            debugText.append("Time=" + sdf.format(now) + "\n");
            debugText.append("Device=" + android.os.Build.FINGERPRINT + "\n");
            try{
                // MANUFACTURER is read by reflection, and the line is left out silently if the
                // field cannot be read.
                debugText.append("Manufacturer=" + android.os.Build.class.getField("MANUFACTURER").get(null) + "\n");
            } catch(SecurityException
                    |NoSuchFieldException
                    |IllegalArgumentException
                    |IllegalAccessException ignore){
            }

            debugText.append("Model=" + android.os.Build.MODEL + "\n");
            debugText.append("Product=" + android.os.Build.PRODUCT + "\n");
            debugText.append("App=" + EFApplication.getContext().getPackageName() + ", version " + pi.versionName + " (build " + pi.versionCode + ")\n");

            debugText.append("=========================\nEnd Report");
        } else {
            debugText.append("the exception object is null\n");
        }

        return debugText.toString();
    }

}
