/*
 * Lists the resource path lookup that JsBridge calls, passing the request's eventId along.
 */
package com.ef.evc.classroom.main.jsbridge;

import android.webkit.JavascriptInterface;

public interface ResourcePathProviderBridge {

    @JavascriptInterface
    void getFullPath(String requiredUrlString, String eventId);

}
