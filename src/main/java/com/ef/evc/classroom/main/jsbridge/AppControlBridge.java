/*
 * Lists the app-level actions that JsBridge calls when the page sends the matching trigger event
 * types.
 */
package com.ef.evc.classroom.main.jsbridge;

import android.webkit.JavascriptInterface;

public interface AppControlBridge {

    @JavascriptInterface
    void destroy();

    @JavascriptInterface
    void refresh();

    @JavascriptInterface
    void getIsWifiOnly();

    @JavascriptInterface
    void setIsWifiOnly(boolean isWifiOnly);

    @JavascriptInterface
    void jsReady();

    @JavascriptInterface
    void userJoined();

    /**
     * The template comes from the "template" key of the bootstrapped payload and may be null when
     * that key is absent.
     */
    @JavascriptInterface
    void bootstrapped(String template);
}
