/*
 * Tracks whether the device has a usable network and tells registered listeners whenever that is
 * re-evaluated. A broadcast receiver for connectivity changes and the public reevaluate calls run
 * evaluateConnectivity, either on the shared executor or on the caller's thread.
 * evaluateConnectivity stores a new ConnectivityState, may schedule a delayed recheck, and posts a
 * ConnectivityStateEvent to listeners on the main thread. The query methods combine a live check
 * of the active network with the stored state, and state reads and writes are synchronized on the
 * instance.
 */
package com.ef.evc.classroom.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.logs.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class AndroidConnectivityService implements IConnectivityService {

    private static final String TAG = "AndroidConnectivityService";

    /**
     * количество мс на которое откладывается повтороная проверка наличия интернет соединения, если раньше оно отсутствовало
     */
    private static final long RECHECK_FOR_INTERNET_DELAY_MILLIS = 10000;

    //Текущее состояние подключения, пересчитывается по событиям
    private ConnectivityState connectivityState;

    //Таймер повторной проверки наличия интернет соединения
    private Timer recheckTimer;

    //Флаг необходимости повторной проверки наличия соединения
    private volatile boolean recheckEnabled = true;

    private final Context context;

    //Здесь мы будем хранит слушателей изменения состояния
    CopyOnWriteArraySet<ConnectivityStateEventListener> listeners;

    public AndroidConnectivityService(Context context) {
        this.listeners = new CopyOnWriteArraySet<>();
        // Starts as ONLINE, so before the first evaluation only the live network check can report
        // offline.
        this.connectivityState = ConnectivityState.ONLINE;
        if (context == null) {
            throw new IllegalArgumentException("Null parameters are not allowed!");
        }

        this.context = context;
        // connectivityReceiver is already set at this point, because field initializers run before
        // the constructor body.
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i(TAG, "Network Type Changed");
            reevaluateConnectivityAsync();
        }
    };


    @Override
    public void reevaluateConnectivity() {
        reevaluateConnectivityAsync();
    }

    @Override
    public void reevaluateConnectivitySync() {
        // Evaluates on the calling thread; listeners are still notified later, on the main thread.
        evaluateConnectivity();
    }

    @Override
    public synchronized boolean isAppOnline() {
        if (!isNetworkConnected()) {
            return false;
        } else {
            // ONLINE_NO_DOWNLOADS counts as online here, but not in isNetworkOkForDownloads, which
            // accepts only ONLINE.
            return connectivityState == ConnectivityState.ONLINE || connectivityState == ConnectivityState.ONLINE_NO_DOWNLOADS;
        }
    }

    @Override
    public synchronized boolean isWifiWork(Context context) {
        return Utils.isWifiActive(context);
    }

    @Override
    public synchronized boolean isNetworkOkForDownloads() {
        if (!isNetworkConnected()) {
            return false;
        } else {
            return connectivityState == ConnectivityState.ONLINE;
        }
    }

    @Override
    public synchronized ConnectivityState getConnectivityState() {
        return connectivityState;
    }

    private synchronized void setConnectivityState(ConnectivityState newState) {
        this.connectivityState = newState;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any non-null active network info counts as connected, whatever its own connected flag
        // says.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasNetworkConnection() {
        boolean networkConnected = isNetworkConnected();
        if (!networkConnected) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized void addListener(ConnectivityStateEventListener listener) {
        // The set ignores a listener that is already present. Copy-on-write iteration lets
        // listeners add or remove themselves during notification.
        listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(ConnectivityStateEventListener listener) {
        listeners.remove(listener);
    }

    private synchronized void notifyListeners(final ConnectivityStateEvent evt) {
        for (ConnectivityStateEventListener connectivityStateEventListener : listeners) {
            // A null passed to addListener is skipped here instead of failing.
            if (connectivityStateEventListener != null) {
                connectivityStateEventListener.onStateChange(evt);
            }
        }
    }

    private synchronized void reevaluateConnectivityAsync() {
        // Hands the evaluation to the shared pool, so it runs off the broadcast thread.
        ServiceProvider.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                evaluateConnectivity();
            }
        });
    }

    /**
     * Расчет нового состояния системы подключения
     */
    private void evaluateConnectivity() {
        if (!isNetworkConnected()) {
            setConnectivityState(ConnectivityState.NOT_ONLINE);
        } else {
            if (!hasNetworkConnection()) {
                setConnectivityState(ConnectivityState.NOT_ONLINE_CONNECTED_BUT_NO_INTERNET);
            } else {
                setConnectivityState(ConnectivityState.ONLINE);
            }
        }
        Logger.i(TAG, "Network state evaluated to " + connectivityState);

        // Cancels the pending recheck before a new one is scheduled below, so repeated evaluations
        // do not stack timers.
        if (ConnectivityState.NOT_ONLINE_CONNECTED_BUT_NO_INTERNET == connectivityState && recheckTimer != null) {
            recheckTimer.cancel();
        }

        if (ConnectivityState.NOT_ONLINE_CONNECTED_BUT_NO_INTERNET == connectivityState && recheckEnabled) {
            // Each recheck uses a new Timer thread and re-enters this method after 10 s. While the
            // state stays NOT_ONLINE_CONNECTED_BUT_NO_INTERNET, the check repeats every 10 s as
            // long as recheckEnabled is true.
            recheckTimer = new Timer();
            recheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    evaluateConnectivity();
                }
            }, RECHECK_FOR_INTERNET_DELAY_MILLIS);
        }
        Logger.i(TAG, "Connectivity change state=" + connectivityState.name());

        // listeners are notified on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The event is built when the post runs, from the state at that moment. If another
                // evaluation finished in the meantime, listeners see its result.
                ConnectivityStateEvent connectivityStateEvent = createConnectivityStateEvent();
                notifyListeners(connectivityStateEvent);
            }
        });
    }

    private ConnectivityStateEvent createConnectivityStateEvent() {
        ConnectivityStateEvent.ConnectivityLevel connectivityLevel;
        // Only ONLINE allows sync; ONLINE_NO_DOWNLOADS and the offline states map to
        // SYNC_NOT_ALLOWED.
        if (connectivityState == ConnectivityState.ONLINE) {
            connectivityLevel = ConnectivityStateEvent.ConnectivityLevel.SYNC_ALLOWED;
        } else {
            connectivityLevel = ConnectivityStateEvent.ConnectivityLevel.SYNC_NOT_ALLOWED;
        }
        // isAppOnline repeats the live network check, so appOnline can be false even when the
        // stored state is ONLINE.
        final boolean appOnline = isAppOnline();
        return new ConnectivityStateEvent(appOnline, connectivityLevel);
    }
}
