/*
 * Stores tech check outcomes for each server in the default shared preferences, with each key
 * suffixed by the normalized server code so servers never share state. setLastTechCheckResult
 * stores the latest result and, for a positive value, also raises a success flag that nothing in
 * this class clears. The last success time is written separately, because recording a result does
 * not set it. It is read back shifted by an hour offset from a global preference, and
 * haveValidTechCheck compares it with now against a 30-day window.
 */
package com.ef.evc2015.rtccheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ef.evc2015.AppConfig;

public class TechCheckState {

    private static final String TAG = "TechCheckState";

    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is above the int maximum, so the leading
     * long literal is what keeps the product correct.
     */
    private static final long TECH_CHECK_VALID_DURATION = 30L * 24 * 60 * 60 * 1000;  // 30 days

    private static final String SHARED_PREF_KEY_lastTechCheckResult = "lastTechCheckResult";
    private static final String SHARED_PREF_KEY_lastSuccessTechCheckTime = "lastSuccessTechCheckTime";
    private static final String SHARED_PREF_KEY_hasSuccessTechCheck = "hasSuccessTechCheck";

    // 以小时为单位，加到上次成功的Tech Check时间上
    private static final String TC_DURATION_ADJUST = "tc_duration_adjust";

    SharedPreferences preferences;

    /**
     * Builds a new wrapper on every call; nothing is cached, and all instances read the same
     * default preferences.
     */
    public static TechCheckState get(Context context) {
        return new TechCheckState(context);
    }

    private TechCheckState(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean haveValidTechCheck(String serverCode) {
        long lastSuccessTime = getLastSuccessTechCheckTime(serverCode);
        long currTime = System.currentTimeMillis();

        // With no stored time and no offset, lastSuccessTime is 0, so the difference is far larger
        // than 30 days and the result is false.
        return currTime - lastSuccessTime < TECH_CHECK_VALID_DURATION;
    }

    public void setLastSuccessTechCheckTime(String serverCode, long techCheckTime) {
        Log.d(TAG, "setLastSuccessTechCheckTime: serverCode: " + serverCode + ", result: " + techCheckTime);

        // commit() writes synchronously and returns only after the write, so a read that follows
        // sees the new value.
        preferences.edit().putLong(lastSuccessTechCheckTimeKey(serverCode), techCheckTime).commit();
    }

    public long getLastSuccessTechCheckTime(String serverCode) {
        // The offset is global, not per server, and defaults to 0 when absent. A value of -48
        // moves the time back by 48 × 3,600,000 = 172,800,000 ms, which makes a stored check
        // expire two days sooner.
        int tcAdjust = preferences.getInt(TC_DURATION_ADJUST, 0);
        long techCheckTime = preferences.getLong(lastSuccessTechCheckTimeKey(serverCode), 0);
        if (tcAdjust != 0) {
            techCheckTime += tcAdjust * 60 * 60 * 1000L;
        }

        return techCheckTime;
    }

    public void setLastTechCheckResult(String serverCode, int result) {
        Log.d(TAG, "setLastTechCheckResult: serverCode: " + serverCode + ", result: " + result);

        preferences.edit().putInt(lastTechCheckResultKey(serverCode), result).commit();

        // Only positive results count as success; zero or negative results update the last result
        // but leave the success flag alone.
        if (result > 0) {
            markTechCheckSuccess(serverCode);
        }
    }

    public int getLastTechCheckResult(String serverCode) {
        // Returns 0 when nothing has been stored for this server.
        return preferences.getInt(lastTechCheckResultKey(serverCode), 0);
    }

    public boolean hasTechCheckSuccessHistory(String serverCode) {
        return preferences.getInt(hasSuccessTechCheckKey(serverCode), 0) != 0;
    }


    private void markTechCheckSuccess(String serverCode) {
        preferences.edit().putInt(hasSuccessTechCheckKey(serverCode), 1).commit();
    }

    // 把server code作为key的后缀，以分离不同的EVC Server
    private String lastSuccessTechCheckTimeKey(String serverCode) {
        return SHARED_PREF_KEY_lastSuccessTechCheckTime + "_" + AppConfig.getNormalizedServerCode(serverCode);
    }

    // 把server code作为key的后缀，以分离不同的EVC Server
    private String lastTechCheckResultKey(String serverCode) {
        return SHARED_PREF_KEY_lastTechCheckResult + "_" + AppConfig.getNormalizedServerCode(serverCode);
    }

    // 把server code作为key的后缀，以分离不同的EVC Server
    private String hasSuccessTechCheckKey(String serverCode) {
        return SHARED_PREF_KEY_hasSuccessTechCheck + "_" + AppConfig.getNormalizedServerCode(serverCode);
    }
}
