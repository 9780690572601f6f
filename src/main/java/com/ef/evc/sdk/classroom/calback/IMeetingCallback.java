/*
 * Meeting listener that gets MeetingState on connect, plus byebye, attendee joined and left, and
 * user-set events. Every method has an empty default, so any event left unoverridden is ignored.
 */
package com.ef.evc.sdk.classroom.calback;

import com.ef.evc.sdk.api.meeting.loadstate.MeetingState;
import com.ef.evc.sdk.classroom.component.MeetingComponent;

public interface IMeetingCallback extends IComponentCallback<MeetingState> {
    default void onEventUserByebye() {

    }

    default void onEventAttendeeJoined(MeetingComponent.AttendeeData data) {

    }

    default void onEventAttendeeLeft(MeetingComponent.AttendeeData data) {

    }

    default void onEventUserSet(MeetingComponent.UserSetData data) {

    }
}
