/*
 * Collects one-second samples of RTP traffic, packet loss and round-trip time for a media session,
 * and exposes them as comma-separated series. Callers push the latest cumulative byte counters and
 * the current loss and round-trip values through the setters. startMonitoring creates fresh lists
 * and a daemon timer that turns the byte counters into per-second deltas and snapshots the other
 * values on each tick. stopMonitoring halts sampling, and getMonitoringData reads the collected
 * series from the one shared instance.
 */
package com.ef.evc.classroom.rtccheck;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaRTPMonitor {
    private static final String TAG = "MediaRTPMonitor";
    private static MediaRTPMonitor instance = null;
    /**
     * The DL lists are fed from the received counters and the UL lists from the sent counters. The
     * sum of each list equals its counter's value at the latest tick.
     */
    private List<Long> audioBitRateDL;
    private List<Long> videoBitRateDL;
    private List<Long> audioBitRateUL;
    private List<Long> videoBitRateUL;
    /**
     * Each tick stores a copy of the matching field, not an average.
     */
    private List<Double> videoPacketLossDL;
    private List<Double> audioPacketLossDL;
    private List<Double> videoPacketLossUL;
    private List<Double> audioPacketLossUL;
    private List<Double> audioRoundTripTimes;
    private List<Double> videoRoundTripTimes;

    private Timer statsTimer;
    /**
     * These hold the latest values written by the setters. The timer only reads them, so a value
     * set between ticks shows up in the next sample only.
     */
    private long receivedAudioRTPBytes = 0;
    private long receivedVideoRTPBytes = 0;
    private long sentAudioRTPBytes = 0;
    private long sentVideoRTPBytes = 0;
    private double inboundVideoPacketLoss = 0;
    private double inboundAudioPacketLoss = 0;
    private double outboundVideoPacketLoss = 0;
    private double outboundAudioPacketLoss = 0;
    private double audioRoundTripTime = 0;
    private double videoRoundTripTime = 0;


    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static synchronized MediaRTPMonitor getInstance() {
        if (instance == null) {
            synchronized (MediaRTPMonitor.class) {
                if (instance == null) {
                    instance = new MediaRTPMonitor();
                }
            }
        }

        return instance;
    }

    public void startMonitoring() {
        // New CopyOnWriteArrayList instances discard the samples of any earlier run. They also let
        // getMonitoringData join the lists while the timer thread appends, without a
        // ConcurrentModificationException.
        audioBitRateDL = new CopyOnWriteArrayList<>();
        videoBitRateDL = new CopyOnWriteArrayList<>();
        audioBitRateUL = new CopyOnWriteArrayList<>();
        videoBitRateUL = new CopyOnWriteArrayList<>();
        videoPacketLossDL = new CopyOnWriteArrayList<>();
        audioPacketLossDL = new CopyOnWriteArrayList<>();
        videoPacketLossUL = new CopyOnWriteArrayList<>();
        audioPacketLossUL = new CopyOnWriteArrayList<>();
        audioRoundTripTimes = new CopyOnWriteArrayList<>();
        videoRoundTripTimes = new CopyOnWriteArrayList<>();

        // The timer runs on a daemon thread named after TAG, so it does not keep the process
        // alive. The first tick runs at once, then one runs every 1000 ms at a fixed rate.
        statsTimer = new Timer(TAG, true);
        statsTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // per-second byte deltas: cumulative counter minus the sum of previous deltas
                audioBitRateDL.add(receivedAudioRTPBytes - sumOf(audioBitRateDL));
                // The same delta rule applies to video and sent traffic. Example: a counter of
                // 1000 at the first tick stores 1000; a counter of 2500 at the next tick stores
                // 2500 - 1000 = 1500. The first entry is the whole counter value at start, and a
                // counter that goes down yields a negative entry.
                videoBitRateDL.add(receivedVideoRTPBytes - sumOf(videoBitRateDL));
                audioBitRateUL.add(sentAudioRTPBytes - sumOf(audioBitRateUL));
                videoBitRateUL.add(sentVideoRTPBytes - sumOf(videoBitRateUL));

                // Values are copied as set, with no scaling, and stay 0 until a setter is called.
                audioPacketLossDL.add(inboundAudioPacketLoss);
                videoPacketLossDL.add(inboundVideoPacketLoss);
                audioPacketLossUL.add(outboundAudioPacketLoss);
                videoPacketLossUL.add(outboundVideoPacketLoss);

                audioRoundTripTimes.add(audioRoundTripTime);
                videoRoundTripTimes.add(videoRoundTripTime);
            }
        }, 0, 1000);
    }

    /**
     * Cancels sampling but keeps the lists, so getMonitoringData still returns the series gathered
     * so far. Does nothing before startMonitoring.
     */
    public void stopMonitoring() {
        if (statsTimer != null) {
            statsTimer.cancel();
        }
    }

    public void setReceivedAudioRTPBytes(long receivedAudioRTPBytes) {
        this.receivedAudioRTPBytes = receivedAudioRTPBytes;
    }

    public void setReceivedVideoRTPBytes(long receivedVideoRTPBytes) {
        this.receivedVideoRTPBytes = receivedVideoRTPBytes;
    }

    public void setSentAudioRTPBytes(long sentAudioRTPBytes) {
        this.sentAudioRTPBytes = sentAudioRTPBytes;
    }

    public void setSentVideoRTPBytes(long sentVideoRTPBytes) {
        this.sentVideoRTPBytes = sentVideoRTPBytes;
    }

    public void setInboundVideoPacketLoss(double inboundVideoPacketLoss) {
        this.inboundVideoPacketLoss = inboundVideoPacketLoss;
    }

    public void setInboundAudioPacketLoss(double inboundAudioPacketLoss) {
        this.inboundAudioPacketLoss = inboundAudioPacketLoss;
    }

    public void setOutboundVideoPacketLoss(double outboundVideoPacketLoss) {
        this.outboundVideoPacketLoss = outboundVideoPacketLoss;
    }

    public void setOutboundAudioPacketLoss(double outboundAudioPacketLoss) {
        this.outboundAudioPacketLoss = outboundAudioPacketLoss;
    }

    public void setAudioRoundTripTime(double audioRoundTripTime) {
        this.audioRoundTripTime = audioRoundTripTime;
    }

    public void setVideoRoundTripTime(double videoRoundTripTime) {
        this.videoRoundTripTime = videoRoundTripTime;
    }

    /**
     * Walks the whole list on every tick, so the cost grows with the number of seconds recorded.
     * An empty list gives 0.
     */
    private Long sumOf(List<Long> list) {
        Long initAcc = 0l;
        for (Long num : list) {
            initAcc = initAcc + num;
        }

        return initAcc;
    }

    /**
     * Returns an empty map until startMonitoring has run, because the lists are null before then.
     * Otherwise each of the ten keys maps to its series joined with commas, oldest first, for
     * example "1000,1500".
     */
    public Map<String, String> getMonitoringData() {
        Map<String, String> monitorResult = new HashMap<>();

        // Checking one list is enough, because startMonitoring creates all ten together.
        if (videoBitRateDL != null) {
            monitorResult.put("VideoBitRateDL", TextUtils.join(",", videoBitRateDL));
            monitorResult.put("AudioBitRateDL", TextUtils.join(",", audioBitRateDL));
            monitorResult.put("VideoBitRateUL", TextUtils.join(",", videoBitRateUL));
            monitorResult.put("AudioBitRateUL", TextUtils.join(",", audioBitRateUL));
            monitorResult.put("VideoPacketLossDL", TextUtils.join(",", videoPacketLossDL));
            monitorResult.put("AudioPacketLossDL", TextUtils.join(",", audioPacketLossDL));
            monitorResult.put("VideoPacketLossUL", TextUtils.join(",", videoPacketLossUL));
            monitorResult.put("AudioPacketLossUL", TextUtils.join(",", audioPacketLossUL));
            monitorResult.put("AudioRoundTripTime", TextUtils.join(",", audioRoundTripTimes));
            monitorResult.put("VideoRoundTripTime", TextUtils.join(",", videoRoundTripTimes));
        }

        return monitorResult;
    }
}
