/*
 * Holds one sample of audio and video statistics: round-trip time, plus counts of packets sent,
 * received, lost and discarded for each media kind. Values are set once through the constructor
 * and read through getters; there are no setters.
 */
package com.ef.fmwrapper.model;

public class MediaStats {
    private int audioRoundTripTime;
    private long audioPacketsSent;
    private long audioPacketsReceived;
    private long audioPacketsLost;
    private long audioPacketsDiscarded;
    private int videoRoundTripTime;
    private long videoPacketsSent;
    private long videoPacketsReceived;
    private long videoPacketsLost;
    private long videoPacketsDiscarded;

    /**
     * Parameters come in two groups of four, audio then video, each ordered as round-trip time,
     * sent, received and lost. Round-trip times are int while packet counts are long.
     */
    public MediaStats(int audioRTT, long aPacketsSent, long aPacketsReceived, long aPacketsLost,
                      int videoRTT, long vPacketsSent, long vPacketsReceived, long vPacketsLost) {

        this.audioRoundTripTime = audioRTT;
        this.audioPacketsSent = aPacketsSent;
        this.audioPacketsReceived = aPacketsReceived;
        this.audioPacketsLost = aPacketsLost;
        this.videoRoundTripTime = videoRTT;
        this.videoPacketsSent = vPacketsSent;
        this.videoPacketsReceived = vPacketsReceived;
        this.videoPacketsLost = vPacketsLost;
    }

    public int getAudioRoundTripTime() {
        return audioRoundTripTime;
    }

    public long getAudioPacketsSent() {
        return audioPacketsSent;
    }

    public long getAudioPacketsReceived() {
        return audioPacketsReceived;
    }

    public long getAudioPacketsLost() {
        return  audioPacketsLost;
    }

    public long getAudioPacketsDiscarded() {
        return  audioPacketsDiscarded;
    }

    public int getVideoRoundTripTime() {
        return videoRoundTripTime;
    }

    public long getVideoPacketsSent() {
        return videoPacketsSent;
    }

    public long getVideoPacketsReceived() {
        return videoPacketsReceived;
    }

    public long getVideoPacketsLost() {
        return videoPacketsLost;
    }

    public long getVideoPacketsDiscarded() {
        return videoPacketsDiscarded;
    }
}
