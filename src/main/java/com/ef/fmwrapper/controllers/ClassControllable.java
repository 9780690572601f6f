/*
 * Lets callers start a media session from a MediaState and stop it, learning of completion through
 * a callback.
 */
package com.ef.fmwrapper.controllers;

import com.ef.fmwrapper.listeners.SingleCallback;
import com.ef.fmwrapper.model.MediaState;

/**
 * A media session that starts from a MediaState and stops with a completion callback.
 */
public interface ClassControllable {
    void start(MediaState mediaState);

    void stop(SingleCallback callback);
}
