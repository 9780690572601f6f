/*
 * Shows a once-per-second on-screen readout of device-wide network bytes and media packet counts
 * during a class. startTrafficStats adds a red text view to the media container. A daemon timer
 * then asks the class controller for media stats and reads the platform byte totals on each tick.
 * The text update and the saving of previous values run on the main thread through a handler.
 * stopTrafficStats cancels the timer and detaches the view.
 */
package com.ef.evc.classroom.common;

import android.content.Context;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ef.evc.classroom.R;
import com.ef.fmwrapper.controllers.ClassController;
import com.ef.fmwrapper.listeners.MediaStatsCallback;
import com.ef.fmwrapper.model.MediaStats;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class TrafficStatsHelper {
    private static final String TAG = "TrafficStatsHelper";

    /**
     * Shared by the timer thread, the stats callback and the main-thread runnable. The last/prev
     * values hold the previous tick's readings so each tick shows only the change. They start at
     * zero, so the first readout shows full totals rather than a one-second delta.
     */
    private long lastTxBytes, lastRxBytes, videoPacketsSent, videoPacketsReceived,
            audioPacketsSent, audioPacketsReceived, prevVideoPacketsSent, prevVideoPacketsReceived,
            prevAudioPacketsSent, prevAudioPacketsReceived;

    /**
     * The text view may only be changed on the UI thread, while the timer task runs on its own
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView statsView;
    private Timer timer;

    public void startTrafficStats(Context context, final ViewGroup mediaContainer, final ClassController classController) {
        try {
            if (statsView == null) {
                addStatsView(context, mediaContainer);
            }

            // A daemon thread does not keep the process alive. The first run is immediate, then
            // one every 1000 ms.
            timer = new Timer("networkStats", true);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // This callback may finish after this tick's runnable is posted, so the
                        // counts shown are whatever the latest finished callback stored. A null
                        // result keeps the earlier counts.
                        classController.fetchConnectionStats(new MediaStatsCallback() {
                            @Override
                            public void invoke(MediaStats res) {
                                if (res == null) {
                                    return;
                                }

                                videoPacketsSent = res.getVideoPacketsSent();
                                videoPacketsReceived = res.getVideoPacketsReceived();
                                audioPacketsSent = res.getAudioPacketsSent();
                                audioPacketsReceived = res.getAudioPacketsReceived();
                            }
                        });

                        // Cumulative device-wide totals for all apps, not only this connection.
                        final long totalTxBytes = TrafficStats.getTotalTxBytes();
                        final long totalRxBytes = TrafficStats.getTotalRxBytes();

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (statsView != null) {
                                        // Byte deltas are divided by 1000 and shown as k. For
                                        // example, sent totals going from 1,200,000 to 1,450,000
                                        // show s:250.
                                        statsView.setText(
                                                MessageFormat.format(
                                                        " Network s:{0}/r:{1} k \n MediaStats Video: {2}/{3}, Audio: {4}/{5}",
                                                        (totalTxBytes - lastTxBytes) / 1000,
                                                        (totalRxBytes - lastRxBytes) / 1000,
                                                        videoPacketsSent - prevVideoPacketsSent,
                                                        videoPacketsReceived -  prevVideoPacketsReceived,
                                                        audioPacketsSent - prevAudioPacketsSent,
                                                        audioPacketsReceived - prevAudioPacketsReceived
                                                )
                                        );
                                    }

                                    // Saved even when the view is gone, so the next tick subtracts
                                    // from this tick's readings.
                                    lastTxBytes = totalTxBytes;
                                    lastRxBytes = totalRxBytes;
                                    prevVideoPacketsSent = videoPacketsSent;
                                    prevVideoPacketsReceived = videoPacketsReceived;
                                    prevAudioPacketsSent = audioPacketsSent;
                                    prevAudioPacketsReceived = audioPacketsReceived;

                                } catch (Exception e) {
                                    Log.e(TAG, "startTrafficStats handler.post Runnable.run(): " + e.getMessage(), e);
                                }
                            }});
                    } catch (Exception e) {
                        Log.e(TAG, " startTrafficStats TimerTask.run(): " + e.getMessage(), e);
                    }
                }
            }, 0, 1000);
        } catch (Exception e) {
            Log.e(TAG, "startTrafficStats: " + e.getMessage(), e);
        }
    }

    /**
     * The view is detached and the field cleared only when it still has a parent. Otherwise the
     * field keeps the view and the next start reuses it.
     */
    public void stopTrafficStats() {
        try {
            if (timer != null) {
                timer.cancel();
            }

            if (statsView != null && statsView.getParent() != null) {
                ((ViewGroup) statsView.getParent()).removeView(statsView);
                statsView = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "stopTrafficStats: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a fixed-size layout pinned bottom-right with 2 dp margins and adds it to the
     * container. It is raised above its siblings so it overlays the main media.
     */
    public ViewGroup createVideoContainer(Context context, ViewGroup mediaContainer) {
        RelativeLayout result = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) context.getResources().getDimension(R.dimen.video_view_default_width),
                (int) context.getResources().getDimension(R.dimen.video_view_default_height)
        );

        params.alignWithParent = true;
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        params.bottomMargin = params.rightMargin = Utils.dpToPixels(context, 2);

        result.setLayoutParams(params);
        mediaContainer.addView(result);
        result.bringToFront();
        return result;
    }

    /**
     * A wrapping multi-line view at the top-left with 2 dp margins, raised above the media so the
     * readout stays visible.
     */
    private void addStatsView(Context context, ViewGroup mediaContainer) {
        statsView = new TextView(context);
        statsView.setSingleLine(false);
        statsView.setTextSize(15);
        statsView.setTextColor(Color.RED);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.alignWithParent = true;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        params.leftMargin = params.topMargin = Utils.dpToPixels(context, 2);
        statsView.setLayoutParams(params);
        mediaContainer.addView(statsView);
        statsView.bringToFront();
    }
}
