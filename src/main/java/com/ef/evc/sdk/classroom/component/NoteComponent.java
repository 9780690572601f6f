/*
 * Shared notes over the sync channel. The constructor requests state at once, and each channel
 * subscription requests it again. A successful load takes only the first entry of contents, parses
 * that entry's content string into NoteContent ops, and passes the result to onConnected, or null
 * when there are no entries. Incoming messages are dispatched by topic: CONTENT.SET notes are
 * parsed the same way and passed to onReceiveNote, while PRIVILEGE.SET changes reach
 * onChangeVisibility.
 */
package com.ef.evc.sdk.classroom.component;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.ef.evc.sdk.api.NoteApi;
import com.ef.evc.sdk.api.meeting.bootstrap.BootstrapInfo;
import com.ef.evc.sdk.api.note.LoadStateRequest;
import com.ef.evc.sdk.api.note.LoadStateResponse;
import com.ef.evc.sdk.api.retrofit.RetrofitManager;
import com.ef.evc.sdk.classroom.calback.INoteCallback;
import com.ef.evc.sdk.classroom.model.ComponentErrorType;
import com.ef.evc.sdk.classroom.model.OnReceiveData;
import com.ef.evc.sdk.utils.SchedulerProvider;
import com.ef.evc.sdk.utils.Utils;
import com.ef.fmwrapper.logger.EvcLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;

public class NoteComponent extends BaseComponent {
    private Gson gson = new Gson();
    private INoteCallback noteCallback;

    public NoteComponent(String accessKey, BootstrapInfo.ComponentInfo componentInfo, @NonNull INoteCallback componentCallback) {
        super(accessKey, componentInfo, componentCallback);
        noteCallback = componentCallback;
        // Starts the load before any connect, so a request is already in flight when the caller
        // connects. noteCallback is assigned just above because the result consumers read it.
        loadState();
    }

    @Override
    protected void loadState() {
        RetrofitManager.build(Utils.fixBaseUrl(componentInfo.endpoints.webApiUrl)).create(NoteApi.class)
                .loadState(accessKey, new LoadStateRequest(componentInfo.componentToken, componentInfo.attendanceToken))
                .subscribeOn(SchedulerProvider.io()).observeOn(SchedulerProvider.ui())
                .subscribe(new Consumer<LoadStateResponse>() {
                               @Override
                               public void accept(LoadStateResponse response) throws Exception {
                                   EvcLogger.getLogger().d(TAG, "loadState succeed: " + response);
                                   NoteData noteData = null;
                                   // Null or empty contents leave noteData null, so onConnected
                                   // receives null rather than an empty note; any entries after
                                   // the first are ignored.
                                   if (response.contents != null && response.contents.length > 0) {
                                       LoadStateResponse.NoteContentResponse content = response.contents[0];
                                       noteData = new NoteData();
                                       noteData.noteGuid = content.noteGuid;
                                       noteData.isPrivate = content.isPrivate;
                                       // noteContent stays null when the entry has no content
                                       // string; content itself is a JSON string that holds the
                                       // ops.
                                       if (response.contents[0].content != null)
                                           noteData.noteContent = gson.fromJson(response.contents[0].content, NoteContent.class);
                                   }
                                   noteCallback.onConnected(noteData);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable error) throws Exception {
                                EvcLogger.getLogger().e(TAG, "loadState failed", error);
                                noteCallback.onError(ComponentErrorType.LoadStateFailure, error.getMessage());
                            }
                        });
    }

    @Override
    protected void handleOnReceivedData(String jsonMessage) {
        Type dataType = new TypeToken<OnReceiveData<Object>>() {
        }.getType();
        OnReceiveData<Object> receiveData = gson.fromJson(jsonMessage, dataType);
        // Messages without params are ignored, as are topics other than the two below.
        if (receiveData.params != null) {
            switch (receiveData.params.topic) {
                case TOPIC_CONTENT:
                    NoteData noteData = gson.fromJson(gson.toJson(receiveData.data), NoteData.class);
                    // The note arrives with content as a JSON string, so it is parsed a second
                    // time into the ops list.
                    noteData.noteContent = gson.fromJson(noteData.content, NoteContent.class);
                    noteCallback.onReceiveNote(noteData);
                    break;
                case TOPIC_VISIBILITY:
                    NoteVisibility visibility = gson.fromJson(gson.toJson(receiveData.data), NoteVisibility.class);
                    noteCallback.onChangeVisibility(visibility.visible, visibility.noteGuid);
                    break;
            }
        }
    }

    static final String TOPIC_CONTENT = "CONTENT.SET";
    static final String TOPIC_VISIBILITY = "PRIVILEGE.SET";

    @Keep
    public static class NoteData {
        public String noteGuid;
        public String content;
        public boolean isPrivate;
        public NoteContent noteContent;
    }

    @Keep
    public static class NoteVisibility {
        public String noteGuid;
        public boolean visible;
    }

    @Keep
    public static class NoteContent {
        public NoteOp[] ops;
    }

    @Keep
    public static class NoteOp {
        public Attributes attributes;
        public String insert;

        @Keep
        public static class Attributes {
            public boolean bold;
            public boolean italic;
            public String color;
            public String size;
        }
    }
}
