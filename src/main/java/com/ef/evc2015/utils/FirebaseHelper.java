/*
 * Sends analytics events to Firebase. The one-argument form attaches the device name and a fixed
 * app version string before sending. Any exception thrown while logging is caught and written to
 * the Android log instead of reaching the caller.
 */
package com.ef.evc2015.utils;

import android.os.Bundle;
import android.util.Log;

import com.ef.evc2015.EFApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseHelper {
    private final static String TAG = "FirebaseHelper";
    public static void logEvent(String msg)
    {
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", DeviceSupport.getDeviceName());
        bundle.putString("appVersion", "1.3.4.3300(2002121421)");
        logEvent(msg, bundle);
    }

    public static void logEvent(String msg, Bundle bundle)
    {
        try {
            FirebaseAnalytics.getInstance(EFApplication.getContext()).logEvent(
                msg,
                bundle
            );
        }
        catch(Exception e) {
            Log.e(TAG,"logFirebaseEvent failed",e);
        }
    }
}
