/*
 * Lists the media conference actions that JsBridge calls after decoding page events. Sizes,
 * positions and cut-offs are pixel values that JsBridge has already scaled from the page's
 * fractions.
 */
package com.ef.evc.classroom.main.jsbridge;

import android.webkit.JavascriptInterface;

import com.ef.fmwrapper.model.MediaState;

public interface MediaConferenceBridge {

    @JavascriptInterface
    void onSetState(MediaState state);

    @JavascriptInterface
    void setSize(int width, int height);

    @JavascriptInterface
    void setPosition(int left, int top);

    /**
     * The order is top, left, bottom, right, matching how JsBridge passes the scaled cut-offs.
     */
    @JavascriptInterface
    void setVideoCutOff(int top, int left, int bottom, int right);

    @JavascriptInterface
    void setEffects(String effects);

    @JavascriptInterface
    void muteAudio();

    @JavascriptInterface
    void resumeAudio();

    @JavascriptInterface
    void muteVideo();

    @JavascriptInterface
    void resumeVideo();

    @JavascriptInterface
    void toggleFullScreen(boolean enabled);

    @JavascriptInterface
    void destroy();

}
