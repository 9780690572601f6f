/*
 * Shared constants for the classroom module: event names passed between native code and the web
 * layer, query and parameter keys, resource paths and format strings, user-action and
 * download-failure names, request codes and limits. Every field is a static final primitive or
 * String set by a constant expression. The compiler therefore copies each value into any class
 * that reads it, so after changing a value every user must be recompiled.
 */
package com.ef.evc.classroom;

/**
 * Common constants for Classroom
 */
public class ClassroomConstants {
    // Common
    public static final String DEFAULT_LANGUAGE = "en";
    public static final String CLASS_TYPE_GL = "GL";
    public static final String CLASS_TYPE_PL = "PL";
    /**
     * Both paths start and end with a slash, so they can sit between other path segments without
     * extra separators.
     */
    public static final String INDEX_HTML_REQUIRE_JS_STRING = "/_shared/require.js/";
    public static final String INDEX_HTML_IFRAME_JS_STRING = "/_shared/evc15-fe-dop-iframe-comm/";
    /**
     * This code (100) and REQUEST_CODE_ROTATE_ACTIVITY (10000) are distinct, so results from the
     * two requests can be told apart. Both fit within the 16 bits that fragment-based request
     * codes allow.
     */
    public static final int REQUEST_CODE_SETTING_PERMISSION = 100;

    // Native JS events
    public static final String NATIVE_EVENT_READY = "ready";
    public static final String NATIVE_EVENT_LINK_DOWN = "linkdown";
    public static final String NATIVE_EVENT_LINK_UP = "linkup";
    public static final String NATIVE_EVENT_LINK_INIT = "linkinit";
    public static final String NATIVE_EVENT_DOUBLE_CLICK = "doubleclick";
    public static final String NATIVE_EVENT_ENTER_BACKGROUND = "background";
    /**
     * Holds the same string as JS_EVENT_GET_FULL_PATH, so one event name is used in both
     * directions.
     */
    public static final String NATIVE_EVENT_RETURN_RESOURCE_FULL_PATH = "resource.getfullpath";
    public static final String NATIVE_EVENT_DISMISS = "dismiss";
    public static final String NATIVE_EVENT_APPCONTROL_KEYBOARD = "appcontrol.keyboard";

    // JS events (native call js)
    public static final String JS_EVENT_ADD = "add";
    public static final String JS_EVENT_BOOTSTRAPPED = "bootstrapped";
    public static final String JS_EVENT_SET_SIZE = "setSize";
    public static final String JS_EVENT_SET_POSITION = "setPosition";
    public static final String JS_EVENT_TOGGLE_FULL_SCREEN = "toggleFullscreen";
    public static final String JS_EVENT_GET_FULL_PATH = "resource.getfullpath";
    public static final String JS_EVENT_USER_JOINED = "userJoined";
    public static final String JS_EVENT_DESTROY = "destroy";
    public static final String JS_EVENT_REMOVE = "remove";
    public static final String JS_EVENT_MUTE_VIDEO = "muteVideo";
    public static final String JS_EVENT_RESUME_VIDEO = "resumeVideo";
    public static final String JS_EVENT_MUTE_AUDIO = "muteAudio";
    public static final String JS_EVENT_RESUME_AUDIO = "resumeAudio";
    public static final String JS_EVENT_APPCONTROL_REFRESH = "appcontrol.refresh";
    public static final String JS_EVENT_APPCONTROL_DESTROY = "appcontrol.destroy";
    public static final String JS_EVENT_READY = "jsReady";
    public static final String JS_EVENT_SET_STATE = "setState";
    public static final String JS_EVENT_ANALYTICS_USERACTION = "analytics.userAction";
    public static final String JS_EVENT_SET_VIDEO_CUT_OFF = "setVideoCutoff";
    public static final String JS_EVENT_SET_EFFECTS = "setEffects";

    // App control js events
    public static final String APPCONTROL_KEYBOARD_PARAM_CONTAINER_HEIGHT = "ContainerHeight";
    public static final String APPCONTROL_KEYBOARD_MODE_RESIZE = "resize";
    public static final String APPCONTROL_KEYBOARD_PARAM_MODE = "Mode";
    public static final String APPCONTROL_KEYBOARD_PARAM_ISSHOWN = "IsShown";

    // Resource file URL
    public static final String WEB_RESOURCE_FOLDER_NAME = "/WebContent";
    /**
     * Format string with seven %s slots, filled in order: token, accesskey, bootstrap_url,
     * resource_base, log_api_endpoint, force_layout, device_mode. brolog=dbg is fixed text.
     * String.format with fewer than seven arguments throws MissingFormatArgumentException; extra
     * arguments are ignored.
     */
    public static final String WEB_RESOURCE_FILE_SUFFIX =  "index.html" + "?token=%s&accesskey=%s&brolog=dbg&bootstrap_url=%s&resource_base=%s&log_api_endpoint=%s&force_layout=%s&device_mode=%s";
    /**
     * Joined after WHITEBOARD_RESOURCE_FOLDER_NAME, this gives "/WhiteboardResource/index.html"
     * with no doubled slash.
     */
    public static final String WHITEBOARD_INDEX_HTML_PATH = "/index.html";
    public static final String WHITEBOARD_RESOURCE_FOLDER_NAME = "/WhiteboardResource";

    // For login result object deserialization
    public static final String QUERY_STRING_KEY_ACCESS_KEY = "accessKey";
    /**
     * The token value is read under "attendanceToken", while the URL format above writes it as
     * "token".
     */
    public static final String QUERY_STRING_KEY_TOKEN = "attendanceToken";
    public static final String QUERY_STRING_KEY_BOOTSTRAP = "bootstrapUrl";
    public static final String QUERY_STRING_KEY_RESOURCE_PATH = "resourcePath";
    public static final String QUERY_STRING_KEY_LOGGING_URL = "loggingUrl";

    // For model convert
    public static final String PARAM_serverCode = "serverCode";
    public static final String PARAM_classType = "classType";
    public static final String PARAM_classId = "classId";
    public static final String PARAM_memberId = "memberId";
    public static final String PARAM_academicLevel = "academicLevel";
    /**
     * Same value as NORMALIZED_SERVER_CODE_CN: a lowercase two-letter string.
     */
    public static final String SERVER_CODE_CN_PREFIX = "cn";

    // For media types
    public static final String LOCAL_MEDIA_STATS = "localmediastats";
    public static final String IS_WIFI_ONLY = "isWifiOnly";
    public static final String GET_IS_WIFI_ONLY = "getIsWifiOnly";
    public static final String SET_IS_WIFI_ONLY = "setIsWifiOnly";

    // user action types event
    public static final String USER_PLUG_HEADSET = "User_Plug_Headset";
    public static final String USER_UNPLUG_HEADSET = "User_Unplug_Headset";
    public static final String USER_DOUBLE_CLICK_VIDEO = "User_Double_Click_Video";
    public static final String USER_NARROW_VIDEO = "User_Narrow_Video";
    public static final String USER_EXPAND_VIDEO = "User_Expand_Video";
    public static final String USER_ENABLE_USE_WIFI_ONLY = "User_Enable_Use_WiFi_Only";
    public static final String USER_DISABLE_USE_WIFI_ONLY = "User_Disable_Use_WiFi_Only";
    public static final String USER_CLASS_JOIN = "action.classjoin";

    //Download file
    public static final String DOWNLOAD_MATERIAL_FAILED = "Download_Meterial_Failed";
    public static final String DOWNLOAD_WEB_FAILED = "Download_Web_Failed";
    public static final String UNZIP_DOWNLOADED_MATERIAL_FAILED = "Unzip_Downloaded_Meterial_Failed";
    public static final String UNZIP_DOWNLOADED_WEB_FAILED = "Unzip_Downloaded_Web_Failed";
    public static final String GET_WEB_VERSION_FAILED = "Get_Web_Version_Failed";

    public static final int REQUEST_CODE_ROTATE_ACTIVITY = 10000;

    public static final int DEFAULT_VIDEO_WIDTH = 355;
    /**
     * A float: multiplying DEFAULT_VIDEO_WIDTH by it gives 355 × 0.75 = 266.25, a fractional
     * value.
     */
    public static final float DEFAULT_VIDEO_SIZE_RATIO = (float) 0.75;

    public static final String EVENT_CODE_RELOAD_APP = "RELOAD_APP";
    public static final String EVENT_CODE_EXIT_APP = "EXIT_APP";

    //Js call native
    public static final String EVENT_PARAMETER_NAME_ENABLED = "enabled";
    public static final String EVENT_PARAMETER_NAME_TOP = "top";
    public static final String EVENT_PARAMETER_NAME_LEFT = "left";
    public static final String EVENT_PARAMETER_NAME_RIGHT = "right";
    public static final String EVENT_PARAMETER_NAME_BOTTOM = "bottom";
    public static final String EVENT_PARAMETER_NAME_ID = "id";
    public static final String EVENT_PARAMETER_NAME_RESOURCE = "resource";
    public static final String EVENT_PARAMETER_NAME_SPEC = "spec";
    public static final String EVENT_PARAMETER_NAME_EFFECTS = "effects";
    public static final String EVENT_PARAMETER_NAME_WIDTH = "width";
    public static final String EVENT_PARAMETER_NAME_X = "x";
    public static final String EVENT_PARAMETER_NAME_Y = "y";
    public static final String EVENT_PARAMETER_NAME_TEMPLATE = "template";

    //language file path
    public static final String LANGUAGE_RESOURCE_FILE_NAME = "lang/%s.json";

    /**
     * 500 × 1024 × 1024 = 524,288,000, computed in int arithmetic and then widened to long. It
     * fits in an int, but a factor of 2048 or more in place of 500 would overflow before widening
     * unless one operand were long.
     */
    public static final long MAX_STORAGE_SIZE = 500 * 1024 * 1024;  // 500MB
    //CLASSROOM link
    public static final String CLASSROOM_URL_SCHEME = "efclassroom";
    public static final String CLASSROOM_URL_HOST_CLASSROOM = "classroom";
    /**
     * A constant built as scheme, then "://", then host, with no trailing slash.
     */
    public static final String CLASSROOM_SCHEME_PREFIX = CLASSROOM_URL_SCHEME + "://" + CLASSROOM_URL_HOST_CLASSROOM;

    //App(Classroom) Urls and tags
    public static final String NORMALIZED_SERVER_CODE_CN = "cn";
    public static final String NORMALIZED_SERVER_CODE_US = "us";

    /**
     * Declared long although it holds the small count 3.
     */
    public static final long RETRY_TIMES = 3;

    //Bugly Tag
    public static final String BUGLY_TAG_CLASSROOM = "classroomInfo";

    /**
     * As a constant, it is inlined at each use, so code reading it cannot be switched at runtime.
     */
    public static final boolean ONLY_WIFI = true;
}
