/*
 * Lists the notification add and remove actions that JsBridge calls for the page's "add" and
 * "remove" events.
 */
package com.ef.evc.classroom.main.jsbridge;

import android.webkit.JavascriptInterface;

import com.ef.evc.classroom.notifications.Notification;

public interface NotificationsBridge {

    @JavascriptInterface
    void add(Notification data);

    @JavascriptInterface
    void remove(String notifId);

}
