/*
 * Static wrappers that pass tag and message unchanged to Log.v and Log.d; the private constructor
 * keeps the class from being instantiated.
 */
package com.ef.efekta.util;

import android.util.Log;

/**
 * Logging entry point of the efekta library, over android.util.Log.
 */
public final class EFLogger {

    private EFLogger() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
