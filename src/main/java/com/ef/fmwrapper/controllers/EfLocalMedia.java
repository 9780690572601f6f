/*
 * Supplies the device-facing parts of local media: an OpenGL view sink for the preview and an
 * AudioRecord source for the microphone, both built from the stored Context. The base class
 * receives the audio and video flags and the echo context. Subclasses add only the video source.
 */
package com.ef.fmwrapper.controllers;

import android.content.Context;
import android.view.View;

import fm.icelink.AecContext;
import fm.icelink.AudioConfig;
import fm.icelink.AudioSource;
import fm.icelink.RtcLocalMedia;
import fm.icelink.ViewSink;
import fm.icelink.android.AudioRecordSource;
import fm.icelink.android.OpenGLSink;

/**
 * Local media with the device microphone and a preview view; subclasses supply the video source
 * and call initialize() once their fields are set.
 */
public abstract class EfLocalMedia extends RtcLocalMedia<View> {

    protected final Context context;

    protected EfLocalMedia(Context context, boolean disableAudio, boolean disableVideo, AecContext aecContext) {
        super(disableAudio, disableVideo, aecContext);
        this.context = context;
    }

    @Override
    protected ViewSink<? extends View> createViewSink() {
        return new OpenGLSink(context);
    }

    @Override
    protected AudioSource createAudioSource(AudioConfig audioConfig) {
        return new AudioRecordSource(context, audioConfig);
    }
}
