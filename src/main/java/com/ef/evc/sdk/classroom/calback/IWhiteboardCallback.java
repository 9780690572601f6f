/*
 * Whiteboard listener that connects with WhiteboardState and then gets commands: material goto, a
 * pointer state string, slide snapshots, a free-browsing toggle, and audio play and pause. Each
 * has an empty default body.
 */
package com.ef.evc.sdk.classroom.calback;

import com.ef.evc.sdk.api.whiteboard.WhiteboardState;
import com.ef.evc.sdk.classroom.component.WhiteboardComponent;

public interface IWhiteboardCallback extends IComponentCallback<WhiteboardState> {
    default void onCommandMaterialGoto(WhiteboardComponent.MaterialGotoData materialGotoData) {

    }

    default void onCommandPointerState(String state) {

    }

    default void onCommandSlideSnapshot(WhiteboardComponent.SlideSnapshotData slideData) {

    }

    default void onCommandFreeBrowsing(boolean enable) {

    }

    default void onCommandAudioFilePlay(WhiteboardComponent.AudioFile.PlayData playData) {

    }

    /**
     * Takes no data, unlike onCommandAudioFilePlay, which gets PlayData.
     */
    default void onCommandAudioFilePause() {

    }

}
