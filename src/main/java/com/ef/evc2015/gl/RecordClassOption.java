/*
 * Stores the record-class choice in default SharedPreferences as three states: on, off or absent.
 * save writes both keys in one editor and stores them without blocking through apply. The start
 * time is saved even when the choice is cleared.
 */
package com.ef.evc2015.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Remembers the record-class choice of the last joined group class and that class's start time.
 */
public class RecordClassOption {
    private static final String KEY_RECORD_ON = "gl_record_class_option_on";
    private static final String KEY_START_TIME = "gl_record_class_option_start_time";

    /**
     * A null choice removes the stored one.
     */
    public void save(Context context, String startTime, Boolean recordOn) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_START_TIME, startTime);
        if (recordOn == null) {
            editor.remove(KEY_RECORD_ON);
        } else {
            editor.putBoolean(KEY_RECORD_ON, recordOn);
        }
        editor.apply();
    }

    /**
     * @return the saved choice, null when none
     */
    public Boolean getDefaultRecordOption(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // contains is checked first because getBoolean alone cannot tell a saved false from a
        // missing key.
        return prefs.contains(KEY_RECORD_ON) ? prefs.getBoolean(KEY_RECORD_ON, false) : null;
    }

    /**
     * @return null when nothing was saved yet
     */
    public String getStartTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_START_TIME, null);
    }
}
