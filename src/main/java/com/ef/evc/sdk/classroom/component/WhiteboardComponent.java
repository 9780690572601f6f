/*
 * Loads the whiteboard's saved state over the component's web API and turns channel messages into
 * typed whiteboard commands for an IWhiteboardCallback. loadState subscribes via
 * SchedulerProvider.io(), observes via SchedulerProvider.ui(), and reports either the state or a
 * LoadStateFailure. handleOnReceivedData reads each JSON message once generically, writes its data
 * back to JSON, and then reads it again as the class that the topic calls for.
 */
package com.ef.evc.sdk.classroom.component;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.ef.evc.sdk.api.WhiteboardApi;
import com.ef.evc.sdk.api.meeting.bootstrap.BootstrapInfo;
import com.ef.evc.sdk.api.retrofit.RetrofitManager;
import com.ef.evc.sdk.api.whiteboard.LoadStateRequest;
import com.ef.evc.sdk.api.whiteboard.WhiteboardState;
import com.ef.evc.sdk.classroom.calback.IWhiteboardCallback;
import com.ef.evc.sdk.classroom.model.ComponentErrorType;
import com.ef.evc.sdk.classroom.model.OnReceiveData;
import com.ef.evc.sdk.utils.SchedulerProvider;
import com.ef.evc.sdk.utils.Utils;
import com.ef.fmwrapper.logger.EvcLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;

public class WhiteboardComponent extends BaseComponent {
    /**
     * These strings are matched exactly, case included, against params.topic in
     * handleOnReceivedData.
     */
    static final String TOPIC_MaterialGoto = "MATERIAL.GOTO";
    static final String TOPIC_PointerSet = "POINTER.SET";
    static final String TOPIC_SlideSnapshot = "SLIDE.SNAPSHOT";
    static final String TOPIC_FreeBrowsing = "FREEBROWSING.SET";
    static final String TOPIC_AudioFilePlay = "AUDIOFILE.PLAY";
    static final String TOPIC_AudioFilePause = "AUDIOFILE.PAUSE";

    /**
     * One Gson instance serves both the generic parse and the per-topic parses.
     */
    private Gson gson = new Gson();
    private IWhiteboardCallback whiteboardCallback;

    public WhiteboardComponent(String accessKey, BootstrapInfo.ComponentInfo componentInfo,
                               @NonNull IWhiteboardCallback componentCallback) {
        super(accessKey, componentInfo, componentCallback);
        // Kept with its whiteboard type so the command methods can be called; the same object also
        // goes to the base constructor.
        whiteboardCallback = componentCallback;
    }

    @Override
    protected void loadState() {
        // A new Retrofit client is built on every call from the webApiUrl passed through
        // Utils.fixBaseUrl.
        RetrofitManager.build(Utils.fixBaseUrl(componentInfo.endpoints.webApiUrl)).create(WhiteboardApi.class)
                .loadState(accessKey, new LoadStateRequest(componentInfo.componentToken, componentInfo.attendanceToken))
                .subscribeOn(SchedulerProvider.io()).observeOn(SchedulerProvider.ui())
                .subscribe(new Consumer<WhiteboardState>() {
                               @Override
                               public void accept(WhiteboardState state) throws Exception {
                                   EvcLogger.getLogger().d(TAG, "loadState succeed");
                                   whiteboardCallback.onConnected(state);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable error) throws Exception {
                                EvcLogger.getLogger().e(TAG, "loadState failed", error);
                                // Throwable.getMessage can be null, so the error text passed on
                                // may be null.
                                whiteboardCallback.onError(ComponentErrorType.LoadStateFailure, error.getMessage());
                            }
                        });
    }

    @Override
    protected void handleOnReceivedData(String jsonMessage) {
        // The TypeToken keeps the generic type, so Gson leaves data as its own maps, lists,
        // strings, numbers or booleans.
        Type dataType = new TypeToken<OnReceiveData<Object>>() {
        }.getType();
        OnReceiveData<Object> receiveData = gson.fromJson(jsonMessage, dataType);
        // A message without params has no topic and is dropped.
        if (receiveData.params == null) return;

        // Writing data back to JSON lets each topic read it as its own class; for example
        // {"page":3,"step":0,"action":"jump"} comes back as a MaterialGotoData with page 3 and
        // isJumpAction true.
        String data = gson.toJson(receiveData.data);
        // A topic that none of the cases name is ignored without a callback.
        switch (receiveData.params.topic) {
            case TOPIC_MaterialGoto:
                whiteboardCallback.onCommandMaterialGoto(gson.fromJson(data, MaterialGotoData.class));
                break;
            case TOPIC_PointerSet:
                // Pointer data is handed over as its JSON text without being parsed here.
                whiteboardCallback.onCommandPointerState(data);
                break;
            case TOPIC_SlideSnapshot:
                whiteboardCallback.onCommandSlideSnapshot(gson.fromJson(data, SlideSnapshotData.class));
                break;
            case TOPIC_FreeBrowsing:
                // Only a JSON true turns free browsing on; false, null, or the string "true" all
                // turn it off.
                whiteboardCallback.onCommandFreeBrowsing(Boolean.TRUE.equals(receiveData.data));
                break;
            case TOPIC_AudioFilePlay:
                whiteboardCallback.onCommandAudioFilePlay(gson.fromJson(data, AudioFile.PlayData.class));
                break;
            case TOPIC_AudioFilePause:
                whiteboardCallback.onCommandAudioFilePause();
                break;
        }
    }

    /**
     * One page's drawing; content is the page's canvas JSON, handed to the page script as is.
     */
    @Keep
    public static class SlideSnapshotData {
        public int page;
        public String content;
    }

    /**
     * Where the teacher moved the material: action is next, prev, jump (to page) or sync (to page
     * and step).
     */
    @Keep
    public static class MaterialGotoData {
        public int page;
        public int step;
        public String action;

        /**
         * The literal goes first in each comparison, so a null action matches none of the four
         * checks.
         */
        public boolean isNextAction() {
            return "next".equals(action);
        }

        public boolean isPrevAction() {
            return "prev".equals(action);
        }

        public boolean isJumpAction() {
            return "jump".equals(action);
        }

        public boolean isSyncAction() {
            return "sync".equals(action);
        }
    }

    @Keep
    public static class AudioFile {
        /**
         * The material audio file to play.
         */
        @Keep
        public static class PlayData {
            public String url;
        }
    }
}
