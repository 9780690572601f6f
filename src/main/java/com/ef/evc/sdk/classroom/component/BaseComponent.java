/*
 * Base for classroom components that each own one sync channel. The constructor builds a
 * WebSyncController from the component's endpoints and tokens. connect and disconnect drive the
 * controller, and publish sends JSON on it. The controller reports back through webSyncCallback,
 * which calls the subclass's loadState when the channel reaches SUBSCRIBED, hands every incoming
 * JSON string to handleOnReceivedData, and turns exceptions into ComponentErrorType values on the
 * component callback. A subclass only supplies how state is fetched and how messages are parsed.
 */
package com.ef.evc.sdk.classroom.component;

import android.support.annotation.NonNull;

import com.ef.evc.sdk.api.meeting.bootstrap.BootstrapInfo;
import com.ef.evc.sdk.classroom.calback.IComponentCallback;
import com.ef.evc.sdk.classroom.model.ComponentErrorType;
import com.ef.fmwrapper.controllers.WebSyncController;
import com.ef.fmwrapper.logger.EvcLogger;

public abstract class BaseComponent {
    /**
     * Computed per instance from the runtime class, so a subclass logs under its own simple name,
     * e.g. ChatComponent, unless it declares its own TAG.
     */
    protected String TAG = getClass().getSimpleName();

    // Error Codes Defines
    private final static String ERRCODE_ClassEnd_1 = "801::410";
    private final static String ERRCODE_ClassEnd_2 = "801::403";
    private final static String ERRCODE_KickOff = "801::409";

    private WebSyncController webSyncController;
    private IComponentCallback componentCallback;
    protected BootstrapInfo.ComponentInfo componentInfo;
    protected String accessKey;

    /**
     * Package-private, so only classes in this package can extend it. componentInfo must be
     * non-null with endpoints set, since its sync URL, channel name and attendance token are read
     * here.
     */
    BaseComponent(String accessKey, BootstrapInfo.ComponentInfo componentInfo,
               @NonNull IComponentCallback componentCallback) {
        this.accessKey = accessKey;
        this.componentInfo = componentInfo;
        this.componentCallback = componentCallback;
        // webSyncCallback is a field initializer, and Java runs it before this constructor body,
        // so the controller receives a non-null callback.
        this.webSyncController = new WebSyncController(
                componentInfo.endpoints.syncUrl,
                componentInfo.endpoints.syncChannelName,
                componentInfo.attendanceToken,
                accessKey,
                webSyncCallback);
    }

    public void connect() {
        webSyncController.connect();
    }

    public void disconnect() {
        // Exceptions from the controller are logged and swallowed, so cleanup that a subclass runs
        // after super.disconnect() still runs.
        try {
            webSyncController.disconnect();
        }
        catch (Exception e){
            EvcLogger.getLogger().e(TAG, "Exception on disconnect()", e);
        }

    }

    public void publish(String json) {
        webSyncController.publishJson(json);
    }

    /**
     * Loads the component state; called once the sync channel is subscribed.
     */
    protected abstract void loadState();

    protected abstract void handleOnReceivedData(String jsonMessage);

    private WebSyncController.IWebSyncControllerCallback webSyncCallback = new WebSyncController.IWebSyncControllerCallback() {

        @Override
        public void onStateChanged(WebSyncController.State state) {
            if (state == WebSyncController.State.SUBSCRIBED) {
                loadState();
            }
        }

        @Override
        public void onJsonReceived(String jsonString) {
            handleOnReceivedData(jsonString);

        }

        @Override
        public void onException(WebSyncController.ExceptionType exceptionType, String message) {
            // Null becomes an empty string, so the code comparisons below and the message passed
            // to onError are never null.
            if (message == null)
                message = "";
            // Message codes are checked before exceptionType, so a CONNECT failure whose message
            // is 801::409 is reported as KickOff, not ConnectFailure.
            if (ERRCODE_ClassEnd_1.equals(message) || ERRCODE_ClassEnd_2.equals(message))
                componentCallback.onError(ComponentErrorType.ClassEnd, message);
            else if (ERRCODE_KickOff.equals(message)){
                componentCallback.onError(ComponentErrorType.KickOff, message);
            }
            else
                switch (exceptionType) {
                    case CONNECT:
                        componentCallback.onError(ComponentErrorType.ConnectFailure, message);
                        break;
                    case SUBSCRIBE:
                        componentCallback.onError(ComponentErrorType.SubscribeFailure, message);
                        break;
                    case BIND:
                        componentCallback.onError(ComponentErrorType.BindFailure, message);
                        break;
                    case STREAM:
                        componentCallback.onError(ComponentErrorType.StreamFailure, message);
                        break;
                    case PUBLISH:
                        componentCallback.onError(ComponentErrorType.PublishFailure, message);
                        break;
                }
        }
    };
}
