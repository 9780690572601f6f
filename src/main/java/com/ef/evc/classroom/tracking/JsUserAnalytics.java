/*
 * Turns classroom user-analytics events, given as maps with a "code" and optional "props", into
 * tracked actions and states on AdobeTrackManager. Nothing is sent unless the user bootstrap info
 * has enableOmniture set. Only codes that are keys of actionNames are handled. PANEL_SHOW with
 * props also records the panel's state before sending an action built from the panel ID, and
 * PANEL_HIDE records the classroom state instead of an action.
 */
package com.ef.evc.classroom.tracking;

import com.ef.evc.classroom.ClassroomContext;

import java.util.HashMap;
import java.util.Map;

public class JsUserAnalytics {

    private static JsUserAnalytics instance;

    /**
     * The method is itself synchronized, so only one thread at a time can reach the creation step.
     */
    public static synchronized JsUserAnalytics getInstance() {
        if(instance == null) {
            synchronized (JsUserAnalytics.class) {
                if(instance == null) {
                    instance = new JsUserAnalytics();
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public void onUserAnalyticsEvent(Map<Object, Object> userAnalytics) {
        if(!ClassroomContext.getUserBootstrapInfo().enableOmniture){
            return;
        }

        String code = (String)userAnalytics.get("code");
        Map<String, Object> props = (Map<String, Object>) userAnalytics.get("props");

        // HashMap lookup is case-sensitive and a null code is not a key, so such events produce no
        // tracking at all.
        if(isKnownEvent(code)) {
            // Takes priority over props, so a PANEL_HIDE with props still only tracks
            // "state.classroom".
            if (isPanelHide(code)) {
                trackState("state.classroom");
            } else if (props != null && props.size() > 0) {

                String action = resolveAction(code, props);
                trackActionWithProps(action, props);
            } else {
                // A PANEL_SHOW without props reaches here too and tracks only "action.on", with no
                // panel state.
                trackAction(actionName(code));
            }
        }
    }

    private String actionName(String code) {
        return "action." + actionNames.get(code);
    }

    private String resolveAction(String code, Map<String, Object> props) {
        return isPanelShow(code) ? buildPanelShowAction(code, props) : actionName(code);
    }

    /**
     * Side effect before returning: the panel's state is tracked here, so it is recorded before
     * the action. Example: panelId "roster" tracks "state.attendees", then returns
     * "action.attendeeson".
     */
    private String buildPanelShowAction(String code, Map<String, Object> props) {
        String panelId = (String) props.get("panelId");
        String action = "action." + getPanelKey(panelId) + actionNames.get(code);
        trackState(stateName(panelId));
        return action;
    }

    private String stateName(String panelId) {
        return "state." + getStateKey(panelId);
    }

    private boolean isPanelHide(String code) {
        return "PANEL_HIDE".equalsIgnoreCase(code);
    }

    private boolean isPanelShow(String code) {
        return "PANEL_SHOW".equalsIgnoreCase(code);
    }

    private boolean isKnownEvent(String code) {
        return actionNames.containsKey(code);
    }

    private String getPanelKey(String panelId) {
        return panelIdNames.get(panelId);
    }

    private String getStateKey(String panelId) {
        return stateNames.get(panelId);
    }

    /**
     * Maps event codes to action suffixes. Exit and refresh clicks from the class-info panel and
     * from notifications share the same names, so the two sources cannot be told apart in
     * tracking.
     */
    private static final Map<String, String> actionNames = new HashMap<>();
    static {
        actionNames.put("MIC_MUTE_OWN", "microoff");
        actionNames.put("MIC_UNMUTE_OWN", "microon");

        actionNames.put("CAM_MUTE_OWN", "cameraoff");
        actionNames.put("CAM_UNMUTE_OWN", "cameraon");

        actionNames.put("HAND_RAISE_OWN", "raiseon");
        actionNames.put("HAND_UNRAISE_OWN", "raiseoff");

        actionNames.put("CHAT_MESSAGE_SENT", "chatsent");

        actionNames.put("PANEL_SHOW", "on");
        actionNames.put("PANEL_HIDE", "off");

        actionNames.put("VIDEO_MODE_1", "videosmall;");
        actionNames.put("VIDEO_MODE_2", "videofull");

        actionNames.put("CLASSINFO_EXIT_CLICK", "exitclick");
        actionNames.put("CLASSINFO_REFRESH_CLICK", "reloadclick");

        actionNames.put("NOTIFICATION_EXIT_CLICK", "exitclick");
        actionNames.put("NOTIFICATION_REFRESH_CLICK", "reloadclick");
    }

    /**
     * Used for action names, while stateNames is used for state names. For the same panel ID they
     * differ, for example "classinfo" gives action "classroominfoon" but state "state.classinfo".
     */
    private static final Map<String, String> panelIdNames = new HashMap<>();
    static {
        panelIdNames.put("roster", "attendees");
        panelIdNames.put("chat", "chat");
        panelIdNames.put("classnotes", "classnote");
        panelIdNames.put("classinfo", "classroominfo");
    }

    private static final Map<String, String> stateNames = new HashMap<>();
    static {
        stateNames.put("roster", "attendees");
        stateNames.put("chat", "chat");
        stateNames.put("classnotes", "classnotes");
        stateNames.put("classinfo", "classinfo");
    }

    /**
     * This method and the two below forward directly to the AdobeTrackManager singleton.
     */
    private void trackActionWithProps(String action, Map<String, Object> props) {
        AdobeTrackManager.getInstance().trackAction(action, props);
    }

    private void trackAction(String action) {
        AdobeTrackManager.getInstance().trackAction(action);
    }

    private void trackState(String state) {
        AdobeTrackManager.getInstance().trackState(state);
    }
}
