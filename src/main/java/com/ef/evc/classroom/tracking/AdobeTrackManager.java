/*
 * Holds the action, state and property names used for analytics across the classroom app, plus a
 * lazily created shared tracker that accepts them. Every tracking method here has an empty body,
 * so calls with these names do nothing and return at once. Callers may invoke any of them in any
 * order, with any arguments, without effect.
 */
package com.ef.evc.classroom.tracking;

import android.content.Context;

import java.util.Map;

public class AdobeTrackManager {

    /**
     * Action names carry the "action." prefix.
     */
    public static final String USER_CLASS_JOIN = "action.classjoin";

    public static final String USER_CLASS_EXIT = "action.exitclick";
    public static final String USER_AUDIO_GRANT = "action.audiogrant";
    public static final String USER_VIDEO_GRANT = "action.videogrant";
    public static final String USER_AUDIO_UNGRANT = "action.audioungrant";
    public static final String USER_VIDEO_UNGRANT = "action.videoungrant";
    public static final String USER_CLASS_RELOAD = "action.reloadclick";
    public static final String USER_ACTION_NOTIFICATION_SETTINGS = "action.settingsclick";
    public static final String USER_LOAD_WHITEBOARD_RESOURCE = "action.whiteboardresource";

    /**
     * Property keys, each followed by its fixed value: PROP_USER_USERTYPE pairs with "student",
     * and PROP_USER_PLATFORMTYPE pairs with "mobile".
     */
    public static final String PROP_CLASS_TOKEN = "class.token";
    public static final String PROP_USER_MEMBERID = "user.memberid";
    public static final String PROP_USER_USERTYPE = "user.usertype";
    public static final String PROP_USER_USERTYPE_STUDENT = "student";
    public static final String PROP_USER_PLATFORMTYPE = "user.platformtype";
    public static final String PROP_USER_PLATFORMTYPE_MOBILE = "mobile";

    /**
     * Screen state names carry the "state." prefix, unlike the action constants above.
     */
    public static final String STATE_CLASS = "state.classroom";
    public static final String STATE_CLASS_ENDED = "state.classended";
    public static final String STATE_EXIT_NOTIFICATION = "state.exitnotification";
    public static final String STATE_TECHCHECK = "state.techcheck";
    public static final String STATE_NOTIFICATION = "state.notification";
    public static final String STATE_AFTERLOGIN = "state.afterlogin";
    public static final String STATE_CLASSINFO = "state.classinfo";
    public static final String STATE_CHAT = "state.chat";
    public static final String STATE_ATTENDEES = "state.attendees";
    public static final String STATE_NOTES = "state.classnotes";
    public static final String STATE_LOGIN = "state.login";

    public static final String STATE_PROP_NAME = "classroom.state";

    public static final String kMetricDefaultValue = "1";

    /**
     * Tech-check actions, each with a matching status key: done with donestatus, recheck with
     * recheckstatus, and close with closestatus.
     */
    public static final String RTCCHECK_ACTION_DONE = "action.done";
    public static final String RTCCHECK_ACTION_RECHECK = "action.recheck";
    public static final String RTCCHECK_ACTION_CLOSE = "action.close";
    public static final String RTCCHECK_ACTION_DONE_STATUS_KEY = "action.donestatus";
    public static final String RTCCHECK_ACTION_RECHECK_STATUS_KEY = "action.recheckstatus";
    public static final String RTCCHECK_ACTION_CLOSE_STATUS_KEY = "action.closestatus";


    /**
     * GL action names. The short values below are their option values, for example GLSurvey with
     * Take or Skip, GLError with Retry or Cancel, and ClassTypeSwitch with GL or PL.
     */
    public static final String GL_ACTION_EnterGL = "action.EnterGL";
    public static final String GL_ACTION_GLSurvey = "action.GLSurvey";
    public static final String GL_ACTION_GLNoSeat = "action.GLNoSeat";
    public static final String GL_ACTION_GLCancelEnterClass = "action.GLCancelEnterClass";
    public static final String GL_ACTION_GLError = "action.GLError";
    public static final String GL_ACTION_GLBilingualClass = "action.GLBilingualClass";
    public static final String GL_ACTION_ClassTypeSwitch = "action.ClassTypeSwitch";

    public static final String GL_ACTION_GLSurvey_Take = "Take";
    public static final String GL_ACTION_GLSurvey_Skip = "Skip";
    public static final String GL_ACTION_GLError_Retry = "Retry";
    public static final String GL_ACTION_GLError_Cancel = "Cancel";
    public static final String GL_ACTION_GLBilingualClass_ON = "On";
    public static final String GL_ACTION_GLBilingualClass_OFF = "Off";
    public static final String GL_ACTION_ClassTypeSwitch_GL = "GL";
    public static final String GL_ACTION_ClassTypeSwitch_PL = "PL";

    private static final String TAG = "AdobeTrackManager";

    /**
     * Stays null until the first getInstance call.
     */
    private static AdobeTrackManager instance = null;

    /**
     * Builds the single instance on first use. Because the method itself is synchronized on the
     * class, two threads calling it at the same time still get one shared object.
     */
    public static synchronized AdobeTrackManager getInstance() {

        if (instance == null) {
            synchronized (AdobeTrackManager.class) {
                if (instance == null) {
                    instance = new AdobeTrackManager();
                }
            }
        }

        return instance;
    }

    private AdobeTrackManager() {
        // prevent instantiation
    }

    /**
     * Empty body: the context and mock flag are neither read nor stored.
     */
    public void setup(Context ctx, boolean mockMode) {
    }

    public void trackState(String stateName) {
    }

    /**
     * Does nothing. The data map is neither read nor kept, so the caller keeps sole use of it.
     */
    public void trackAction(String actionName, Map<String, Object> data) {
    }

    public void trackMetricAction(String actionName, Object data) {
    }

    // a helper version
    public void trackAction(String actionName, String propName, String propValue) {
    }

    // a helper version
    public void trackAction(String actionName, String prop1Name, String prop1Value, String prop2Name, String prop2value){
    }

    /**
     * Three-property variant. Like the one- and two-property helpers above, its body is empty.
     */
    public void trackAction(String actionName, String prop1Name, String prop1Value, String prop2Name, String prop2value, String prop3Name, String prop3value) {
    }

    public void trackAction(String actionName) {
    }

    //Call these two funcitons in pair to track actions with certain timing conditions
    public void trackTimedActionStart(String actionName) {
    }

    /**
     * Meant to be paired by action name with trackTimedActionStart. Both bodies are empty, so no
     * timing is measured and an unmatched call is harmless.
     */
    public void trackTimedActionEnd(String actionName) {
    }

    /**
     * Nothing is queued, so flushQueuedAction has nothing to send.
     */
    public void queueMetricAction(String actionName) {
    }

    public void queueMetricAction(String actionName, String propName) {
    }

    public void flushQueuedAction() {

    }


    /**
     * pauseTracking and resumeTracking change no state, so tracking behaves the same in either
     * order.
     */
    public void pauseTracking() {
    }

    public void resumeTracking() {
    }

    /**
     * Neither memberId nor classToken is stored.
     */
    public void setMemberIdClassToken(String memberId, String classToken) {
    }

    /**
     * Static, so callers need no instance. Both overloads have empty bodies.
     */
    public static void trackGLAction(String screenName,
                                     String actionName){

    }

    public static void trackGLAction(String screenName,
                                     String actionName,
                                     String prop1Name,
                                     String prop1Value){
    }
}
