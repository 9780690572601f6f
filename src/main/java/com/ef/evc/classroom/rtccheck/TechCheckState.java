/*
 * Stores the time and result code of the last successful tech check in the default
 * SharedPreferences, keyed by normalized server code, and answers whether that check is still
 * recent. Each get call wraps the preferences in a new object, so instances hold no state of their
 * own.
 */
package com.ef.evc.classroom.rtccheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ef.evc.classroom.common.Utils;

/**
 * 按服务器区域记录最后一次成功的tech check时间和结果
 */
public class TechCheckState {

    private static final String SHARED_PREF_KEY_lastSuccessTechCheckTime = "lastSuccessTechCheckTime";
    private static final String SHARED_PREF_KEY_lastTechCheckResult = "lastTechCheckResult";
    /**
     * 1 * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
     */
    private static final long TECH_CHECK_VALID_DURATION = 1 * 30 * 60 * 1000;
    SharedPreferences sharedPreferences;


    public static TechCheckState get(Context context) {
        return new TechCheckState(context);
    }

    private TechCheckState(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A server with no stored time reads 0, so delta is the whole epoch time and the result is
     * false. Example: a success stored at T and checked at T + 20 min gives 1,200,000 < 1,800,000,
     * so true; at T + 30 min it gives false.
     */
    public boolean haveValidTechCheck(String serverCode) {
        long currentTime = System.currentTimeMillis();
        long lastSuccessTechCheckTime = getLastSuccessTechCheckTime(serverCode);
        long delta = currentTime - lastSuccessTechCheckTime;
        return delta < TECH_CHECK_VALID_DURATION;
    }

    public void setLastSuccessTechCheckTime(String serverCode, long timeMillis) {
        String key = lastSuccessTechCheckTimeKey(serverCode);
        // commit writes synchronously and blocks until the value is stored.
        sharedPreferences
                .edit()
                .putLong(key, timeMillis)
                .commit();
    }

    public long getLastSuccessTechCheckTime(String serverCode) {
        String key = lastSuccessTechCheckTimeKey(serverCode);
        return sharedPreferences.getLong(key, 0);
    }

    public void setLastTechCheckResult(String serverCode, int res) {
        String key = lastTechCheckResultKey(serverCode);
        sharedPreferences.edit()
                .putInt(key, res)
                .commit();
    }

    public int getLastTechCheckResult(String serverCode) {
        String key = lastTechCheckResultKey(serverCode);
        // Returns 0 when no result has been stored for that server.
        return sharedPreferences.getInt(key, 0);
    }


    private String lastSuccessTechCheckTimeKey(String serverCode) {
        return SHARED_PREF_KEY_lastSuccessTechCheckTime + "_" + Utils.getNormalizedServerCode(serverCode);
    }

    private String lastTechCheckResultKey(String serverCode) {
        return SHARED_PREF_KEY_lastTechCheckResult + "_" + Utils.getNormalizedServerCode(serverCode);
    }
}
