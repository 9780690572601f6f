package com.ef.evc.classroom.rtccheck;

import android.app.Activity;

import com.ef.fmwrapper.model.MediaState;

/**
 * Loads the media state for a tech check and reports through the callback: onFailure with event,
 * message and details, or onSuccess with the MediaState.
 */
public interface ILoadTechcheckMediaStateHandler {
    void loadMediaStateInfo(Activity activity, TechCheckConfigBase config,ILoadMediaStateCallback callback);

    interface ILoadMediaStateCallback {
        void onFailure(String event, String msg, String details);
        void onSuccess(String eventName, String eventMsg, MediaState mediaState);
    }
}
