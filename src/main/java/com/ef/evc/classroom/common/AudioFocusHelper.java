/*
 * Wraps the system audio manager to request and release long-term focus on the music stream, and
 * passes each focus change on to the listener given at construction.
 */
package com.ef.evc.classroom.common;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	
	Context context;
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.context = context;
        this.listener = listener;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns true only when the system answers AUDIOFOCUS_REQUEST_GRANTED. Any other answer gives
     * false.
     */
    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A null listener is allowed, and changes are then ignored.
        if (listener != null) listener.onAudioFocusChange(focusChange);
    }

}
