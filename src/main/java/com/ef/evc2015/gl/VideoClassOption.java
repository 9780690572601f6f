/*
 * Stores the teacher-video choice and the class start time in default SharedPreferences, written
 * together by save through apply. Unlike the record option, the choice is always a boolean, so
 * once saved it can only be replaced, never removed.
 */
package com.ef.evc2015.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ef.evc2015.user.User;

/**
 * Remembers the teacher-video choice of the last joined group class and that class's start time.
 */
public class VideoClassOption {
    private static final String KEY_VIDEO_ON = "gl_video_class_option_on";
    private static final String KEY_START_TIME = "gl_video_class_option_start_time";

    public void save(Context context, String startTime, boolean videoOn) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_START_TIME, startTime)
                .putBoolean(KEY_VIDEO_ON, videoOn)
                .apply();
    }

    /**
     * The last saved choice, else the user's default from the bootstrap.
     */
    public boolean getDefaultVideoOption(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains(KEY_VIDEO_ON)) {
            return prefs.getBoolean(KEY_VIDEO_ON, false);
        }
        // With nothing saved, the answer comes from the current user's bootstrap, so
        // bootstrapResponse must already be loaded.
        return User.getCurrentUser().bootstrapResponse.userContext.defaultVideoOption;
    }

    /**
     * @return null when nothing was saved yet
     */
    public String getStartTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_START_TIME, null);
    }
}
