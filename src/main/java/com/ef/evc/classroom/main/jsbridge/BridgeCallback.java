/*
 * Sends events from native code into the WebView page by building calls to
 * AndroidNativeInterface.send and running them as JavaScript. Each on* method names one event and
 * builds its payload. It then goes through fireEvent (JSON payload) or fireEventString
 * (single-quoted string payload) to loadJavaScript, which posts the work to the WebView's thread.
 */
package com.ef.evc.classroom.main.jsbridge;

import android.os.Build;
import android.webkit.WebView;

import com.ef.evc.classroom.logs.Logger;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class BridgeCallback {
    private static final String TAG = "BridgeCallback";

    WebView webView;
    Gson gson;

    public BridgeCallback(WebView webView) {
        this.webView = webView;
        this.gson = new Gson();
    }

    public void onLinkInit() {
        fireEvent("linkinit", null);
    }

    public void onLinkDown(boolean reloadingStateRequired) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("ReloadingStateRequired", reloadingStateRequired);
        fireEvent("linkdown", binding);
    }

    public void onLinkUp() {
        fireEvent("linkup", null);
    }

    public void onDoubleClick() {
        fireEvent("doubleclick", null);
    }

    public void onBackground() {
        fireEvent("background", null);
    }

    public void onNotificationReady() {
        fireEvent("ready", null);
    }

    public void onNotificationDismiss(String notifId) {
        // The notifId is JSON-encoded so it becomes a quoted, escaped value inside the object
        // text. For example, "a1" gives {"notifId": "a1"}.
        fireEventString("dismiss", String.format("{\"notifId\": %s}", gson.toJson(notifId)));
    }

    public void onGetFullResourcePath(String fullPath, String eventId) {
        // The event name carries the request's id so the page can match the reply. For id 7, the
        // event is "resource.getfullpath_7" with the path as a string payload.
        fireEventString("resource.getfullpath_" + eventId, fullPath);
    }

    public void loadJavaScript(final String script) {
        // Posted because WebView methods must run on the thread that owns the view, and callers
        // may be on other threads.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from API 19 (KITKAT); older versions run the script
                // through a javascript: URL instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, null);
                } else {
                    webView.loadUrl("javascript:" + script);
                }
            }
        });
    }

    public void fireEvent(String event, Map<String, Object> binding) {
        Logger.d(TAG, "fireEvent, event = " + event + ", payload = " + binding);
        // A null binding formats as the bare literal null. For example, onLinkUp produces
        // AndroidNativeInterface.send("linkup", null).
        loadJavaScript(String.format("AndroidNativeInterface.send(%s, %s)", gson.toJson(event),
                binding != null ? gson.toJson(binding) : null
        ));
    }

    public void fireEventString(String event, String binding) {
        Logger.d(TAG, "fireEvent, event = " + event + ", payload = " + binding);
        // The payload reaches the page as a JavaScript string, not an object. A null binding
        // yields the quoted text 'null'.
        loadJavaScript(String.format("AndroidNativeInterface.send(%s, '%s')", gson.toJson(event), escapeForSingleQuotes(binding)));
    }

    // Escapes a value so it stays inside a single-quoted JavaScript string literal.
    private static String escapeForSingleQuotes(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    public void setIsWifiOnly(boolean isWifiOnly) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("isWifiOnly", isWifiOnly);
        fireEvent("setIsWifiOnly", binding);
    }

    public void updateLocalMediaStats(double volume) {
        // The volume is concatenated unquoted, so it arrives as a number. A volume of 0.5 sends
        // {"audio": {"volume": 0.5}} under "localmediastats".
        loadJavaScript(String.format(
                "AndroidNativeInterface.send(\"%s\", %s)",
                "localmediastats",
                "{\"audio\": {\"volume\": " + volume + "}}"
        ));
    }
}
