package com.ef.fmwrapper.controllers;

import com.ef.fmwrapper.listeners.AudioLevelListener;

/**
 * Controls the local media tracks and reports audio levels.
 */
public interface MediaControllable {

    /**
     * The first listener receives local audio levels and the second receives remote levels.
     */
    void registerAudioLevelListener(AudioLevelListener localAudioLevelListener, AudioLevelListener remoteAudioLevelListener);

    /**
     * Mute the audio track of local media
     */
    void setLocalAudioMute(boolean mute);

    /**
     * Pause the audio track of local media
     */
    void setLocalAudioPause(boolean pause);

    /**
     * Reports the mute flag only; pausing is controlled separately.
     */
    boolean isLocalAudioMuted();

    /**
     * Mute the video track of local media
     */
    void setLocalVideoMute(boolean mute);

    /**
     * Pause the video track of local media
     */
    void setLocalVideoPause(boolean pause);

    boolean isLocalVideoMuted();

    /**
     * Apply effects to the local video
     * @param effectsJSONString effects description as a JSON string
     */
    void setEffects(String effectsJSONString);
}
