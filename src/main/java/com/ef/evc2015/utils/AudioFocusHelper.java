/*
 * Requests and releases music-stream audio focus, registering itself with the system as the focus
 * listener and passing each focus change on to the listener given at construction, if any.
 */
package com.ef.evc2015.utils;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    Context context;
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusHelper(Context ctxt, AudioManager.OnAudioFocusChangeListener listener) {
        this.context = ctxt;
        this.listener = listener;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus() {
        // True only when the system grants the request; abandoning must go through this same
        // helper, since it is the registered listener.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (listener != null) listener.onAudioFocusChange(focusChange);

    }
}
