/*
 * Builds local media whose video comes from a VideoSource sized by a Config. The constructor first
 * hands the audio, video and echo settings to EfLocalMedia. It then stores the Config, and only
 * after that calls initialize(), so the sources created from it can read the size and the frame
 * rate.
 */
package com.ef.fmwrapper.controllers;

import android.content.Context;

import fm.icelink.VideoSource;

/**
 * Local media from the camera and the microphone, sized by its Config.
 */
public class CameraLocalMedia extends EfLocalMedia {

    private final Config config;

    public CameraLocalMedia(Config config) {
        super(config.context, config.disableAudio, config.disableVideo, config.aecContext);
        this.config = config;
        // Comes after the field assignment, as EfLocalMedia asks, because the video source built
        // during setup reads width, height and frameRate from config.
        initialize();
    }

    @Override
    protected VideoSource createVideoSource() {
        // The values pass straight through without checks; the Config (…, 32, 24, 10) used in
        // ClassroomTest yields a 32x24 source at 10 frames a second.
        return new VideoSource(config.width, config.height, config.frameRate);
    }

    /**
     * Without a size the camera captures 640x480 at 30 frames a second.
     */
    public static class Config {
        final Context context;
        final boolean h264Enabled;
        final boolean disableAudio;
        final boolean disableVideo;
        final EfAecContext aecContext;
        final int width;
        final int height;
        final int frameRate;

        public Config(Context context, boolean h264Enabled, boolean disableAudio, boolean disableVideo, EfAecContext aecContext) {
            this(context, h264Enabled, disableAudio, disableVideo, aecContext, 640, 480, 30);
        }

        public Config(Context context, boolean h264Enabled, boolean disableAudio, boolean disableVideo, EfAecContext aecContext,
                      int width, int height, int frameRate) {
            this.context = context;
            this.h264Enabled = h264Enabled;
            this.disableAudio = disableAudio;
            this.disableVideo = disableVideo;
            this.aecContext = aecContext;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }
    }
}
