/*
 * Runs a technical check: it starts and stops the local camera through the base controller, joins
 * a conference to obtain remote media, and grabs frames from either side through the shared
 * MediaController. Remote media counts as started only when the link comes up. At that point
 * remote playback volume is zeroed before the listener is told of success.
 */
package com.ef.fmwrapper.controllers;

import android.view.ViewGroup;

import com.ef.fmwrapper.listeners.AudioLevelListener;
import com.ef.fmwrapper.listeners.ConferenceListener;
import com.ef.fmwrapper.listeners.GrabVideoFrameCallback;
import com.ef.fmwrapper.listeners.MediaListener;
import com.ef.fmwrapper.listeners.SingleCallback;
import com.ef.fmwrapper.model.MediaState;

public class TechCheckController extends BaseClassController {

    public TechCheckController(ViewGroup localContainer, ViewGroup remoteContainer) {
        super(localContainer, remoteContainer);
    }

    @Override
    public void startLocalMedia(MediaState mediaState, MediaListener mediaListener) {
        super.startLocalMedia(mediaState, mediaListener);
    }

    @Override
    public void stopLocalMedia(SingleCallback callback) {
        super.stopLocalMedia(callback);
    }

    public void startRemoteMedia(MediaState mediaState, final MediaListener finalListener) {
        super.startConference(mediaState, new ConferenceListener() {
            @Override
            public void onJoinSuccess() {
                // NOOP
            }

            @Override
            public void onJoinFailure(String reason) {
                // Join failures are the only failures passed on; link-down events are ignored, so
                // a link that drops after success is not reported.
                finalListener.onFailure(reason);
            }

            @Override
            public void onLinkInit() {
                // NOOP
            }

            @Override
            public void onLinkUp() {
                // This depends on the conference having created the remote media through
                // MediaController by the time the link is up.
                MediaController.getInstance().muteRemoteMedia();
                finalListener.onSuccess();
            }

            @Override
            public void onLinkDown(boolean reloadingStateRequired, String reason) {
                // NOOP
            }
        });
    }

    public void stopRemoteMedia(SingleCallback callback) {
        super.stopConference(callback);
    }

    public void grabLocalFrame(GrabVideoFrameCallback callback) {
        MediaController.getInstance().grabLocalVideoFrame(callback);
    }

    public void grabRemoteFrame(GrabVideoFrameCallback callback) {
        MediaController.getInstance().grabRemoteVideoFrame(callback);
    }

    @Override
    public void registerAudioLevelListener(AudioLevelListener localAudioLevelListener, AudioLevelListener remoteAudioLevelListener) {
        super.registerAudioLevelListener(localAudioLevelListener, remoteAudioLevelListener);
    }
}
