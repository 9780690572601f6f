package com.ef.evc2015.mybooking;

public class MyBookingPLWebProtocol {

    public static final String SCHEME = "evckids";
    public static final String PATH_GOTOAPP = "gotoapp";
    public static final String PATH_ERROR = "error";

    public static final String ACTION_NAVIGATE = SCHEME + "://" + PATH_GOTOAPP + "?action=navigate";
    public static final String ACTION_ENTER_SURVEY = SCHEME + "://" + PATH_GOTOAPP + "?action=entersurvey";
    public static final String ACTION_DISMISS_SURVEY = SCHEME + "://" + PATH_GOTOAPP + "?action=dismisssurvey";
    public static final String ACTION_UPDATE_TITLE = SCHEME + "://" + PATH_GOTOAPP + "?action=update_title";
    public static final String ACTION_ENTER_CLASS = SCHEME + "://" + PATH_GOTOAPP + "?action=enterclass";
    public static final String ACTION_LOADING_STARTED = SCHEME + "://" + PATH_GOTOAPP + "?action=loading_started";
    public static final String ACTION_LOADING_FINISHED = SCHEME + "://" + PATH_GOTOAPP + "?action=loading_finished";
    public static final String ERROR_CLASS_EXPIRED = SCHEME + "://error?type=class_expired";
    public static final String ERROR_AUTH_FAILED = SCHEME + "://error?type=auth_error";
    public static final String ERROR_NETWORKING_ERROR = SCHEME + "://error?type=networking_error";

    public static final String TALK_CLOUD_DEEP_LINK_PREFIX = "enterroomnew://";
    public static final String TELEPHONE_LINK_PREFIX = "tel:";

    public static final String SWIPE_REFRESH_DISABLE = "swipeRefreshDisable";
    public static final String SUPPORT_SELF_REFRESH = "selfRefresh";


    // parameters
    public static final String QUERY_PARAMETERS = "parameters";

    public static final String PAGE_URL = "pageUrl";
    public static final String PAGE_TITLE = "pageTitle";
    public static final String PAGE_MODE = "pageMode";
    public static final String BACK_REFRESH = "backRefresh";

    /**
     * These keys name the values found inside the nested parameters query string.
     */
    public static final String CLASS_INFO_classId = "classId";
    public static final String CLASS_INFO_evcServerCode = "evcServerCode";
    public static final String CLASS_INFO_teacherName = "teacherName";
    public static final String CLASS_INFO_teacherMemberId = "teacherMemberId";
    public static final String CLASS_INFO_topic = "topic";
    public static final String CLASS_INFO_topicId = "topicId";
    public static final String CLASS_INFO_startTime = "startTime";
    public static final String CLASS_INFO_endTime = "endTime";
    public static final String CLASS_INFO_shouldTakeTechCheck = "shouldTakeTechCheck";
    public static final String CLASS_INFO_surveyName = "surveyName";
    public static final String CLASS_INFO_videoUnMute = "videoUnMute";

    /**
     * Its fields follow the CLASS_INFO keys above, except teacherName and surveyName, which have
     * no field here.
     */
    public static class EnterClassInfo {
        public int classId;
        public String evcServerCode;
        public int teacherMemberId;
        public String topic;
        public int topicId;
        public String startTime;
        public String endTime;
        public boolean shouldTakeTechCheck;

        public boolean videoUnMute;
    }
}
