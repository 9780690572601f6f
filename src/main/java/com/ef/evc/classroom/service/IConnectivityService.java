/*
 * Combines a four-value state with listeners; reevaluation comes in an asynchronous form and a
 * synchronous form, and the boolean queries and getConnectivityState read the result.
 */
package com.ef.evc.classroom.service;

import android.content.Context;

/**
 * The app's view of the network: its connectivity state, re-evaluated on change or on request,
 * and listeners told of each evaluation.
 */
public interface IConnectivityService {

    enum ConnectivityState {
        /**
         * Two online and two offline values; the last tells a connected network without internet
         * access apart from no connection at all.
         */
        ONLINE, ONLINE_NO_DOWNLOADS, NOT_ONLINE, NOT_ONLINE_CONNECTED_BUT_NO_INTERNET
    }

    interface ConnectivityStateEventListener {
        void onStateChange(ConnectivityStateEvent connectivityStateEvent);
    }

    /**
     * Re-evaluates in the background; listeners hear of it on the main thread.
     */
    void reevaluateConnectivity();

    void reevaluateConnectivitySync();

    boolean isAppOnline();

    boolean isWifiWork(Context context);

    boolean isNetworkOkForDownloads();

    ConnectivityState getConnectivityState();

    void addListener(ConnectivityStateEventListener listener);

    void removeListener(ConnectivityStateEventListener listener);
}
