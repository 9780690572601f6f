/*
 * Immutable snapshot sent to connectivity listeners: whether the app counts as online, and whether
 * syncing is allowed.
 */
package com.ef.evc.classroom.service;

public class ConnectivityStateEvent {


    private final boolean appOnline;
    private final ConnectivityLevel connectivityLevel;

    public ConnectivityStateEvent(boolean appOnline, ConnectivityLevel connectivityLevel) {

        this.appOnline = appOnline;
        this.connectivityLevel = connectivityLevel;
    }

    public boolean isAppOnline() {
        return this.appOnline;
    }

    public ConnectivityLevel getConnectivityLevel() {
        return connectivityLevel;
    }

    /**
     * AndroidConnectivityService picks SYNC_ALLOWED only for the ONLINE state.
     */
    public enum ConnectivityLevel {
        SYNC_ALLOWED, SYNC_NOT_ALLOWED
    }
}
