/*
 * Pair of callbacks that reports the outcome of one video frame grab.
 */
package com.ef.fmwrapper.listeners;

/**
 * Result of a frame grab: the frame's RGB bytes, or the reason it failed.
 */
public interface GrabVideoFrameCallback {
    void onSuccess(byte[] rgbFrame);

    void onFailure(Exception e);
}
