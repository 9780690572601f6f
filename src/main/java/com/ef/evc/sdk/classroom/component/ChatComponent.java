/*
 * Chat over the sync channel. Once the channel is subscribed, loadState fetches the chat history
 * and the caller's own identity from the web API, then reports the messages through onConnected.
 * Incoming channel messages are parsed as ChatMessage envelopes, their text is run through
 * MessageCodec.decode, and they are handed to onReceiveMessage. Outgoing text goes the other way:
 * it is encoded, wrapped with the stored identity and published. loadStateResponse is the state
 * the two directions share.
 */
package com.ef.evc.sdk.classroom.component;

import android.support.annotation.NonNull;

import com.ef.evc.sdk.api.ChatApi;
import com.ef.evc.sdk.api.chat.ChatMessage;
import com.ef.evc.sdk.api.chat.LoadStateRequest;
import com.ef.evc.sdk.api.chat.LoadStateResponse;
import com.ef.evc.sdk.api.meeting.bootstrap.BootstrapInfo;
import com.ef.evc.sdk.api.retrofit.RetrofitManager;
import com.ef.evc.sdk.classroom.calback.IChatCallback;
import com.ef.evc.sdk.classroom.model.ComponentErrorType;
import com.ef.evc.sdk.classroom.model.OnReceiveData;
import com.ef.evc.sdk.utils.SchedulerProvider;
import com.ef.evc.sdk.utils.Utils;
import com.ef.fmwrapper.logger.EvcLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;

public class ChatComponent extends BaseComponent {

    /**
     * Set only by a successful loadState; publishText reads its displayName, roleCode and
     * attendanceRefCode.
     */
    private LoadStateResponse loadStateResponse;
    private Gson gson = new Gson();
    private MessageCodec messageCodec = new MessageCodec();
    private IChatCallback chatCallback;

    public ChatComponent(String accessKey, BootstrapInfo.ComponentInfo componentInfo,
                         @NonNull IChatCallback componentCallback) {
        super(accessKey, componentInfo, componentCallback);
        chatCallback = componentCallback;
    }

    @Override
    protected void loadState() {
        // The request runs on the io scheduler and both consumers run on the ui scheduler, so the
        // chat callbacks arrive on that thread.
        RetrofitManager.build(Utils.fixBaseUrl(componentInfo.endpoints.webApiUrl)).create(ChatApi.class)
                .loadState(accessKey, new LoadStateRequest(componentInfo.componentToken, componentInfo.attendanceToken))
                .subscribeOn(SchedulerProvider.io()).observeOn(SchedulerProvider.ui())
                .subscribe(new Consumer<LoadStateResponse>() {
                    @Override
                    public void accept(LoadStateResponse response) throws Exception {
                        EvcLogger.getLogger().d(TAG, "loadState succeed: " + response);
                        loadStateResponse = response;
                        chatCallback.onConnected(response.messages);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        EvcLogger.getLogger().e(TAG, "loadState failed", error);
                        // A failed load leaves loadStateResponse as it was, so it stays null if no
                        // load has ever succeeded.
                        chatCallback.onError(ComponentErrorType.LoadStateFailure, error.getMessage());
                    }
                });
    }

    @Override
    protected void handleOnReceivedData(String jsonMessage) {
        // The anonymous TypeToken subclass keeps the generic ChatMessage parameter, so Gson builds
        // a typed data field instead of a generic map.
        Type dataType = new TypeToken<OnReceiveData<ChatMessage>>() {}.getType();
        OnReceiveData<ChatMessage> receiveData = new Gson().fromJson(jsonMessage, dataType);
        //fix message code
        receiveData.data.message = messageCodec.decode(receiveData.data.message);

        chatCallback.onReceiveMessage(receiveData.data);
    }

    /**
     * Precondition: loadState must already have succeeded, because the sender's name, role and
     * attendance ref code come from loadStateResponse.
     */
    public void publishText(String message) {
        String newMessage = messageCodec.encode(message);
        OnReceiveData<ChatMessage> textData = ChatComponent.createTextData(loadStateResponse.displayName,
                loadStateResponse.roleCode, loadStateResponse.attendanceRefCode, newMessage);
        publish(gson.toJson(textData));
    }

    /**
     * Builds the same envelope shape that handleOnReceivedData parses: topic MESSAGE.NEW with a
     * ChatMessage stamped with the current epoch milliseconds.
     */
    private static OnReceiveData<ChatMessage> createTextData(String displayName, String roleCode, String attendanceRefCode, String message) {
        OnReceiveData<ChatMessage> data = new OnReceiveData<>();
        OnReceiveData.Params params = new OnReceiveData.Params();
        params.topic = "MESSAGE.NEW";
        data.params = params;
        ChatMessage msg = new ChatMessage();
        msg.message = message;
        msg.displayName = displayName;
        msg.roleCode = roleCode;
        msg.attendanceRefCode = attendanceRefCode;
        msg.messageTime = System.currentTimeMillis();
        data.data = msg;
        return data;
    }
}
