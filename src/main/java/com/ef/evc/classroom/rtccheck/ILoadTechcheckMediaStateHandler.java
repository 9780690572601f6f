package com.ef.evc.classroom.rtccheck;

import android.app.Activity;

import com.ef.fmwrapper.model.MediaState;

/**
 * Loads the media state for a tech check and reports through the callback: onFailure with access
 * key, attendance token and error, or onSuccess with the MediaState.
 */
public interface ILoadTechcheckMediaStateHandler {
    void loadMediaStateInfo(Activity activity, TechCheckConfigBase config,ILoadMediaStateCallback callback);

    interface ILoadMediaStateCallback {
        void onFailure(String accessKey, String attendanceToken, String error);
        void onSuccess(String accessKey, String attendanceToken, MediaState mediaState);
    }
}
