/*
 * Builds the receiving side of a call by handing the IceLink remote-media base class its Android
 * pieces. These are an OpenGL view for video, an AudioTrack sink for playback, Opus and VP8
 * decoders, and a YUV image converter. An OpenH264 decoder is added only when the caller's flag
 * allows it. The constructor stores the context and the H.264 flag before calling initialize,
 * because the factory overrides read those fields.
 */
package com.ef.fmwrapper.controllers;

import android.content.Context;
import android.widget.FrameLayout;

import fm.icelink.AecContext;
import fm.icelink.AudioConfig;
import fm.icelink.AudioDecoder;
import fm.icelink.AudioFormat;
import fm.icelink.AudioSink;
import fm.icelink.RtcRemoteMedia;
import fm.icelink.VideoDecoder;
import fm.icelink.VideoFormat;
import fm.icelink.VideoPipe;
import fm.icelink.VideoSink;
import fm.icelink.ViewSink;
import fm.icelink.android.AudioTrackSink;
import fm.icelink.android.OpenGLSink;
import fm.icelink.opus.Decoder;
import fm.icelink.yuv.ImageConverter;

public class EfRemoteMedia extends RtcRemoteMedia<FrameLayout> {

    private Context context;

    private boolean h264Enabled;

    public EfRemoteMedia(Context context, boolean h264Enabled, boolean disableAudio, boolean disableVideo, AecContext aecContext) {

        super(disableAudio, disableVideo, aecContext);

        this.context = context;
        this.h264Enabled = h264Enabled;
        // Called only after both fields are assigned, since createViewSink uses context and
        // createH264Decoder uses h264Enabled.
        super.initialize();
    }

    @Override
    protected ViewSink<FrameLayout> createViewSink() {
        return new OpenGLSink(context);
    }

    @Override
    protected VideoPipe createImageConverter(VideoFormat videoFormat) {
        return new ImageConverter(videoFormat);
    }

    @Override
    protected AudioDecoder createOpusDecoder(AudioConfig audioConfig) {
        return new Decoder(audioConfig);
    }

    @Override
    protected VideoDecoder createVp8Decoder() {
        return new fm.icelink.vp8.Decoder();
    }

    @Override
    protected VideoDecoder createVp9Decoder() {
        // No VP9 decoder is supplied, so VP8 and, when enabled, H.264 are the only video decoders
        // built here.
        return null;
    }

    @Override
    protected VideoDecoder createH264Decoder()
    {
        // MediaController passes its openH264Loaded flag here, so this decoder is created only
        // after the native OpenH264 library has been loaded.
        if (h264Enabled) {
            return new fm.icelink.openh264.Decoder();
        } else {
            return null;
        }
    }

    @Override
    protected AudioSink createAudioSink(AudioConfig audioConfig) {

        return new AudioTrackSink(audioConfig);
    }

    @Override
    protected AudioSink createAudioRecorder(AudioFormat audioFormat) {
        // Neither received audio nor received video gets a recorder.
        return null;
    }

    @Override
    protected VideoSink createVideoRecorder(VideoFormat videoFormat) {
        return null;
    }
}
