/*
 * Classifies the installed version against two minimum version strings: below the first means a
 * forced update, below the second a suggested one, and otherwise none. The version is read from
 * the package manager, falling back to 0.0.0 outside debug builds when the lookup fails. Versions
 * are compared segment by segment as integers, with missing trailing segments treated as zero.
 */
package com.ef.evc2015.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ef.evc.classroom.service.ServiceProvider;
import com.ef.evc2015.EFApplication;

public class AppVersionValidator {

    public enum UpdateState {
        FORCE_UPDATE,
        HAS_UPDATE,
        NO_UPDATE
    }

    private static final String TAG = "com.ef.evc2015.utils.AppVersionValidator";

    // minimum versions below which a forced or a suggested update is reported
    private static final String MIN_SUPPORTED_CLASSROOM_V = "1.0.0";
    private static final String MIN_SUPPORTED_CLASSROOM_V_SOFT = "1.0.0";

    public static UpdateState checkAppUpdateState() {
        Context context = ServiceProvider.getContext();
        return AppVersionValidator.determineUpdateState(context);
    }

    private static UpdateState determineUpdateState(Context context) {
        String versionName = getAppVersion(context);

        // For example 0.9.5 against 1.0.0: the first segments 0 and 1 differ, the result is
        // negative, and FORCE_UPDATE is returned.
        int comparison = compareVersions(versionName, MIN_SUPPORTED_CLASSROOM_V);
        if (comparison < 0) return UpdateState.FORCE_UPDATE;

        comparison = compareVersions(versionName, MIN_SUPPORTED_CLASSROOM_V_SOFT);
        if (comparison < 0) return UpdateState.HAS_UPDATE;

        return UpdateState.NO_UPDATE;
    }

    public static String getAppVersion(Context context) {
        String versionName = "0.0.0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Only debug builds fail loudly; other builds keep the 0.0.0 default.
            if (EFApplication.isDebug()) {
                throw new RuntimeException("Error getting own package name");
            }
        }

        return versionName;
    }

    // compare X.Y.Z in cases where we have less segmentations we'd like all these cases to be equal
    // example: 1 === 1.0 === 1.0.0 === 1...0
    private static int compareVersions(String version1, String version2) {
        // Walks shared segments until a pair differs and compares that pair as integers, so 1.10
        // vs 1.9 gives positive. If one version runs out first, it equals the other only when all
        // remaining segments are zero: 1 vs 1.0.0 gives 0, while 1 vs 1.0.2 gives -1. A parsed
        // segment that is not numeric throws NumberFormatException.
        if (version1.equals(version2)) return 0;

        String[] comp1 = version1.split("\\.");
        String[] comp2 = version2.split("\\.");

        int i = 0;
        for (; i < comp1.length && i < comp2.length; i++) {
            if (!comp1[i].equals(comp2[i])) break;
        }

        if (i < comp1.length && i < comp2.length) {
            return Integer.valueOf(comp1[i]).compareTo(Integer.valueOf(comp2[i]));
        } else if (i < comp1.length) {
            boolean isZero = true;
            // The non-short-circuit & still ends the loop once a non-zero segment clears isZero.
            while (isZero & i < comp1.length) {
                isZero &= Integer.parseInt(comp1[i]) == 0;
                i++;
            }
            return isZero ? 0 : 1;
        } else if (i < comp2.length) {
            boolean isZero = true;
            while (isZero & i < comp2.length) {
                isZero &= Integer.parseInt(comp2[i]) == 0;
                i++;
            }
            return isZero ? 0 : -1;
        } else {
            return 0;
        }
    }
}
