// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics SDK), which can't be had here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Empty here, unlike the SDK class, which has static methods such as logException.
 */
public class Crashlytics extends Kit {
}
