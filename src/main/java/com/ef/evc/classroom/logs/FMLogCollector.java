/*
 * Process-wide singleton shared by FMLog's static methods. Call order matters: configure must
 * accept a base URL and token before start schedules its Timer, addLogItem records only between
 * start and stop, and stop cancels the Timer and makes one last send. The buffer is a synchronized
 * list touched by log callers, the Timer thread and Retrofit callbacks.
 */
package com.ef.evc.classroom.logs;

import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.retrofit.RetrofitManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Buffers log items while collecting and posts the whole buffer to baseUrl every interval. The
 * sent items leave the buffer only after a successful response, so a failed batch is sent again on
 * the next tick together with newer items.
 */
public class FMLogCollector {
    private static FMLogCollector instance;

    /**
     * Two seconds, used both as the first delay and as the period of the send Timer.
     */
    private static final int SEND_LOG_INTERVAL = 1000 * 2;

    private String baseUrl, attendanceToken;
    private boolean configured = false, collecting = false;
    private Timer timer;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private List<LogItem> logItems = Collections.synchronizedList(new ArrayList<LogItem>());
    private IFMLogWebAPI webApi;

    FMLogCollector() {
    }

    static FMLogCollector getInstance() {
        if (instance == null) {
            synchronized (FMLogCollector.class) {
                if (instance == null) {
                    instance = new FMLogCollector();
                }
            }
        }
        return instance;
    }

    /**
     * Both values must be non-empty, otherwise configured turns false and later starts and sends
     * are skipped. Switching to a different base URL drops buffered items so they are not posted
     * to the new server, while reconfiguring the same URL keeps them and only swaps the token and
     * API.
     */
    void configure(String baseUrl, String attendanceToken) {
        if (!TextUtils.isEmpty(baseUrl) && !TextUtils.isEmpty(attendanceToken)) {
            if (!TextUtils.equals(this.baseUrl, baseUrl)) {
                logItems.clear();
            }
            configured = true;
            this.baseUrl = baseUrl;
            this.attendanceToken = attendanceToken;

            webApi = RetrofitManager.build(Utils.fixBaseUrl(baseUrl)).create(IFMLogWebAPI.class);
        } else {
            configured = false;
        }
    }

    /**
     * Synchronized so two concurrent starts cannot create two Timers; a repeated start while
     * collecting is ignored.
     */
    synchronized void start() {
        if (!configured) {
            return;
        }
        if (collecting) {
            return;
        }
        collecting = true;
        timer = new Timer();
        // Runs at a fixed rate on the Timer's own background thread; a send only enqueues an
        // asynchronous Retrofit call, so ticks do not wait for responses.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendLogs();
            }
        }, SEND_LOG_INTERVAL, SEND_LOG_INTERVAL);
    }

    synchronized void stop() {
        if (!collecting) {
            return;
        }
        collecting = false;
        if (timer != null) {
            timer.cancel();
        }
        // This final flush runs on the caller's thread and is still asynchronous, so stop returns
        // before the post completes.
        sendLogs();
    }

    void addLogItem(LogLevel level, String category, String message) {
        // Items logged before start or after stop are dropped, not buffered.
        if (!collecting) {
            return;
        }

        long logTime = Calendar.getInstance().getTimeInMillis();
        // Level names are lowercased, e.g. WARN becomes "warn"; the token captured here stays with
        // the item even if configure later changes it.
        LogItem logItem = new LogItem(
                level.name().toLowerCase(), category, logTime,
                new LogMsg(attendanceToken, message)
        );
        logItems.add(logItem);
    }

    private void sendLogs() {
        if (!configured) {
            return;
        }

        // An empty buffer makes a tick do nothing, so idle periods send no requests.
        if (logItems == null || logItems.size() == 0) {
            return;
        }

        Log.d("FMLogCollector", "sendLog, logData size=" + logItems.size());
        // An array snapshot is sent. Only a 2xx response removes the sent items from the buffer, so
        // items added meanwhile stay. Failures and other codes leave it for the next tick.
        final LogItem[] sent = logItems.toArray(new LogItem[0]);
        webApi.logEvc(baseUrl, new LogPayLoad(sent)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d("FMLogCollector", "sendLog onResponse, code=" + response.code() + " " + response.message());
                if (response.isSuccessful()) {
                    // Removal matches the snapshot's objects by identity, since LogItem keeps
                    // Object.equals, so later items with identical text are not removed.
                    logItems.removeAll(Arrays.asList(sent));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("FMLogCollector", "sendLog onFailure", t);
            }
        });
    }

    //------------------------------------------------------------------
    //model classes
    @Keep
    public static class LogPayLoad {
        LogItem[] logs;

        public LogPayLoad(LogItem[] logs) {
            this.logs = logs;
        }
    }

    @Keep
    public static class LogItem {
        /**
         * Every item is tagged with platform "android".
         */
        String platform = "android";
        String level, category;
        long logTime;
        LogMsg data;

        public LogItem(String level, String category, long logTime, LogMsg data) {
            this.level = level;
            this.category = category;
            this.logTime = logTime;
            this.data = data;
        }
    }

    @Keep
    public static class LogMsg {
        String attendanceToken, message;

        public LogMsg(String attendanceToken, String message) {
            this.attendanceToken = attendanceToken;
            this.message = message;
        }
    }

    @Keep
    public enum LogLevel {
        INFO, DEBUG, WARN, TRACE, ERROR
    }
}
