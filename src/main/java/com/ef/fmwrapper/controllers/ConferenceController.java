/*
 * Runs one media conference session over a WebSync signalling client and IceLink peer connections.
 * start, on the main thread, creates the client and starts local media, then chains connect,
 * subscribe to the sync channel, bind user metadata records and join the conference channel,
 * reporting the outcome to the ConferenceListener. Each remote peer announced during the join gets
 * a Connection. Its state handler uses the shared flags streamFailed, joinInProgress,
 * recreatingState and destroyed to decide whether a dropped link leads to leave-and-rejoin or to a
 * request for new server state. A main-looper timer requests new state if no offer arrives after
 * joining, and destroy leaves, disconnects and drops every reference so start can run again.
 */
package com.ef.fmwrapper.controllers;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.ef.fmwrapper.listeners.ConferenceListener;
import com.ef.fmwrapper.listeners.MediaStatsCallback;
import com.ef.fmwrapper.logger.EvcLogger;
import com.ef.fmwrapper.model.MediaState;
import com.ef.fmwrapper.model.MediaStats;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fm.SingleAction;
import fm.icelink.Candidate;
import fm.icelink.Connection;
import fm.icelink.ConnectionCollection;
import fm.icelink.ConnectionStats;
import fm.icelink.Future;
import fm.icelink.FutureState;
import fm.icelink.IAction1;
import fm.icelink.IAction2;
import fm.icelink.IFunction1;
import fm.icelink.IceConnectionState;
import fm.icelink.IceGatherPolicy;
import fm.icelink.IceGatheringState;
import fm.icelink.MediaReceiverStats;
import fm.icelink.MediaSenderStats;
import fm.icelink.Promise;
import fm.icelink.Serializer;
import fm.icelink.SessionDescription;
import fm.icelink.SessionDescriptionType;
import fm.icelink.TrickleIcePolicy;
import fm.icelink.websync4.ClientExtensions;
import fm.icelink.websync4.JoinConferenceArgs;
import fm.icelink.websync4.JoinConferenceFailureArgs;
import fm.icelink.websync4.JoinConferenceSuccessArgs;
import fm.icelink.websync4.LeaveConferenceArgs;
import fm.icelink.websync4.LeaveConferenceFailureArgs;
import fm.icelink.websync4.LeaveConferenceSuccessArgs;
import fm.icelink.websync4.PeerClient;
import fm.websync.BackoffArgs;
import fm.websync.BindArgs;
import fm.websync.BindFailureArgs;
import fm.websync.BindSuccessArgs;
import fm.websync.Client;
import fm.websync.ConnectArgs;
import fm.websync.ConnectFailureArgs;
import fm.websync.ConnectSuccessArgs;
import fm.websync.DisconnectArgs;
import fm.websync.DisconnectCompleteArgs;
import fm.websync.NotifyReceiveArgs;
import fm.websync.PublishFailureArgs;
import fm.websync.Record;
import fm.websync.RetryBackoffCallback;
import fm.websync.StreamFailureArgs;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeFailureArgs;
import fm.websync.SubscribeReceiveArgs;
import fm.websync.SubscribeSuccessArgs;
import fm.websync.UnbindFailureArgs;
import fm.websync.UnsubscribeFailureArgs;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Handles one session at a time: start refuses to run while webSyncClient is set, and only the
 * completion at the end of destroy clears it again.
 */
public class ConferenceController {
    private static final String TAG = "ConferenceController";
    private EvcLogger.ILogger logger = EvcLogger.getLogger();

    /**
     * Created fresh in createWebSyncClient, filled by onRemoteClient with one Connection per
     * remote peer, and emptied and nulled by destroy.
     */
    private ConnectionCollection connections;
    /**
     * Always the most recently created connection; its state handler nulls it on Failed or Closed,
     * but only if no newer connection has replaced it.
     */
    private Connection connection; //we can have a single connection at a time currently
    /**
     * Set true when a connection reaches Connected and false once a link drop has been handled in
     * the Closing branch.
     */
    private boolean linkUp;
    /**
     * Also makes a failed leave resolve rather than reject, and stops a closing connection from
     * triggering a rejoin or a new-state request.
     */
    private boolean destroyed; //destroyed controller should not call onLinkDown
    /**
     * Set by the client's stream-failure event and cleared on every connect success; when a
     * connection closes while it is set, the handler rejoins instead of requesting new state.
     */
    private boolean streamFailed;
    /**
     * True from start until the join succeeds or fails; while true, Closing events are ignored and
     * rejoinConference returns without joining.
     */
    private boolean joinInProgress;
    /**
     * Set by requestNewState and cleared by the next join result; while set, Closing events skip
     * all link-down handling.
     */
    private boolean recreatingState;

    private Client webSyncClient;

    /**
     * Base step of the linear reconnect backoff in connectWebSync; the delay grows by this much
     * per retry.
     */
    private final int baseDelayMs = 1000;
    /**
     * Upper bound for a single reconnect delay, however many retries have happened.
     */
    private final int maxBackoffMs = 10000;
    // Setup a runnable to trigger new state request if remote SDP offer is not received within given time
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Parses sync-channel messages into maps and renders ICE state enums as JSON for logging.
     */
    private final Gson gson = new Gson();

    private MediaState mediaState;
    private ConferenceListener listener;
    /**
     * External id of the newest connection; Closing events from any other connection are ignored
     * by comparing against it.
     */
    private String connectionExternalId;
    /**
     * Sent as the client-type record in bindUserMetadata, so setClientType only affects binds that
     * happen after it is called.
     */
    private String clientType = "EVC_SDK Android FM3";

    ConferenceController() {
        logger.d(TAG, "Construct conference controller " + System.identityHashCode(this));
    }

    /**
     * Every call ends up on the main thread. The chain runs startLocalMedia, then
     * connectAndSubscribe, then bindAndJoin, and each step starts only after the previous future
     * resolves. A rejection at any step skips the remaining steps and reaches the fail handler,
     * which passes the exception message to onJoinFailure.
     */
    void start(@NonNull final MediaState state, final ConferenceListener conferenceListener) {
        // Called off the main thread, the method re-posts itself to the main looper and returns at
        // once, so the state set below is only ever written from one thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ConferenceController.this.start(state, conferenceListener);
                }
            });
            return;
        }

        logger.i(TAG, "initialize: start conference");

        // A non-null client means a session is still running; destroy must finish its completion
        // before start will accept a new one.
        if (webSyncClient != null) {
            logger.e(TAG, "conference already started, should stop it before calling this method");
            return;
        }

        mediaState = state;
        listener = conferenceListener;

        // Reset state flags
        linkUp = false;
        destroyed = false;
        // Marks the first join as in progress, so connections closing before the join result don't
        // fire link-down handling.
        joinInProgress = true;
        streamFailed = false;
        recreatingState = false;
        connectionExternalId = null;

        // createWebSyncClient reads fields from mediaState, so mediaState has to be assigned above
        // before this call. On failure the listener is told at once and local media is never
        // started.
        try {
            createWebSyncClient();
        } catch (Exception e) {
            logger.e(TAG, "failed to create websync client", e);
            conferenceListener.onJoinFailure("failed to create websync client");
            return;
        }

        MediaController.getInstance().startLocalMedia(state)
                .then(new IFunction1() {

                    public Object invoke(Object result) {
                        return whenStarted(result);
                    }

                    // connect the websync client and subscribe to the sync channel
                    private Future whenStarted(Object result) {
                        return connectAndSubscribe();
                    }
                })
                .then(new IFunction1() {

                    @Override
                    public Future invoke(Object o) {
                        // Binds the metadata records and then joins; the join callbacks, not this
                        // future, tell the listener about success.
                        return ConferenceController.this.bindAndJoin();
                    }
                })
                .fail(new IAction1() {

                    @Override
                    public void invoke(Object o) {
                        // Rejection values in this chain are treated as Exceptions; a value of any
                        // other type would throw a ClassCastException here.
                        onStartFailure((Exception) o);
                    }

                    public void onStartFailure(Exception ex) {
                        conferenceListener.onJoinFailure(ex.getMessage());
                    }
                });
    }

    /**
     * destroyed is set before anything else, so connections closing during teardown neither report
     * link down nor rejoin, and a failed leave resolves instead of rejecting. The success path
     * runs leaveConference, then disconnectWebSync, then the completion. If the leave rejects
     * anyway, its failure handler disconnects and runs the completion itself.
     */
    Future<Object> destroy() {
        logger.i(TAG, "Destroy");
        destroyed = true;
        // Closes every remaining connection and then clears the collection, the current connection
        // and the client; clearing the client is what lets start be called again.
        final Runnable completion = new Runnable() {
            public void run() {
                logger.i(TAG, "destroy completion");
                closeConnections();
                connections = null;
                connection = null;
                webSyncClient = null;
            }
        };
        return leaveConference()
                .then(new IFunction1() {
                    @Override
                    public Object invoke(Object o) {
                        return whenLeft(o);
                    }

                    public Future<Object> whenLeft(Object result) {
                        // The returned future makes the final then wait for the
                        // disconnect-complete callback before running the completion.
                        return disconnectWebSync(); //leaveConference Completed
                    }
                }, new IAction1() {

                    @Override
                    public void invoke(Object o) {
                        onLeaveFailure((Exception) o);
                    }

                    public void onLeaveFailure(Exception ex) {
                        logger.e(TAG, "leaveConference exception: ", ex);
                        disconnectWebSync().then(new IAction1<Object>() {
                            @Override
                            public void invoke(Object o) {
                                completion.run();
                            }
                        });
                    }
                })
                .then(new IAction1<Object>() {
                    @Override
                    public void invoke(Object o) {
                        completion.run();
                    }
                });
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * Binds a single record whose value is serialized as a string. The future resolves on server
     * success and rejects on bind failure or on any exception while sending; a null client, for
     * example, throws a NullPointerException that the catch turns into a rejection.
     */
    private Future<Object> bindRecord(final String key, final String value) {
        final Promise<Object> promise = new Promise<>();
        try {
            BindArgs args = new BindArgs(new Record(key, Serializer.serializeString(value)));
            args.setOnSuccess(new SingleAction() {
                @Override
                public void invoke(Object o) {
                    onBindSuccess((BindSuccessArgs) o);
                }

                public void onBindSuccess(BindSuccessArgs args) {
                    logger.i(TAG, "Bind success: " + key);
                    promise.resolve(null);
                }
            });
            args.setOnFailure(new SingleAction() {
                @Override
                public void invoke(Object o) {
                    onBindFailure((BindFailureArgs) o);
                }

                public void onBindFailure(BindFailureArgs args) {
                    logger.e(TAG, "Bind failure", args.getException());
                    promise.reject(args.getException());
                }
            });
            webSyncClient.bind(args);
        } catch (Exception ex) {
            promise.reject(ex);
        }
        return promise;
    }

    /**
     * Returns true as soon as the bind request is sent; the server's answer is only logged by
     * bindRecord and never reaches the caller. Returns false when no session state is set.
     */
    boolean setEffects(final String effects) {
        final MediaState state = mediaState;
        if (state == null) {
            logger.e(TAG, "cannot setEffects, mediaState is null");
            return false;
        }
        try {
            bindRecord(state.effectsKey, effects);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Calls back with null when there is no current connection. Otherwise it calls back later,
     * from the stats future, with audio and video figures taken from that one connection.
     */
    void getMediaStats(@NonNull final MediaStatsCallback callback) {
        final Connection current = connection;
        if (current == null) {
            callback.invoke(null);
        } else {
            current.getStats().then((ConnectionStats stats) -> reportStats(callback, stats));
        }
    }

    /**
     * Takes the round-trip time and the sent, received and lost packet counts from the sender and
     * receiver sides of the audio and video streams. Values are passed in the constructor's order:
     * all audio figures first, then all video figures.
     */
    private static void reportStats(MediaStatsCallback callback, ConnectionStats stats) {
        final MediaSenderStats audioSender = stats.getAudioStream().getSender();
        final MediaReceiverStats audioReceiver = stats.getAudioStream().getReceiver();
        final int audioRoundTripTime = audioSender.getRoundTripTime();
        final long audioPacketsSent = audioSender.getPacketsSent();
        final long audioPacketsReceived = audioReceiver.getPacketsReceived();
        final long audioPacketsLost = audioReceiver.getPacketsLost();

        final MediaSenderStats videoSender = stats.getVideoStream().getSender();
        final MediaReceiverStats videoReceiver = stats.getVideoStream().getReceiver();
        final int videoRoundTripTime = videoSender.getRoundTripTime();
        final long videoPacketsSent = videoSender.getPacketsSent();
        final long videoPacketsReceived = videoReceiver.getPacketsReceived();
        final long videoPacketsLost = videoReceiver.getPacketsLost();

        final MediaStats mediaStats = new MediaStats(audioRoundTripTime, audioPacketsSent, audioPacketsReceived, audioPacketsLost,
                videoRoundTripTime, videoPacketsSent, videoPacketsReceived, videoPacketsLost);
        callback.invoke(mediaStats);
    }

    /**
     * Subscribing waits for the connect promise, which resolves only on the first successful
     * connect.
     */
    private Future<Object> connectAndSubscribe() {
        return connectWebSync()
                .then(new IFunction1() {

                    public Object invoke(Object result) {
                        return whenConnected(result);
                    }

                    private Future whenConnected(Object result) {
                        return subscribeSyncChannel();
                    }
                });
    }

    /**
     * Also used by rejoinConference. The metadata records are bound before the join request is
     * sent, and a bind failure rejects without attempting the join.
     */
    private Future<Object> bindAndJoin() {
        return bindUserMetadata()
                .then(new IFunction1<Object, Object>() {

                    public Future<Object> invoke(Object result) {
                        return whenBound(result);
                    }

                    private Future<Object> whenBound(Object result) {
                        return joinConference();
                    }
                });
    }

    /**
     * Builds a fresh connection collection and client from mediaState, which must already be set.
     * The handlers below persist for the whole life of this client: streamFailed is set on stream
     * failure and cleared on connect success, and the remaining handlers only log.
     */
    private void createWebSyncClient() throws Exception {
        logger.i(TAG, "createWebSyncClient");
        connections = new ConnectionCollection();
        webSyncClient = new Client(mediaState.webSyncUrl);
        webSyncClient.setRequestTimeout(mediaState.webSyncTimeoutMs);
        webSyncClient.setDisableWebSockets(mediaState.disableWebSockets);
        webSyncClient.addOnStreamFailure(new SingleAction() {
            @Override
            public void invoke(Object o) {
                onStreamFailure((StreamFailureArgs) o);
            }

            public void onStreamFailure(StreamFailureArgs args) {
                logger.w(TAG, "WebSyncClient OnStreamFailure " + args.getException().getMessage());
                streamFailed = true; // a following link down leads to a rejoin
            }
        });
        webSyncClient.addOnConnectSuccess(new SingleAction() {
            @Override
            public void invoke(Object o) {
                onConnectSuccess((ConnectSuccessArgs) o);
            }

            public void onConnectSuccess(ConnectSuccessArgs args) {
                logger.i(TAG, "WebSyncClient OnConnectSuccess. isReconnect = " + args.getIsReconnect());
                streamFailed = false; // reset the flag when websync reconnects
                if (args.getIsReconnect()) {
                    logger.w(TAG, "media websync reconnected");
                }
            }
        });
        webSyncClient.addOnDisconnectComplete(new SingleAction() {
            @Override
            public void invoke(Object o) {
                onDisconnectComplete((DisconnectCompleteArgs) o);
            }

            public void onDisconnectComplete(DisconnectCompleteArgs args) {
                logger.i(TAG, "WebSyncClient OnDisconnectComplete");
            }
        });
        webSyncClient.addOnPublishFailure(new SingleAction() {
            @Override
            public void invoke(Object o) {
                onPublishFailure((PublishFailureArgs) o);
            }

            public void onPublishFailure(PublishFailureArgs args) {
                logger.i(TAG, "WebSyncClient OnPublishFailure " + args.getException().getMessage());
            }
        });
        webSyncClient.addOnUnbindFailure(new SingleAction() {
            @Override
            public void invoke(Object o) {
                onUnbindFailure((UnbindFailureArgs) o);
            }

            public void onUnbindFailure(UnbindFailureArgs args) {
                logger.i(TAG, "WebSyncClient OnUnbindFailure " + args.getException().getMessage());
            }
        });
        webSyncClient.addOnUnsubscribeFailure(new SingleAction() {
            @Override
            public void invoke(Object o) {
                onUnsubscribeFailure((UnsubscribeFailureArgs) o);
            }

            public void onUnsubscribeFailure(UnsubscribeFailureArgs args) {
                logger.i(TAG, "WebSyncClient OnUnsubscribeFailure " + args.getException().getMessage());
            }
        });
        webSyncClient.addOnNotify(new SingleAction() {
            @Override
            public void invoke(Object o) {
                onNotify((NotifyReceiveArgs) o);
            }

            public void onNotify(NotifyReceiveArgs args) {
                logger.i(TAG, "WebSyncClient OnNotify " + args.getDataJson());
            }
        });
    }

    /**
     * Resolves on the first successful connect. Failures set retry so the client keeps trying,
     * with delays from the backoff callback, and each failure is also passed to the listener as a
     * join failure.
     */
    private Future<Object> connectWebSync() {
        final Promise<Object> promise = new Promise<>();
        final ConnectArgs args = new ConnectArgs();
        args.setRetryBackoff(new RetryBackoffCallback() {
            @Override
            public Integer invoke(final BackoffArgs args) {
                logger.i(TAG, "WebSyncClient retryBackoff, numberOfTimesCalled=" + args.getIndex());
                // The delay is linear in the retry index and then capped: index 3 gives 3000 ms,
                // and index 15 gives 15000, which is cut to 10000.
                int retryDelayMs = baseDelayMs * args.getIndex();
                logger.i(TAG, "backoff: " + Math.min(retryDelayMs, maxBackoffMs));
                return Math.min(retryDelayMs, maxBackoffMs);
            }
        });
        args.setOnSuccess(new SingleAction() {
            @Override
            public void invoke(Object o) {
                onConnected((ConnectSuccessArgs) o);
            }

            public void onConnected(ConnectSuccessArgs args) {
                logger.i(TAG, "WebSyncClient Connect OnSuccess, isReconnect: " + args.getIsReconnect());
                logger.i(TAG, String.format("clientId = %s, sessionId = %s",
                        webSyncClient.getClientId(),
                        webSyncClient.getSessionId()));
                promise.resolve(null);
            }
        });
        args.setOnFailure(new SingleAction() {
            @Override
            public void invoke(Object o) {
                onConnectFailed((ConnectFailureArgs) o);
            }

            public void onConnectFailed(ConnectFailureArgs args) {
                logger.e(TAG, "WebSyncClient Connect OnFailure ", args.getException());
                // The failure callback can fire again on later retries after the promise has
                // settled, so only the first failure rejects it.
                if (promise.getState() == FutureState.Pending) {
                    promise.reject(args.getException());
                }
                args.setRetry(true);
                listener.onJoinFailure(args.getException().getMessage());
            }
        });
        try {
            webSyncClient.connect(args);
        } catch (Exception ex) {
            promise.reject(ex);
        }
        return promise;
    }

    /**
     * Resolves when the subscription succeeds. Each message received on the channel is parsed as a
     * JSON object. messageCode 0 means the server state must be recreated: new state is requested
     * and the current connection is closed. Any other code is only logged.
     */
    private Future<Object> subscribeSyncChannel() {
        final Promise<Object> promise = new Promise<>();
        try {
            SubscribeArgs args = new SubscribeArgs(mediaState.syncChannel);
            args.setOnSuccess(new SingleAction() {
                @Override
                public void invoke(Object o) {
                    onSubscribeSuccess((SubscribeSuccessArgs) o);
                }

                public void onSubscribeSuccess(SubscribeSuccessArgs args) {
                    logger.d(TAG, "WebSyncClient Subscribe Success");
                    promise.resolve(null);
                }
            });
            args.setOnFailure(new SingleAction() {
                @Override
                public void invoke(Object o) {
                    onSubscribeFailure((SubscribeFailureArgs) o);
                }

                public void onSubscribeFailure(SubscribeFailureArgs args) {
                    logger.d(TAG, "WebSyncClient Subscribe Failure " + args.getException().getMessage());
                    if (promise.getState() == FutureState.Pending) {
                        promise.reject(args.getException());
                    }
                }
            });
            args.setOnReceive(new SingleAction() {
                @Override
                public void invoke(Object o) {
                    onSubscribeReceive((SubscribeReceiveArgs) o);
                }

                public void onSubscribeReceive(SubscribeReceiveArgs args) {
                    logger.i(TAG, "WebSyncClient Subscribe OnReceive " + args.getDataJson());
                    Map<String, Object> dataMap = gson.fromJson(
                            args.getDataJson(),
                            new TypeToken<HashMap<String, Object>>() {}.getType()
                    );
                    try {
                        // Gson turns JSON numbers in an Object map into Double, so a code of 0
                        // arrives as "0.0", and parsing it as a float handles both forms. A
                        // missing messageCode makes toString throw a NullPointerException, which
                        // the generic catch logs.
                        float messageCode = Float.valueOf(dataMap.get("messageCode").toString());
                        if (messageCode == 0) {
                            logger.w(TAG, "Received recreate server state instruction. Requesting new state...");
                            requestNewState(null);
                            logger.w(TAG, "Close connection due to recreate state");
                            // requestNewState has already set recreatingState, so the Closing
                            // event this causes returns early instead of rejoining. With no
                            // current connection this throws, and the generic catch logs it.
                            connection.close();

                        } else {
                            logger.w(TAG, "Received unknown message code " + dataMap.get("messageCode"));
                        }
                    } catch (NumberFormatException e) {
                        logger.e(TAG, "Received unknown message code " + dataMap.get("messageCode"), e);
                    } catch (Exception e) {
                        logger.e(TAG, "OnReceive callback got another exception", e);
                    }
                }
            });
            webSyncClient.subscribe(args);
        } catch (Exception ex) {
            promise.reject(ex);
        }
        return promise;
    }

    /**
     * recreatingState is set before the listener is notified, so any Closing event until the next
     * join result is ignored. The listener gets onLinkDown with true and the given reason, or a
     * default text when the reason is null.
     */
    private void requestNewState(String reason) {
        recreatingState = true;
        listener.onLinkDown(true, reason != null ? reason : "Request for a new state");
    }

    /**
     * A configured remote-offer timeout is used only if it is above 2000 ms; otherwise the delay
     * is 10000 ms. For example, 1500 becomes 10000 and 5000 stays 5000. If it fires, new state is
     * requested.
     */
    private void scheduleRemoteOfferTimer() {
        logger.i(TAG, "scheduleRemoteOfferTimer on " + Thread.currentThread());
        long triggerTime = mediaState.remoteOfferTimeoutMs > 2000 ? mediaState.remoteOfferTimeoutMs : 10000L;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestNewState("Waiting for remote offer timeout, request for a new state");
            }
        }, triggerTime);
    }

    /**
     * Passing null removes every pending callback on mainHandler, which here means any scheduled
     * remote-offer timer.
     */
    private void cancelRemoteOfferTimer() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The join id only ties this attempt's log lines together. Success and failure both clear the
     * join flags and notify the listener before settling the promise. Each remote peer announced
     * by the library gets a new Connection, which is added to the collection and returned for the
     * library to negotiate.
     */
    private Future<Object> joinConference() {
        final Promise<Object> promise = new Promise<>();
        final String joinId = UUID.randomUUID().toString();

        logger.i(TAG, "joinConference " + joinId);
        final JoinConferenceArgs jcArgs = new JoinConferenceArgs(mediaState.conferenceChannel);
        jcArgs.setOnSuccess(new IAction1() {
            @Override
            public void invoke(Object o) {
                onJoinSuccess((JoinConferenceSuccessArgs) o);
            }

            public void onJoinSuccess(JoinConferenceSuccessArgs args) {
                logger.i(TAG, "JoinConference Success " + joinId);
                // Clearing the flags re-enables link-down handling for the connections created
                // during this join.
                joinInProgress = false;
                recreatingState = false;
                listener.onJoinSuccess();
                promise.resolve(null);
                // The offer timer starts only after a successful join, and an offer in either
                // direction cancels it.
                scheduleRemoteOfferTimer();
            }
        });
        jcArgs.setOnFailure(new IAction1() {
            @Override
            public void invoke(Object o) {
                onJoinFailure((JoinConferenceFailureArgs) o);
            }

            public void onJoinFailure(JoinConferenceFailureArgs args) {
                logger.e(TAG, "JoinConference Failure " + joinId, args.getException());
                joinInProgress = false;
                recreatingState = false;
                listener.onJoinFailure(args.getException().getMessage());
                // Rejects only once, even if the failure callback fires after the promise has
                // already settled.
                if (promise.getState() == FutureState.Pending) {
                    promise.reject(args.getException());
                }
            }
        });
        jcArgs.setOnRemoteClient(new IFunction1() {
            @Override
            public Object invoke(Object o) {
                return onRemoteClient((PeerClient) o);
            }

            public Connection onRemoteClient(PeerClient remoteClient) {
                logger.i(TAG, "JoinConference OnRemoteClient " + joinId);
                logger.i(TAG, String.format("setStateInProgress = %b, recreatingState = %b, remoteClient.instanceId = %s",
                        joinInProgress, recreatingState, remoteClient.getInstanceId()));
                Connection peerConnection = createConnection(remoteClient);
                connections.add(peerConnection);
                return peerConnection;
            }
        });
        ClientExtensions.joinConference(webSyncClient, jcArgs);
        return promise;
    }

    /**
     * Binds six records in one request, each value serialized as a string: client type, user name,
     * group name, token, effects and roles. The keys come from mediaState. Any exception while
     * building or sending the request rejects the promise.
     */
    private Future<Object> bindUserMetadata() {
        final Promise<Object> promise = new Promise<>();
        try {
            Record[] records = new Record[6];
            records[0] = new Record(mediaState.clientTypeKey, Serializer.serializeString(clientType));
            records[1] = new Record(mediaState.userNameKey, Serializer.serializeString(mediaState.userName));
            records[2] = new Record(mediaState.userGroupNameKey, Serializer.serializeString(mediaState.groupName));
            records[3] = new Record(mediaState.tokenKey, Serializer.serializeString(mediaState.tokenValue));
            records[4] = new Record(mediaState.effectsKey, Serializer.serializeString(mediaState.effectsValue));
            records[5] = new Record(mediaState.rolesKey, Serializer.serializeString(mediaState.rolesValue));

            BindArgs args = new BindArgs(records);
            args.setOnSuccess(new SingleAction() {
                @Override
                public void invoke(Object o) {
                    onBindSuccess((BindSuccessArgs) o);
                }

                public void onBindSuccess(BindSuccessArgs args) {
                    promise.resolve(null);
                }
            });
            args.setOnFailure(new SingleAction() {
                @Override
                public void invoke(Object o) {
                    onBindFailure((BindFailureArgs) o);
                }

                public void onBindFailure(BindFailureArgs args) {
                    logger.e(TAG, "bindUserMetadata failure: ", args.getException());
                    promise.reject(args.getException());
                }
            });
            webSyncClient.bind(args);
        } catch (Exception e) {
            logger.e(TAG, e.getMessage(), e);
            promise.reject(e);
        }
        return promise;
    }

    // [[ Disconnection ]]

    private Future<Object> disconnectWebSync() {
        logger.i(TAG, "Disconnect websync client");
        if (webSyncClient == null) {
            return Promise.resolveNow();
        }
        final Promise<Object> promise = new Promise<>();
        final DisconnectArgs args = new DisconnectArgs();
        args.setOnComplete(new SingleAction() {
            @Override
            public void invoke(Object o) {
                onDisconnectComplete((DisconnectCompleteArgs) o);
            }

            public void onDisconnectComplete(DisconnectCompleteArgs args) {
                promise.resolve(null);
            }
        });
        try {
            webSyncClient.disconnect(args);
        } catch (Exception ex) {
            promise.reject(ex);
        }
        return promise;
    }

    /**
     * Resolves at once when the client is missing or not connected, so destroy and rejoin can go
     * on without a live session. A successful leave also cancels the remote-offer timer.
     */
    private Future<Object> leaveConference() {
        logger.i(TAG, "leaveConference");
        final Promise<Object> promise = new Promise<>();
        final Client wsClient = webSyncClient;
        if (wsClient == null || !wsClient.getIsConnected()) {
            logger.i(TAG, "Web sync client is not connected.");
            promise.resolve(null);
            return promise;
        }

        LeaveConferenceArgs args = new LeaveConferenceArgs(mediaState.conferenceChannel);
        args.setOnFailure(new IAction1() {
            @Override
            public void invoke(Object o) {
                onLeaveFailure((LeaveConferenceFailureArgs) o);
            }

            public void onLeaveFailure(LeaveConferenceFailureArgs args) {
                logger.e(TAG, "LeaveConference failure ", args.getException());

                // During destroy, a failed leave still resolves so that teardown continues to the
                // disconnect; otherwise the caller receives the exception.
                if (destroyed) {
                    promise.resolve(null);
                } else  {
                    promise.reject(args.getException());
                }
            }
        });
        args.setOnSuccess(new IAction1() {
            @Override
            public void invoke(Object o) {
                onLeaveSuccess((LeaveConferenceSuccessArgs) o);
            }

            public void onLeaveSuccess(LeaveConferenceSuccessArgs args) {
                logger.d(TAG, "LeaveConference Successful");
                cancelRemoteOfferTimer();
                promise.resolve(null);
            }
        });
        logger.d(TAG, "Start leaving conference.");
        ClientExtensions.leaveConference(webSyncClient, args);
        return promise;
    }

    /**
     * Works on a local reference so that a null collection is a no-op. Each connection is removed
     * from the collection before it is closed.
     */
    private void closeConnections() {
        final ConnectionCollection current = connections;
        if (current == null) {
            return;
        }
        for (Connection connection : current.getValues()) {
            logger.w(TAG, "Close connection id=" + connection.getId() + ", externalId=" + connection.getExternalId());
            connections.remove(connection);
            connection.close();
        }
    }

    /**
     * Replaces the current connection and gives it a new random external id, so Closing events
     * from older connections are ignored. forceTurn restricts gathering to relay candidates. A
     * positive early-candidates timeout turns trickle ICE off, and otherwise full trickle is used.
     * The SDP fixer built from mediaState is applied to both local and remote descriptions.
     */
    private Connection createConnection(PeerClient remoteClient) {
        logger.i(TAG, "createConnection, remoteClient.instanceId = " + remoteClient.getInstanceId());
        connection = new Connection(MediaController.getInstance().createMediaStream());
        connection.setIceServers(mediaState.getIceServerInfo());
        connection.setTimeout(mediaState.conferenceTimeoutMs);
        connection.setExternalId(UUID.randomUUID().toString());
        connectionExternalId = connection.getExternalId();
        connection.setIceGatherPolicy(mediaState.forceTurn ? IceGatherPolicy.Relay : IceGatherPolicy.All);
        if (mediaState.conferenceEarlyCandidatesTimeoutMs > 0) {
            connection.setTrickleIcePolicy(TrickleIcePolicy.NotSupported);
        } else {
            connection.setTrickleIcePolicy(TrickleIcePolicy.FullTrickle);
        }
        final SdpFixer fixer = new SdpFixer(mediaState);
        // One-element arrays let the anonymous handler change these flags. They belong to this
        // connection and last across its events, so a true set on Failing is still true when
        // Closing runs.
        final boolean[] shouldRejoin = {false};
        final boolean[] shouldRequestNewState = {false};

        connection.addOnStateChange(new IAction1<Connection>() {
            @Override
            public void invoke(Connection changed) {
                onStateChange(changed);
            }

            public void onStateChange(Connection changed) {
                switch (changed.getState()) {
                    case Initializing:
                        logger.i(TAG, String.format("Connection %s LinkInit", changed.getId()));
                        changed.setDynamicValue("linkInitTime", new Date());
                        listener.onLinkInit();
                        break;
                    case Connected:
                        logger.i(TAG, String.format("Connection %s LinkUp", changed.getId()));
                        listener.onLinkUp();
                        linkUp = true;

                        MediaController.getInstance().addRemoteView();
                        break;
                    case Failing:
                        logger.e(TAG, String.format("Connection %s Failing, errorCode=%s",
                                changed.getId(),
                                changed.getError().getErrorCode()));
                        // Failing always leads to a rejoin attempt, unless the controller is
                        // destroyed or the checks below return early.
                        shouldRejoin[0] = true;
                        // do not break here, shared code to cleanup the resources
                    case Closing:
                        logger.e(TAG, String.format("Connection %s Closing", changed.getId()));
                        // During a join or a state recreation, closings are expected and are left
                        // to that flow to resolve.
                        if (recreatingState || joinInProgress) {
                            return;
                        }
                        // Only the newest connection may report link down or start recovery.
                        if (!changed.getExternalId().contentEquals(connectionExternalId) ) {
                            return;
                        }
                        if (!destroyed) {
                            listener.onLinkDown(false, null);
                        }

                        MediaController.getInstance().removeRemoteView();

                        linkUp = false;
                        // If there is a stream failure of websync, link down should lead to re-join; otherwise request for a new state.
                        shouldRejoin[0] = streamFailed || shouldRejoin[0];
                        // Exactly one recovery path is chosen. With streamFailed false and no
                        // earlier Failing, rejoin is false and new state is true. After a stream
                        // failure or a Failing event, rejoin is true and new state is false.
                        shouldRequestNewState[0] = !shouldRejoin[0];

                        // destroyed controller should not join or ask for a new state
                        if (destroyed) {
                            shouldRejoin[0] = false;
                            shouldRequestNewState[0] = false;
                        }

                        logger.d(TAG, "shouldRejoin=" + shouldRejoin[0] + ", shouldRequestNewState=" + shouldRequestNewState[0] + ", isDestroyed=" + destroyed);
                        logger.i(TAG, "Attempt rejoining the conference? shouldRejoin = " + shouldRejoin[0]);
                        if (shouldRejoin[0]) {
                            logger.d(TAG, "Leave conference due to link down");
                            // The rejoin runs after the leave whether it succeeds or fails, so a
                            // failed leave never blocks recovery.
                            final Runnable runnable = () -> rejoinConference();
                            leaveConference()
                                    .then(new IAction1<Object>() {
                                        @Override
                                        public void invoke(Object o) {
                                            runnable.run();
                                        }
                                    }, new IAction1() {
                                        @Override
                                        public void invoke(Object o) {
                                            onLeaveFailure((Exception) o);
                                        }

                                        public void onLeaveFailure(Exception ex) {
                                            // still attempt to rejoin the conference
                                            logger.e(TAG, "leave conference failure, but still do joinConference", ex);
                                            runnable.run();
                                        }
                                    });
                        }
                        if (shouldRequestNewState[0]) {
                            logger.i(TAG, "Going to request a new state, because other side does not seem to be coming back...");
                            requestNewState(null);
                        } else {
                            logger.i(TAG, "Not going to request a new state");
                        }
                        break;
                    case Failed:
                    case Closed:
                        // Clears the field only if this is still the current connection, so an old
                        // connection closing late does not drop a newer one.
                        if (changed == connection) {
                            logger.i(TAG, "Remove connection");
                            connection = null;
                        }
                        break;
                    default:
                        break;
                }
            }

            // Skipped while a join is already running. The result of bindAndJoin is not awaited
            // here; its outcome reaches the listener through the join callbacks.
            private void rejoinConference() {
                if (joinInProgress) {
                    logger.d(TAG, "Set state is already in progress. Waiting for conference rejoin.");
                    return;
                }
                logger.d(TAG, "Rejoin conference due to link down");
                bindAndJoin();
            }
        });

        connection.addOnLocalCandidate(new IAction2<Connection, Candidate>() {

            @Override
            public void invoke(Connection connection, Candidate candidate) {
                onLocalCandidate(connection, candidate);
            }

            public void onLocalCandidate(Connection connection, Candidate candidate) {
                logger.i(TAG, String.format("Connection %s OnLocalCandidate %s",
                        connection.getId(),
                        candidate.toJson()));
            }
        });

        connection.addOnRemoteCandidate(new IAction2<Connection, Candidate>() {

            @Override
            public void invoke(Connection connection, Candidate candidate) {
                onRemoteCandidate(connection, candidate);
            }

            public void onRemoteCandidate(Connection connection, Candidate candidate) {
                logger.i(TAG, String.format("Connection %s OnRemoteCandidate %s",
                        connection.getId(),
                        candidate.toJson()));
            }
        });

        connection.addOnLocalDescription(new IAction2<Connection, SessionDescription>() {

            @Override
            public void invoke(Connection connection, SessionDescription sessionDescription) {
                onLocalDescription(connection, sessionDescription);
            }

            public void onLocalDescription(Connection connection, SessionDescription description) {
                logger.i(TAG, String.format("Connection %s OnLocalDescription %s",
                        connection.getId(),
                        description.toJson()));
                // An offer means negotiation has started, so the timer that would request new
                // state is no longer needed.
                if (description.getType() == SessionDescriptionType.Offer) {
                    cancelRemoteOfferTimer();
                }
                // The description is passed to the fixer inside the same callback, before the
                // handler returns.
                fixer.fixupSdp(description);
            }
        });

        connection.addOnRemoteDescription(new IAction2<Connection, SessionDescription>() {
            @Override
            public void invoke(Connection connection, SessionDescription sessionDescription) {
                onRemoteDescription(connection, sessionDescription);
            }

            public void onRemoteDescription(Connection connection, SessionDescription description) {
                logger.i(TAG, String.format("Connection %s OnRemoteDescription %s",
                        connection.getId(),
                        description.toJson()));
                if (description.getType() == SessionDescriptionType.Offer) {
                    // A remote offer also counts as the awaited offer and stops the timeout.
                    cancelRemoteOfferTimer();
                }
                fixer.fixupSdp(description);
            }
        });

        connection.addOnGatheringStateChange(new IAction1() {
            @Override
            public void invoke(Object o) {
                onGatheringStateChange((Connection) o);
            }

            public void onGatheringStateChange(Connection changed) {
                logger.i(TAG, String.format("Connection %s OnGatheringStateChange %s",
                        changed.getId(),
                        gson.toJson(changed.getGatheringState())));
                // A failed gathering is only logged here; recovery comes through the connection's
                // own state changes.
                if (changed.getGatheringState() == IceGatheringState.Failed) {
                    fm.icelink.Error error = changed.getError();
                    logger.e(TAG, "Fail in gathering. errorCode=" + error.getErrorCode(), error.getException());
                }
            }
        });

        connection.addOnIceConnectionStateChange(new IAction1() {

            @Override
            public void invoke(Object o) {
                onIceConnectionStateChange((Connection) o);
            }

            public void onIceConnectionStateChange(Connection changed) {
                logger.i(TAG, String.format("Connection %s OnIceConnectionStateChange %s",
                        changed.getId(),
                        gson.toJson(changed.getIceConnectionState())));
                // A failed ICE connection is only logged here; the Failing and Closing states
                // drive any rejoin or new-state request.
                if (changed.getIceConnectionState() == IceConnectionState.Failed) {
                    fm.icelink.Error error = changed.getError();
                    logger.e(TAG, "Fail in ICE connection. errorCode=" + error.getErrorCode(), error.getException());
                }
            }
        });

        return connection;
    }
}
