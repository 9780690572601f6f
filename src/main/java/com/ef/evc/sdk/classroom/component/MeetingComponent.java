/*
 * Meeting presence over the sync channel. After the channel is subscribed, loadState fetches the
 * MeetingState, reports it to both the meeting and connectivity callbacks, and starts a timer that
 * publishes a USER.HEARTBEAT envelope every 30 seconds. Incoming messages are dispatched by topic
 * to attendee join, leave, user-set and byebye events. publishUserSet sends the user's own state
 * changes, using the attendanceRefCode from the stored MeetingState. disconnect stops the
 * heartbeat, so a later successful load starts a fresh one.
 */
package com.ef.evc.sdk.classroom.component;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.ef.evc.sdk.api.MeetingApi;
import com.ef.evc.sdk.api.meeting.bootstrap.BootstrapInfo;
import com.ef.evc.sdk.api.meeting.loadstate.LoadStateRequest;
import com.ef.evc.sdk.api.meeting.loadstate.MeetingState;
import com.ef.evc.sdk.api.retrofit.RetrofitManager;
import com.ef.evc.sdk.classroom.calback.IComponentCallback;
import com.ef.evc.sdk.classroom.calback.IMeetingCallback;
import com.ef.evc.sdk.classroom.model.ComponentErrorType;
import com.ef.evc.sdk.classroom.model.MeetingBitState;
import com.ef.evc.sdk.classroom.model.OnReceiveData;
import com.ef.evc.sdk.utils.SchedulerProvider;
import com.ef.evc.sdk.utils.Utils;
import com.ef.fmwrapper.logger.EvcLogger;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;
import java.util.Timer;
import java.util.TimerTask;

public class MeetingComponent extends BaseComponent {
    /**
     * In milliseconds: 30 * 1000 = 30000, used both as the first delay and as the period, so the
     * first heartbeat goes out 30 s after the first successful load.
     */
    static final int HEARTBEAT_INTERVAL = 30 * 1000;
    static final String TOPIC_UserJoin = "USER.JOIN";
    static final String TOPIC_UserLeave = "USER.LEAVE";
    static final String TOPIC_UserSet = "USER.SET";
    static final String TOPIC_Heartbeat = "USER.HEARTBEAT";
    static final String TOPIC_Byebye = "USER.BYEBYE";

    public static final String UserSet_Type_audio_control = "audio_control";

    public static final String UserSet_Type_video_control = "video_control";

    public static final String UserSet_Type_hand = "hand";

    Gson gson = new Gson();
    Timer heartbeatTimer;

    IMeetingCallback meetingCallback;

    /**
     * Gets the same onConnected and LoadStateFailure notifications as meetingCallback, but no
     * topic events; either callback may be null and is checked before use in this class.
     */
    IComponentCallback<MeetingState> connectivityCallback;

    /**
     * Replaced on each successful loadState. publishUserSet reads attendanceRefCode from it, so it
     * must not be called before the first success.
     */
    private MeetingState meetingState;

    public MeetingComponent(String accessKey, BootstrapInfo.ComponentInfo componentInfo,
                            @Nullable IMeetingCallback meetingCallback,
                            @Nullable IComponentCallback<MeetingState> connectivityCallback) {
        super(accessKey, componentInfo, meetingCallback);
        this.meetingCallback = meetingCallback;
        this.connectivityCallback = connectivityCallback;
    }

    /**
     * Replaces only this class's reference; sync-channel errors raised in BaseComponent still go
     * to the callback passed to the constructor.
     */
    public void setMeetingCallback(IMeetingCallback callback) {
        this.meetingCallback = callback;
    }

    public void setConnectivityCallback(IComponentCallback<MeetingState> connectivityCallback) {
        this.connectivityCallback = connectivityCallback;
    }

    @Override
    protected void loadState() {
        RetrofitManager.build(Utils.fixBaseUrl(componentInfo.endpoints.webApiUrl)).create(MeetingApi.class)
                .loadState(accessKey, new LoadStateRequest(componentInfo.attendanceToken))
                .subscribeOn(SchedulerProvider.io()).observeOn(SchedulerProvider.ui())
                .subscribe(new Consumer<MeetingState>() {
                               @Override
                               public void accept(MeetingState meetingState) throws Exception {
                                   EvcLogger.getLogger().e(TAG, "loadState success");
                                   MeetingComponent.this.meetingState = meetingState;
                                   if (meetingCallback != null) {
                                       meetingCallback.onConnected(meetingState);
                                   }
                                   if (connectivityCallback != null) {
                                       connectivityCallback.onConnected(meetingState);
                                   }
                                   // loadState runs on every SUBSCRIBED transition, and this check
                                   // stops a resubscription from starting a second timer while one
                                   // is already running.
                                   if (heartbeatTimer == null) {
                                       heartbeatTimer = new Timer();
                                       heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
                                           @Override
                                           public void run() {
                                               // Runs on the Timer's own background thread, not on
                                               // the ui scheduler, so publish is called from that
                                               // thread.
                                               sendHeartbeat();
                                           }
                                       }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable error) throws Exception {
                                EvcLogger.getLogger().e(TAG, "loadState failed", error);
                                if (meetingCallback != null) {
                                    meetingCallback.onError(ComponentErrorType.LoadStateFailure, error.getMessage());
                                }
                                if (connectivityCallback != null) {
                                    connectivityCallback.onError(ComponentErrorType.LoadStateFailure, error.getMessage());
                                }
                            }
                        });
    }

    @Override
    protected void handleOnReceivedData(String jsonMessage) {
        // data is first read as a generic Object because its shape depends on the topic.
        Type dataType = new TypeToken<OnReceiveData<Object>>() {
        }.getType();
        OnReceiveData<Object> receiveData = gson.fromJson(jsonMessage, dataType);
        // Messages without params are dropped, and so are all messages while no meeting callback
        // is set.
        if (receiveData.params == null || meetingCallback == null) return;

        // Only these four topics raise events; USER.HEARTBEAT and any other topic are ignored.
        switch (receiveData.params.topic) {
            case TOPIC_UserJoin:
                // Writing data back to JSON and parsing it again converts Gson's generic map into
                // the typed class for this topic.
                meetingCallback.onEventAttendeeJoined(gson.fromJson(gson.toJson(receiveData.data), AttendeeData.class));
                break;
            case TOPIC_UserLeave:
                meetingCallback.onEventAttendeeLeft(gson.fromJson(gson.toJson(receiveData.data), AttendeeData.class));
                break;
            case TOPIC_UserSet:
                meetingCallback.onEventUserSet(gson.fromJson(gson.toJson(receiveData.data), UserSetData.class));
                break;
            case TOPIC_Byebye:
                meetingCallback.onEventUserByebye();
                break;
        }
    }

    /**
     * type is the StateCode's toString value and state is the new flag. The envelope uses topic
     * USER.SET, the same one handleOnReceivedData decodes into UserSetData.
     */
    public void publishUserSet(MeetingBitState.StateCode code, boolean state){
        UserSetData data = new UserSetData();
        data.attendanceRefCode = meetingState.attendanceRefCode;
        data.type = code.toString();
        data.state = state;
        OnReceiveData<UserSetData> receiveData = new OnReceiveData<>();
        receiveData.params = new OnReceiveData.Params();
        receiveData.params.topic = TOPIC_UserSet;
        receiveData.data = data;
        publish(gson.toJson(receiveData));
    }

    //heartbeat impl
    private void sendHeartbeat() {
        publish(gson.toJson(createHeartbeatData()));
    }

    /**
     * Carries only params.topic and no data; Gson omits null fields by default, so no data key is
     * written.
     */
    OnReceiveData<Object> createHeartbeatData() {
        OnReceiveData<Object> data = new OnReceiveData<>();
        OnReceiveData.Params params = new OnReceiveData.Params();
        params.topic = TOPIC_Heartbeat;
        data.params = params;
        return data;
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // A cancelled java.util.Timer cannot schedule again, so cancelling and then nulling it
        // lets the next successful loadState after a reconnect create a new timer.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        heartbeatTimer = null;
    }

    @Keep
    public static class AttendeeData {
        public String attendanceRefCode;
        public String displayName;
        public String roleCode;
    }

    @Keep
    public static class UserSetData {
        public String attendanceRefCode;
        public boolean own;
        public String type;
        public boolean state;
    }

    @Keep
    public static class UiGroupsSetData {
        /**
         * Maps the JSON key main-view, which is not a valid Java identifier.
         */
        @SerializedName("main-view")
        public int mainView;
    }

}
