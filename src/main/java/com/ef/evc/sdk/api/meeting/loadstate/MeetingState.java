/*
 * Meeting state, the type that IMeetingCallback.onConnected receives. It holds timing and state
 * numbers, the caller's reference code, name, role and external id, the top sequence number and
 * one AttendanceResponse per attendee.
 */
package com.ef.evc.sdk.api.meeting.loadstate;

import android.support.annotation.Keep;

@Keep
public class MeetingState {
    @Keep
    public static class AttendanceResponse {
        public String attendanceRefCode;
        public String roleCode;
        public String displayName;
        public long state;
        public long joinTime;
        public String browser;
        public String device;
    }
    
    /**
     * Typed Object, so any shape is accepted without a dedicated class.
     */
    public Object uiGroups;
    public Object meetingMeta;
    public long startTime;
    public long endTime;
    public long state;
    public long timeToLive;
    public String attendanceRefCode;
    public String displayName;
    public String roleCode;
    public String externalUserId;
    public long topSequenceNo;
    public AttendanceResponse[] attendances;
}
