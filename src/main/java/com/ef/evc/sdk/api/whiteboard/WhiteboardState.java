/*
 * Whiteboard state, the type that IWhiteboardCallback.onConnected receives. It holds pointer, page
 * and step position, privacy and free-browsing flags, the top sequence number, the caller's
 * identity, slide snapshots and the current material.
 */
package com.ef.evc.sdk.api.whiteboard;

import android.support.annotation.Keep;

import com.ef.evc.sdk.classroom.component.WhiteboardComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A model for whiteboard response.
 */
@Keep
public class WhiteboardState {
    @Keep
    public static class SlideContentResponse {
        public String content;
        public int page;
    }

    @Keep
    public static class MaterialPayload {
        public int TopicId;
        public String Title;
        public String HtmlMaterialFilePath;
        /**
         * Starts as an empty list when constructed. Each entry is a string-to-string map.
         */
        public List<HashMap<String, String>> AudioFile = new ArrayList<>();
    }

    @Keep
    public static class MaterialResponse {
        public MaterialPayload materialPayload;
        public MaterialPayload originalMaterialPayload;
    }

    public String pointer;
    public int page;
    public int step;
    public boolean isPrivate;
    public long topSequenceNo;
    /**
     * Reuses WhiteboardComponent.SlideSnapshotData, the same type that onCommandSlideSnapshot
     * receives.
     */
    public WhiteboardComponent.SlideSnapshotData[] slideContents;
    public MaterialResponse material;
    public String attendanceRefCode;
    public String displayName;
    public boolean isFreeBrowsing;
}
