/*
 * Immutable value describing the app's connectivity: whether it is online and whether the current
 * connectivity level allows syncing.
 */
package com.ef.efekta.services;

public class ConnectivityStateEvent {

    private final boolean online;
    private final ConnectivityLevel connectivityLevel;

    public enum ConnectivityLevel {
        SYNC_ALLOWED, SYNC_NOT_ALLOWED
    }

    public ConnectivityStateEvent(boolean online, ConnectivityLevel connectivityLevel) {
        this.online = online;
        this.connectivityLevel = connectivityLevel;
    }

    public boolean isAppOnline() {
        return online;
    }

    public ConnectivityLevel getConnectivityLevel() {
        return connectivityLevel;
    }
}
