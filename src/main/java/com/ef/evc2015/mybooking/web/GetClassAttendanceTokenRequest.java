/*
 * Carries what is sent when asking for a class attendance token: teacher and class ids, the EVC
 * server code, the time window and topic, the tech check outcome and the video state. @Keep
 * preserves the class and its package-private fields when code is shrunk.
 */
package com.ef.evc2015.mybooking.web;

import android.support.annotation.Keep;

/**
 * Request for getting the class attendance token
 */

@Keep
public class GetClassAttendanceTokenRequest {
    public static final int TECH_CHECK_PASS_ALL = 1; //tech check all pass
    public static final int TECH_CHECK_PASS_WITH_REMOTE_VIDEO_FAIL = 2; //tech check passed except remote video

    int teacherMemberId;
    int classId;
    String evcServerCode;
    String startTime;
    String endTime;
    int topicId;
    String topic;
    /**
     * Expected to hold TECH_CHECK_PASS_ALL or TECH_CHECK_PASS_WITH_REMOTE_VIDEO_FAIL, though
     * nothing here checks the value.
     */
    int techCheckResult;
    boolean videoUnMute;

    public GetClassAttendanceTokenRequest(int teacherMemberId, int classId, String evcServerCode, String startTime, String endTime, int topicId, String topic, int techCheckResult, boolean videoUnMute) {
        this.teacherMemberId = teacherMemberId;
        this.classId = classId;
        this.evcServerCode = evcServerCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.topicId = topicId;
        this.topic = topic;
        this.techCheckResult = techCheckResult;
        this.videoUnMute = videoUnMute;
    }
}
