/*
 * Shows a live network overlay on a view group and builds a corner container for video.
 * startTrafficStats adds a text view if none exists and starts a daemon timer. Every second from
 * the first tick, the timer asks the ClassController for media stats, reads the device byte
 * totals, and posts to the main thread to print the change since the previous tick. The
 * previous-tick fields are read and written only in that posted task. stopTrafficStats cancels the
 * timer and removes the view, so a later start adds a new one.
 */
package com.ef.evc2015.utils;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ef.evc2015.R;
import com.ef.fmwrapper.controllers.ClassController;
import com.ef.fmwrapper.listeners.MediaStatsCallback;
import com.ef.fmwrapper.model.MediaStats;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manage Video Window layout and traffic statistics.
 * Traffic statistics info is updated every second.
 */
public class TrafficStatsHelper {

    private static final String TAG = "TrafficStatsHelper";
    private TextView statsView;
    /**
     * Totals seen on the previous tick; both start at zero, so the first line shows all bytes
     * counted since boot.
     */
    private long lastTxBytes;
    private long lastRxBytes;
    private Timer timer;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Latest packet counters stored by the stats callback; the display uses whichever values were
     * stored when its task runs.
     */
    private long audioPacketsSent;
    private long audioPacketsReceived;
    private long videoPacketsSent;
    private long videoPacketsReceived;
    /**
     * Counters from the previous display, subtracted to give packets per tick.
     */
    private long prevAudioPacketsSent;
    private long prevAudioPacketsReceived;
    private long prevVideoPacketsSent;
    private long prevVideoPacketsReceived;

    public void startTrafficStats(final Context context, final ViewGroup parent, final ClassController controller) {
        try {
            if(statsView == null)
                addStatsView(context, parent);

            // Named daemon timer, so it does not keep the process alive; it fires every 1000 ms
            // with no initial delay.
            timer = new Timer("networkStats", true);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        controller.fetchConnectionStats(new MediaStatsCallback() {
                            @Override
                            public void invoke(MediaStats stats) {
                                // A null result leaves the counters unchanged, so that tick shows
                                // zero new packets.
                                if (stats == null) return;
                                videoPacketsSent = stats.getVideoPacketsSent();
                                videoPacketsReceived = stats.getVideoPacketsReceived();
                                audioPacketsSent = stats.getAudioPacketsSent();
                                audioPacketsReceived = stats.getAudioPacketsReceived();
                            }
                        });

                        // Read on the timer thread and captured as finals so the posted task uses
                        // this tick's values.
                        final long txBytes = TrafficStats.getTotalTxBytes();
                        final long rxBytes = TrafficStats.getTotalRxBytes();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Bytes are shown in thousands: with tx totals of 5,000,000
                                    // then 5,250,000 bytes the line reads s:250. The view may be
                                    // null here if stopTrafficStats ran after this task was
                                    // posted.
                                    if(statsView != null)
                                        statsView.setText(MessageFormat.format(" Network s:{0}/r:{1} k \n MediaStats Video: {2}/{3}, Audio: {4}/{5}",
                                                (txBytes - lastTxBytes) / 1000,
                                                (rxBytes - lastRxBytes) / 1000,
                                                videoPacketsSent - prevVideoPacketsSent,
                                                videoPacketsReceived - prevVideoPacketsReceived,
                                                audioPacketsSent - prevAudioPacketsSent,
                                                audioPacketsReceived - prevAudioPacketsReceived));
                                    // Saved even when the view is gone, so each tick's deltas are
                                    // relative to the tick before.
                                    lastTxBytes = txBytes;
                                    lastRxBytes = rxBytes;
                                    prevVideoPacketsSent = videoPacketsSent;
                                    prevVideoPacketsReceived = videoPacketsReceived;
                                    prevAudioPacketsSent = audioPacketsSent;
                                    prevAudioPacketsReceived = audioPacketsReceived;
                                } catch(Exception e) {
                                    Log.e(TAG, "startTrafficStats handler.post Runnable.run(): " + e.getMessage(), e);
                                }
                            }
                        });
                    } catch(Exception e) {
                        Log.e(TAG, " startTrafficStats TimerTask.run(): " + e.getMessage(), e);
                    }
                }
            }, 0, 1000);
        } catch(Exception e){
            Log.e(TAG, "startTrafficStats: " + e.getMessage(),e);
        }
    }

    public void stopTrafficStats() {
        try {
            if(timer != null)
                timer.cancel();
            if(statsView != null && statsView.getParent() != null) {
                ((ViewGroup)statsView.getParent()).removeView(statsView);
                // Cleared so the next startTrafficStats creates and adds a fresh view.
                statsView = null;
            }
        } catch(Exception e) {
            Log.e(TAG, "stopTrafficStats: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the new container already added to parent and raised above its siblings; its
     * alignment rules take effect only when parent is a RelativeLayout.
     */
    public ViewGroup createVideoContainer(Context context, ViewGroup parent) {
        RelativeLayout videoLayout = new RelativeLayout(context);

        // Align this video view to the bottom right corner, with a specific width and height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.video_view_default_width), (int)context.getResources().getDimension(R.dimen.video_view_default_height));
        layoutParams.alignWithParent = true;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        layoutParams.rightMargin = layoutParams.bottomMargin = Utils.dpToPixels(context,2);
        videoLayout.setLayoutParams(layoutParams);

        parent.addView(videoLayout);
        videoLayout.bringToFront();
        return videoLayout;
    }

    /**
     * Multi-line red text pinned to the parent's top-left with 2 dp margins, with setTextSize(15)
     * in scaled pixels; setSingleLine(false) lets the newline in the stats text show.
     */
    private void addStatsView(Context context, ViewGroup parent) {
        statsView = new TextView(context);
        statsView.setSingleLine(false);
        statsView.setTextSize(15);
        statsView.setTextColor( context.getResources().getColor(R.color.red_main) );

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.alignWithParent = true;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);


        layoutParams.leftMargin = layoutParams.topMargin = Utils.dpToPixels(context,2);
        statsView.setLayoutParams(layoutParams);

        parent.addView(statsView);
        statsView.bringToFront();
    }
}
