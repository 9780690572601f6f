/*
 * Callback that receives a stream of audio level readings.
 */
package com.ef.fmwrapper.listeners;

/**
 * Receives audio levels from 0 (silence) to 1, about ten a second, on a media thread.
 */
public interface AudioLevelListener {
    void onAudioLevel(double level);
}
