package com.ef.fmwrapper.controllers;

import android.view.ViewGroup;

import com.ef.fmwrapper.listeners.AudioLevelListener;
import com.ef.fmwrapper.listeners.ConferenceListener;
import com.ef.fmwrapper.listeners.MediaListener;
import com.ef.fmwrapper.listeners.SingleCallback;
import com.ef.fmwrapper.logger.EvcLogger;
import com.ef.fmwrapper.model.MediaState;

import fm.icelink.IAction1;

/**
 * Shared base of the class and tech-check controllers: sets up MediaController on the given
 * containers and runs local media and one conference at a time.
 */
public abstract class BaseClassController implements MediaControllable {

    private static final String TAG = "BaseClassController";

    protected EvcLogger.ILogger logger = EvcLogger.getLogger();

    ConferenceController conference;
    private String clientType;

    /**
     * A null localContainer puts both views into remoteContainer (LayoutManager mode).
     */
    public BaseClassController(ViewGroup localContainer, ViewGroup remoteContainer) {
        MediaController.getInstance().init(localContainer, remoteContainer);
    }

    /**
     * Applies to views created afterwards; false hides a view.
     */
    public void setVideoVisibility(boolean showLocalVideo, boolean showRemoteVideo) {
        MediaController.getInstance().setVideoVisibilities(!showLocalVideo, !showRemoteVideo);
    }

    public void startLocalMedia(MediaState mediaState, final MediaListener mediaListener) {
        MediaController.getInstance().startLocalMedia(mediaState).then(new IAction1<Object>() {
            @Override
            public void invoke(Object o) {
                mediaListener.onSuccess();
            }
        }, new IAction1<Exception>() {
            @Override
            public void invoke(Exception e) {
                logger.e(TAG, "startLocalMedia failure", e);
                mediaListener.onFailure(e.getMessage());
            }
        });
    }

    /**
     * The callback runs once local media has stopped, whether stopping succeeded or not.
     */
    public void stopLocalMedia(final SingleCallback callback) {
        IAction1<Object> done = new IAction1<Object>() {
            @Override
            public void invoke(Object o) {
                if (callback != null) {
                    callback.invoke();
                }
            }
        };
        MediaController.getInstance().stopLocalMedia().then(done, (IAction1) done);
    }

    public void startConference(MediaState mediaState, ConferenceListener conferenceListener) {
        conference = new ConferenceController();
        if (clientType != null) {
            conference.setClientType(clientType);
        }
        conference.start(mediaState, conferenceListener);
    }

    /**
     * Leaves and disconnects the conference and drops the remote media; the callback runs after.
     */
    public void stopConference(final SingleCallback callback) {
        final ConferenceController current = conference;
        conference = null;
        IAction1<Object> done = new IAction1<Object>() {
            @Override
            public void invoke(Object o) {
                MediaController.getInstance().stopRemoteMedia();
                if (callback != null) {
                    callback.invoke();
                }
            }
        };
        if (current == null) {
            done.invoke(null);
        } else {
            current.destroy().then(done, (IAction1) done);
        }
    }

    /**
     * Takes effect from the next conference start.
     */
    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    @Override
    public void registerAudioLevelListener(AudioLevelListener localAudioLevelListener, AudioLevelListener remoteAudioLevelListener) {
        MediaController.getInstance().setAudioLevelListeners(localAudioLevelListener, remoteAudioLevelListener);
    }

    @Override
    public void setLocalAudioMute(boolean mute) {
        MediaController.getInstance().setAudioMuted(mute);
    }

    @Override
    public void setLocalAudioPause(boolean pause) {
        MediaController.getInstance().setAudioSourcePaused(pause);
    }

    @Override
    public boolean isLocalAudioMuted() {
        return MediaController.getInstance().isAudioMuted();
    }

    @Override
    public void setLocalVideoMute(boolean mute) {
        MediaController.getInstance().setVideoMuted(mute);
    }

    @Override
    public void setLocalVideoPause(boolean pause) {
        MediaController.getInstance().setVideoSourcePaused(pause);
    }

    @Override
    public boolean isLocalVideoMuted() {
        return MediaController.getInstance().isVideoMuted();
    }

    @Override
    public void setEffects(String effectsJSONString) {
        if (conference == null) {
            logger.e(TAG, "setEffects without a conference");
        } else {
            conference.setEffects(effectsJSONString);
        }
    }
}
