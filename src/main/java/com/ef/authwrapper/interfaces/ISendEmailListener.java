/*
 * Implementations must post any UI work to the main thread, since both callbacks arrive off it.
 */
package com.ef.authwrapper.interfaces;

/**
 * Result of asking the server to send the sign-in e-mail; called on a background thread.
 */
public interface ISendEmailListener {
    void onSendEmailSuccess();

    void onSendEmailFailed(String errorDescription);
}
