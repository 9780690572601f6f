/*
 * Note listener that connects with NoteComponent.NoteData, gets further NoteData through
 * onReceiveNote, and gets visibility changes with an attendance reference code.
 */
package com.ef.evc.sdk.classroom.calback;

import com.ef.evc.sdk.classroom.component.NoteComponent;

public interface INoteCallback extends IComponentCallback<NoteComponent.NoteData> {
    default void onReceiveNote(NoteComponent.NoteData data) {

    }

    default void onChangeVisibility(boolean isPrivate, String attendanceRefCode) {

    }

}
