/*
 * Receives calls from the page's JavaScript through trigger and routes each event type to a
 * handler. Handlers forward work to the media conference, app control, notification and resource
 * path bridges supplied at construction. Position, size and cut-off values arrive as fractions and
 * are scaled to pixels using the WebView's current width and height, so they depend on the view
 * having been laid out. Gson decodes each payload as an eventId plus an untyped data map whose
 * numbers arrive as Double.
 */
package com.ef.evc.classroom.main.jsbridge;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ef.evc.classroom.common.DeviceSupport;
import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.logs.FMLog;
import com.ef.evc.classroom.logs.Logger;
import com.ef.evc.classroom.notifications.Notification;
import com.ef.evc.classroom.tracking.JsUserAnalytics;
import com.ef.fmwrapper.model.MediaState;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

public class JsBridge {

    public static final String JS_BRIDGE_TAG = "AndroidJsInterface";

    private static final String TAG = "JsBridge";

    private WebView webView;
    private MediaConferenceBridge mediaConferenceBridge;
    private AppControlBridge appControlBridge;
    private NotificationsBridge notificationsBridge;
    private ResourcePathProviderBridge resourcePathProviderBridge;
    private Gson gson;
    private DisplayMetrics dimension;

    /**
     * Hold the last left and top cut-off in pixels as set by onJsEventSetVideoCutOff.
     */
    private double _videoContainerLeftCutOff = 0;
    private double _videoContainerTopCutOff = 0;

    public JsBridge(WebView webView, MediaConferenceBridge mediaConferenceBridge, AppControlBridge appControlBridge, NotificationsBridge notificationsBridge, ResourcePathProviderBridge resourcePathProviderBridge) {
        this.webView = webView;
        this.mediaConferenceBridge = mediaConferenceBridge;
        this.appControlBridge = appControlBridge;
        this.notificationsBridge = notificationsBridge;
        this.resourcePathProviderBridge = resourcePathProviderBridge;
        this.dimension = DeviceSupport.getDeviceDisplayMetrics(webView.getContext());
        this.gson = new Gson();
    }

    /**
     * As a JavascriptInterface method, this runs on a WebView background thread, not the UI
     * thread. A null eventType makes the switch throw NullPointerException. Unknown types are
     * ignored.
     */
    @JavascriptInterface
    public void trigger(String eventType, String jsonData) {
        String jsEventId = null;
        Map<Object, Object> jsData = null;

        Log.d(TAG, "js bridge event:" + eventType + ", data=" + jsonData);

        // With a null or empty payload, jsData stays null. Handlers that read keys from data then
        // throw, so those events need a payload.
        if (!TextUtils.isEmpty(jsonData)) {
            JsData data = gson.fromJson(jsonData, JsData.class);
            jsEventId = data.eventId;
            jsData = data.data;
        }

        switch (eventType) {
            case "setState":
                onJsEventSetState(jsEventId, jsData);
                break;
            case "setSize":
                onJsEventSetSize(jsEventId, jsData);
                break;
            case "setPosition":
                onJsEventSetPosition(jsEventId, jsData);
                break;
            case "setVideoCutoff":
                onJsEventSetVideoCutOff(jsEventId, jsData);
                break;
            case "setEffects":
                onJsEventSetEffects(jsEventId, jsData);
                break;
            case "muteAudio":
                onJsEventMuteAudio(jsEventId, jsData);
                break;
            case "resumeAudio":
                onJsEventResumeAudio(jsEventId, jsData);
                break;
            case "muteVideo":
                onJsEventMuteVideo(jsEventId, jsData);
                break;
            case "resumeVideo":
                onJsEventResumeVideo(jsEventId, jsData);
                break;
            case "toggleFullscreen":
                onJsEventToggleFullScreen(jsEventId, jsData);
                break;
            case "destroy":
                onJsEventDestroy(jsEventId, jsData);
                break;
            case "remove":
                onJsEventRemove(jsEventId, jsData);
                break;
            case "add":
                onJsEventAdd(jsEventId, jsData);
                break;
            case "jsReady":
                onJsEventReady(jsEventId, jsData);
                break;
            case "userJoined":
                onJsEventUserJoined(jsEventId, jsData);
                break;
            case "appcontrol.destroy":
                onJsEventAppControlDestroy(jsEventId, jsData);
                break;
            case "appcontrol.refresh":
                onJsEventAppControlRefresh(jsEventId, jsData);
                break;
            case "getIsWifiOnly":
                onJsEventGetWifiOnly(jsEventId, jsData);
                break;
            case "setIsWifiOnly":
                onJsEventSetWifiOnly(jsEventId, jsData);
                break;
            case "resource.getfullpath":
                onJsEventGetFullPath(jsEventId, jsData);
                break;
            case "analytics.userAction":
                onJsEventAnalyticsUserAction(jsEventId, jsData);
                break;
            case "bootstrapped":
                onJsEventBootstrapped(jsEventId, jsData);
                break;
            default:
                break;
        }
    }

    /**
     * Gson decodes untyped JSON numbers as Double, so a numeric eventId such as 12 arrives as 12.0
     * and goes through Utils.doubleConvert. Any other non-null value is cast to String.
     */
    public String getEventId(Map<Object, Object> data) {
        String eventId = null;
        Object rawEventId = data.get("eventId");
        if (rawEventId != null) {
            if (rawEventId instanceof Double) {
                Double eventIdDouble = (Double) rawEventId;
                if (eventIdDouble != null) {
                    eventId = Utils.doubleConvert(eventIdDouble);
                }
            } else {
                eventId = (String) rawEventId;
            }
        }
        return eventId;
    }

    public void onJsEventDestroy(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: destroy : " + data);
        mediaConferenceBridge.destroy();
    }

    public void onJsEventSetState(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: setState : " + data);
        mediaConferenceBridge.onSetState(MediaState.toMediaState(data));
    }

    public void onJsEventSetSize(String eventId, Map<Object, Object> data) {
        // The width is a fraction of the WebView width, so 0.25 on a 1200px view gives 300. The
        // height is always passed as 0.
        int width = (int) (getWidth() * getJsDataWithDefault(data, "width"));
        FMLog.getInstance().i(TAG, "onCall: setSize : " + data);
        FMLog.getInstance().i(TAG, "onCall: width : " + width);
        mediaConferenceBridge.setSize(width, 0);
    }

    public void onJsEventSetPosition(String eventId, Map<Object, Object> data) {
        Logger.i(TAG, "onCall: setPosition : " + data);
        double x, y;
        if (DeviceSupport.isPhoneDevice(webView.getContext())) {
            x = getWidth() * getJsDataWithDefault(data, "x");
            y = getHeight() * getJsDataWithDefault(data, "y");
        } else {
            x = getWidth() * getJsDataWithDefault(data, "x");
            y = getHeight() * getJsDataWithDefault(data, "y");
        }
        Logger.i(TAG, "onCall: setPosition : x = " + x + ", y = " + y);
        // On notch screens in landscape, x is shifted by the status bar height. With x 0.1 on a
        // 2000px view and an 80px status bar, left becomes 280.
        mediaConferenceBridge.setPosition((int) x + getAdjustSizeForNotchScreen(), (int) y);
    }

    private int getAdjustSizeForNotchScreen() {
        boolean isLandscape = webView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return isLandscape && Utils.isSpecialNotchScreen(webView.getContext()) ? Utils.getStatusBarHeight(webView.getContext()) : 0;
    }

    /**
     * A missing key counts as 0.0. A present value must be a Double, which is what Gson yields for
     * JSON numbers, or the cast throws.
     */
    private Double getJsDataWithDefault(Map<Object, Object> data, Object key) {
        Double positionVal = (Double) data.get(key);
        if (positionVal == null) {
            positionVal = 0.0D;
        }
        return positionVal;
    }

    public void onJsEventSetVideoCutOff(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: setVideoCutoff : " + data);
        double left = 0;
        double right = 0;
        double bottom = 0;
        double top = 0;
        // Left and right scale by width, and top and bottom by height. Absent sides stay 0, so
        // left 0.05 on a 1000px view gives 50.
        if (data.containsKey("left")) left = getWidth() * getJsDataWithDefault(data, "left");
        if (data.containsKey("right")) right = getWidth() * getJsDataWithDefault(data, "right");
        if (data.containsKey("bottom")) bottom = getHeight() * getJsDataWithDefault(data, "bottom");
        if (data.containsKey("top")) top = getHeight() * getJsDataWithDefault(data, "top");
        _videoContainerLeftCutOff = left;
        _videoContainerTopCutOff = top;
        Logger.i(TAG, "onCall: setVideoCutoff : _videoContainerLeftCutOff = " + _videoContainerLeftCutOff + ", _videoContainerTopCutOff = " + _videoContainerTopCutOff);
        // Arguments follow the interface's order: top, left, bottom, right. Each is truncated to
        // an int.
        mediaConferenceBridge.setVideoCutOff((int) top, (int) left, (int) bottom, (int) right);
    }

    public void onJsEventSetEffects(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: setEffects : " + data);
        String effects = (String) data.get("effects");
        mediaConferenceBridge.setEffects(effects);
    }

    public void onJsEventMuteAudio(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: muteAudio : " + data);
        mediaConferenceBridge.muteAudio();
    }

    public void onJsEventResumeAudio(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: resumeAudio : " + data);
        mediaConferenceBridge.resumeAudio();
    }

    public void onJsEventMuteVideo(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: muteVideo : " + data);
        mediaConferenceBridge.muteVideo();
    }

    public void onJsEventResumeVideo(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: resumeVideo : " + data);
        mediaConferenceBridge.resumeVideo();
    }

    public void onJsEventToggleFullScreen(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: toggleFullscreen : " + data);
        // Unboxing throws NullPointerException if "enabled" is missing or null.
        boolean enabled = (Boolean) data.get("enabled");
        mediaConferenceBridge.toggleFullScreen(enabled);
    }

    public void onJsEventAdd(String jsEventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: add : " + data);
        String notifId = (String) data.get("id");
        // Gson gives the nested "spec" object as a LinkedTreeMap. The "id" value is assigned after
        // construction, so it replaces any id the Notification set.
        LinkedTreeMap notificationMap = (LinkedTreeMap) data.get("spec");
        Notification notification = new Notification(notificationMap);
        notification.notificationId = notifId;
        notificationsBridge.add(notification);
    }

    public void onJsEventRemove(String eventId, Map<Object, Object> data) {
        String notifId = (String) data.get("id");
        FMLog.getInstance().i(TAG, "onCall: remove : " + data);
        notificationsBridge.remove(notifId);
    }

    public void onJsEventAppControlDestroy(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: appcontrol.destroy : " + data);
        appControlBridge.destroy();
    }

    public void onJsEventAppControlRefresh(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: appcontrol.refresh : " + data);
        appControlBridge.refresh();
    }

    public void onJsEventGetFullPath(String eventId, Map<Object, Object> data) {
        String requiredUrlString = (String) data.get("resource");
        FMLog.getInstance().i(TAG, "onCall: resource.getfullpath : " + data + ", requiredUrlString = " + requiredUrlString);
        // The eventId is passed through so the answer can be tagged with it, as
        // BridgeCallback.onGetFullResourcePath does when it appends the id to its event name.
        resourcePathProviderBridge.getFullPath(requiredUrlString, eventId);
    }

    public void onJsEventAnalyticsUserAction(String eventId, final Map<Object, Object> data) {
        // Posted to the WebView's thread because trigger runs on a background thread. The data map
        // is handed over as the same reference.
        webView.post(new Runnable() {
            @Override
            public void run() {
                JsUserAnalytics.getInstance().onUserAnalyticsEvent(data);
            }
        });
    }

    public void onJsEventGetWifiOnly(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: getIsWifiOnly : " + data);
        appControlBridge.getIsWifiOnly();
    }

    public void onJsEventSetWifiOnly(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: setIsWifiOnly : " + data);
        // Going through toString accepts either a JSON boolean or the string "true" (any case).
        // Any other text means false, and a missing key throws NullPointerException.
        boolean isWifiOnly = Boolean.valueOf(data.get("isWifiOnly").toString());
        appControlBridge.setIsWifiOnly(isWifiOnly);
    }

    public void onJsEventReady(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: jsReady : " + data);
        appControlBridge.jsReady();
    }


    public void onJsEventUserJoined(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: userJoined : " + data);
        appControlBridge.userJoined();
    }


    public void onJsEventBootstrapped(String eventId, Map<Object, Object> data) {
        FMLog.getInstance().i(TAG, "onCall: bootstrapped : " + data);
        String template = (String) data.get("template");
        appControlBridge.bootstrapped(template);
    }

    /**
     * These are the WebView's current pixel size. Before layout they are 0, and every scaled
     * position, size and cut-off then becomes 0.
     */
    public int getWidth() {
        return webView.getWidth();
    }

    public int getHeight() {
        return webView.getHeight();
    }

    /**
     * Gson target for trigger's payload, shaped as {"eventId": ..., "data": {...}}. The data map
     * keeps JSON numbers as Double and nested objects as LinkedTreeMap.
     */
    public static class JsData {

        String eventId;

        Map<Object, Object> data;

    }
}
