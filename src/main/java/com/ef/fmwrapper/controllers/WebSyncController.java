/*
 * Uses a WebSync client for one channel. connect opens the connection if needed and binds the
 * access key, attendance token and a random per-instance id as JSON values, then subscribes.
 * publishJson sends text to the channel, but only once subscribed. State moves from DISCONNECTED
 * to CONNECTED to SUBSCRIBED as client callbacks fire, and each change is reported to the
 * callback. Errors go to onException, tagged by stage.
 */
package com.ef.fmwrapper.controllers;

import android.support.annotation.NonNull;

import com.ef.fmwrapper.logger.EvcLogger;
import com.ef.fmwrapper.websync.WebSyncClientManager;
import com.google.gson.Gson;

import fm.SingleAction;
import fm.websync.BindArgs;
import fm.websync.Client;
import fm.websync.ConnectArgs;
import fm.websync.ConnectFailureArgs;
import fm.websync.ConnectSuccessArgs;
import fm.websync.PublishArgs;
import fm.websync.PublishFailureArgs;
import fm.websync.PublishSuccessArgs;
import fm.websync.StreamFailureArgs;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeFailureArgs;
import fm.websync.SubscribeReceiveArgs;
import fm.websync.SubscribeSuccessArgs;

import java.util.UUID;

public class WebSyncController {

    private static final String TAG = "WebSyncController";

    /**
     * Updated from the client callbacks; publishJson reads it and refuses to send before
     * subscription succeeds.
     */
    private State state;

    private String attendanceToken;
    private String accessKey;
    private String channel;

    private Client client;
    /**
     * A fresh random UUID for each controller, bound along with the credentials when this
     * controller opens the connection.
     */
    private String instanceId;

    private IWebSyncControllerCallback callback;


    public interface IWebSyncControllerCallback {
        void onStateChanged(State state);

        void onException(ExceptionType type, String msg);
        void onJsonReceived(String data);
    }

    public enum State {
        DISCONNECTED,
        CONNECTED,
        SUBSCRIBED
    }

    public enum ExceptionType {
        CONNECT,
        STREAM,
        BIND,
        PUBLISH,
        SUBSCRIBE
    }

    public WebSyncController(String serverUrl,
                             String channel,
                             String attendanceToken,
                             String accessKey,
                             @NonNull IWebSyncControllerCallback callback) {

        this.channel = channel;
        this.attendanceToken = attendanceToken;
        this.accessKey = accessKey;
        this.callback = callback;

        // Obtained from WebSyncClientManager for the server URL, and it may already be connected.
        client = WebSyncClientManager.getInstance().getWebSyncClient(serverUrl);

        this.instanceId = UUID.randomUUID().toString();
        this.state = State.DISCONNECTED;

    }

    /**
     * Connect, bind and subscribe are issued back to back without waiting for callbacks. If the
     * client is already connected, CONNECTED is reported at once and no bind is sent.
     */
    public void connect() {

        try {

            if (!client.getIsConnected()) {

                connectClient();
                authenticate();

            } else {

                state = State.CONNECTED;
                callback.onStateChanged(state);

            }

            subscribe();

        } catch (Exception ex) {
            // Exceptions thrown while issuing connect or subscribe are reported as CONNECT.
            callback.onException(ExceptionType.CONNECT, ex.getMessage());
        }
    }

    /**
     * Delivery failures arrive through the failure action, and exceptions thrown by publish itself
     * through the catch; both are reported as PUBLISH.
     */
    public void publishJson(String jsonStr) {

        if (state != State.SUBSCRIBED) {
            callback.onException(ExceptionType.PUBLISH, "Trying to publish but not subscribed yet!");
            return;
        }

        try {
            PublishArgs args = new PublishArgs(channel, jsonStr);
            args.setOnSuccess(new SingleAction<PublishSuccessArgs>() {
                @Override
                public void invoke(PublishSuccessArgs publishSuccessArgs) {
                    onPublishSuccess(publishSuccessArgs);
                }

                public void onPublishSuccess(PublishSuccessArgs e) {
                    EvcLogger.getLogger().d(TAG, "Sent " + e.getDataJson());
                }
            });

            args.setOnFailure(new SingleAction<PublishFailureArgs>() {
                @Override
                public void invoke(PublishFailureArgs publishFailureArgs) {
                    onPublishFailure(publishFailureArgs);
                }

                public void onPublishFailure(PublishFailureArgs e) {
                    callback.onException(ExceptionType.PUBLISH, e.getException().getMessage());
                }
            });

            client.publish(args);

        } catch (Exception ex) {
            callback.onException(ExceptionType.PUBLISH, ex.getMessage());
        }
    }

    /**
     * Sets DISCONNECTED without notifying the callback; if client.disconnect throws, the state is
     * left unchanged.
     */
    public void disconnect() throws Exception {

        client.disconnect();
        state = State.DISCONNECTED;

    }

    // binds the credentials to the connection
    private void authenticate() {

        // A failing bind skips the remaining binds and is logged and reported as BIND, but connect
        // still goes on to subscribe.
        try {

            // serializes the values to JSON
            Gson gson = new Gson();

            // Sends the access key
            bindArgument("accessKey", gson.toJson(accessKey));

            // Sends the attendance token
            bindArgument("attendanceToken", gson.toJson(attendanceToken));

            // Sends the instance id
            bindArgument("instanceId", gson.toJson(instanceId));

        } catch (Exception e) {
            EvcLogger.getLogger().e(TAG, "Exception on authenticate() bind", e);
            callback.onException(ExceptionType.BIND, e.getMessage());
        }
    }

    /**
     * Success sets CONNECTED and notifies. Connect and stream failures are only reported and leave
     * the state as it was.
     */
    private void connectClient() throws Exception {

        ConnectArgs args = new ConnectArgs();
        args.setOnSuccess(new SingleAction<ConnectSuccessArgs>() {
            @Override
            public void invoke(ConnectSuccessArgs connectSuccessArgs) {
                onConnectSuccess(connectSuccessArgs);
            }

            public void onConnectSuccess(ConnectSuccessArgs e) {
                state = State.CONNECTED;
                callback.onStateChanged(state);
            }
        });
        args.setOnFailure(new SingleAction<ConnectFailureArgs>() {
            @Override
            public void invoke(ConnectFailureArgs connectFailureArgs) {
                onConnectFailure(connectFailureArgs);
            }

            public void onConnectFailure(ConnectFailureArgs e) {
                callback.onException(ExceptionType.CONNECT, e.getException().getMessage());
            }
        });
        args.setOnStreamFailure(new SingleAction<StreamFailureArgs>() {
            @Override
            public void invoke(StreamFailureArgs streamFailureArgs) {
                onStreamFailure(streamFailureArgs);
            }

            public void onStreamFailure(StreamFailureArgs e) {
                callback.onException(ExceptionType.STREAM, e.getException().getMessage());
            }
        });

        client.connect(args);

    }

    /**
     * Every message received on the channel is handed to onJsonReceived as its raw JSON data.
     */
    private void subscribe() throws Exception {

        SubscribeArgs args = new SubscribeArgs(channel);
        args.setOnSuccess(new SingleAction<SubscribeSuccessArgs>() {
            @Override
            public void invoke(SubscribeSuccessArgs subscribeSuccessArgs) {
                onSubscribeSuccess(subscribeSuccessArgs);            }

            public void onSubscribeSuccess(SubscribeSuccessArgs e) {
                // Only this callback sets SUBSCRIBED, which publishJson requires.
                state = State.SUBSCRIBED;
                callback.onStateChanged(state);
            }
        });
        args.setOnFailure(new SingleAction<SubscribeFailureArgs>() {
            @Override
            public void invoke(SubscribeFailureArgs subscribeFailureArgs) {
                onSubscribeFailure(subscribeFailureArgs);

            }

            public void onSubscribeFailure(SubscribeFailureArgs e) {
                callback.onException(ExceptionType.SUBSCRIBE, e.getException().getMessage());
            }
        });
        args.setOnReceive(new SingleAction<SubscribeReceiveArgs>() {
            @Override
            public void invoke(SubscribeReceiveArgs subscribeReceiveArgs) {
                onReceive(subscribeReceiveArgs);            }

            public void onReceive(SubscribeReceiveArgs e) {
                callback.onJsonReceived(e.getDataJson());
            }
        });
        client.subscribe(args);

    }

    /**
     * The value must already be JSON text: authenticate passes each string through Gson, so abc
     * becomes "abc" with quotes, and a null becomes null.
     */
    private void bindArgument(String key, String value) throws Exception {
        BindArgs args = new BindArgs(key, value);
        client.bind(args);
    }
}
