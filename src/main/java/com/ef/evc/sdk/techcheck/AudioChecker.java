/*
 * Decides whether a microphone picks up sound. Levels fed to onAudioLevel reach a handler on a
 * private thread at most once per 100 ms, and that handler keeps the running peak. It passes early
 * once the peak exceeds 0.001 after at least 2 s. Otherwise the timeout that startCheck posts at
 * checkDuration (20 s by default) reports pass or fail from the peak. Levels are dropped until
 * startCheck creates the handler, and the callback runs on the handler thread.
 */
package com.ef.evc.sdk.techcheck;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class AudioChecker {

    public static final float MINIMUM_REQUIRED_AUDIO_LEVEL = 0.001f;
    public static final long MIN_CHECK_DURATION = 2000L;
    public static final long MAX_CHECK_DURATION = 20000L;
    public static final long CHECK_TIME_INTERVAL = 100L;
    private static final int MSG_ON_AUDIO_LEVEL = 1;
    private static final int MSG_CHECK_TIME_COMPLETE = 2;
    private String tag;
    private AudioCheckCallback callback;
    private long checkDuration = MAX_CHECK_DURATION;

    private HandlerThread handlerThread;
    private AudioLevelHandler handler;
    private double peakLevel = 0;
    private long startTime = 0;
    private long lastSendTime = 0;
    private boolean completed = false;

    public AudioChecker(String tag, AudioCheckCallback callback) {
        this.tag = tag;
        this.callback = callback;
    }

    /**
     * Values of zero or less are ignored and the previous duration stays. The value is read only
     * when startCheck schedules the timeout.
     */
    public void setCheckDuration(int checkDuration) {
        if (checkDuration > 0) {
            this.checkDuration = checkDuration;
        }

    }

    public void startCheck() {
        Log.i(tag, "startCheck");
        completed = false;
        peakLevel = 0;
        startTime = System.currentTimeMillis();
        handlerThread = new HandlerThread(tag);
        handlerThread.start();
        handler = new AudioLevelHandler(handlerThread.getLooper());
        // stop checking after checkDuration
        handler.sendEmptyMessageDelayed(MSG_CHECK_TIME_COMPLETE, checkDuration);

    }

    public void stopCheck() {
        Log.i(tag, "stopCheck");
        if (handler != null) {
            // Dropping all pending messages removes the timeout and any queued levels, so no
            // callback fires after a stop.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    public void onAudioLevel(double level) {
        if (handler != null && !completed
              && System.currentTimeMillis() - lastSendTime > CHECK_TIME_INTERVAL) {
            lastSendTime = System.currentTimeMillis();
            handler.obtainMessage(MSG_ON_AUDIO_LEVEL, level).sendToTarget();
        }

    }

    /**
     * get peak audio level
     */
    public double getPeakLevel() {
        return peakLevel;
    }


    public interface AudioCheckCallback {
        void onAudioCheckComplete(boolean pass, double peakLevel);
    }


    private class AudioLevelHandler extends Handler {

        AudioLevelHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ON_AUDIO_LEVEL:
                    double newAudioLevel = (Double) msg.obj;
                    peakLevel = peakLevel > newAudioLevel ? peakLevel : newAudioLevel;
                    Log.i(tag, "peakAudioLevel=" + peakLevel);
                    // Early pass needs both conditions. A peak of 0.05 at 1.5 s does not finish
                    // the check, but the next level handled after 2 s does.
                    if (peakLevel > MINIMUM_REQUIRED_AUDIO_LEVEL
                          && (System.currentTimeMillis() - startTime) > MIN_CHECK_DURATION) {
                        // Set before stopping so onAudioLevel stops posting further levels.
                        completed = true;
                        stopCheck();
                        callback.onAudioCheckComplete(true, peakLevel);
                    }
                    break;
                case MSG_CHECK_TIME_COMPLETE:
                    completed = true;
                    stopCheck();
                    // The comparison is strict, so a peak of exactly 0.001 fails.
                    if (peakLevel > MINIMUM_REQUIRED_AUDIO_LEVEL) {
                        callback.onAudioCheckComplete(true, peakLevel);
                    } else {
                        callback.onAudioCheckComplete(false, peakLevel);
                    }
                    break;
            }
        }
    }


}
