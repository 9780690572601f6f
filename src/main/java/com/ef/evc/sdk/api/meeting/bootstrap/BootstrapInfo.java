/*
 * Holds the bootstrap response: a WebSocket flag, layout and roles left as untyped Object, and an
 * array of components, each with its type code, tokens and endpoint URLs. The five typed getters
 * call getComponent with one of the code constants and keep a match in the matching public field,
 * so later calls skip the search.
 */
package com.ef.evc.sdk.api.meeting.bootstrap;

import android.support.annotation.Keep;

/**
 * This class present the Bootstrap response data.
 */
@Keep
public class BootstrapInfo {
    /**
     * These codes are compared with ComponentInfo.componentTypeCode using equals, so the match is
     * exact and case-sensitive.
     */
    public static final String COMPONENT_TYPE_CODE_MEETING = "meeting";
    public static final String COMPONENT_TYPE_CODE_MEDIA = "media";
    public static final String COMPONENT_TYPE_CODE_WHITEBOARD = "whiteboard";
    public static final String COMPONENT_TYPE_CODE_CHAT = "chat";
    public static final String COMPONENT_TYPE_CODE_NOTE = "note";

    @Keep
    public static class EndpointResponse {
        public String syncChannelName;
        public String webApiUrl;
        public String syncUrl;
    }

    @Keep
    public static class ComponentInfo {
        public String componentTypeCode;
        public String componentToken;
        public EndpointResponse endpoints;
        public String attendanceToken;
    }

    public boolean useWebSocket;
    public Object layout;
    public Object roles;
    public ComponentInfo[] components;

    /**
     * These are caches for the typed getters. A field that is already non-null is returned as it
     * is, and components is not searched.
     */
    public ComponentInfo meetingComponent;
    public ComponentInfo mediaComponent;
    public ComponentInfo whiteboardComponent;
    public ComponentInfo chatComponent;
    public ComponentInfo noteComponent;

    /**
     * Only a found component is kept. When no entry matches, the field stays null and every later
     * call scans components again.
     */
    public ComponentInfo getMeetingComponent() {
        if (meetingComponent == null) {
            meetingComponent = getComponent(COMPONENT_TYPE_CODE_MEETING);
        }
        return meetingComponent;
    }

    public ComponentInfo getMediaComponent() {
        if (mediaComponent == null) {
            mediaComponent = getComponent(COMPONENT_TYPE_CODE_MEDIA);
        }
        return mediaComponent;
    }

    public ComponentInfo getWhiteboardComponent() {
        if (whiteboardComponent == null) {
            whiteboardComponent = getComponent(COMPONENT_TYPE_CODE_WHITEBOARD);
        }
        return whiteboardComponent;
    }

    public ComponentInfo getChatComponent() {
        if (chatComponent == null) {
            chatComponent = getComponent(COMPONENT_TYPE_CODE_CHAT);
        }
        return chatComponent;
    }

    public ComponentInfo getNoteComponent() {
        if (noteComponent == null) {
            noteComponent = getComponent(COMPONENT_TYPE_CODE_NOTE);
        }
        return noteComponent;
    }

    /**
     * Returns the first entry whose code equals the argument, so with duplicate codes the earlier
     * entry wins, and returns null when none match. For example, components [chat, note] with code
     * "media" gives null. components must be non-null and each scanned entry needs a non-null
     * code, or the loop throws NullPointerException.
     */
    public ComponentInfo getComponent(String componentTypeCode) {
        for (ComponentInfo info : components) {
            if (info.componentTypeCode.equals(componentTypeCode)) {
                return info;
            }
        }
        return null;
    }

}
