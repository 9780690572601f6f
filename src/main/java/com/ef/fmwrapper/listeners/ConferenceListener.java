/*
 * Callbacks for media link changes (initializing, up, or down with a message) and for whether
 * joining a conference succeeded or failed.
 */
package com.ef.fmwrapper.listeners;

public interface ConferenceListener {
    void onLinkInit();
    void onLinkUp();
    void onLinkDown(boolean reloadingStateRequired, String message);
    void onJoinSuccess();
    void onJoinFailure(String message);
}
