/*
 * Drives one conference through BaseClassController. start shows the loading view and opens the
 * conference with a private listener. That listener hides the loading view on link up, shows it
 * again on link down, and forwards each event to the IClassListener. A started flag turns a second
 * start into restart, which stops first and then starts again from stop's callback. Stopping
 * always runs in a fixed order: conference, then local media, then the caller's callback.
 */
package com.ef.fmwrapper.controllers;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ef.fmwrapper.listeners.ConferenceListener;
import com.ef.fmwrapper.listeners.MediaStatsCallback;
import com.ef.fmwrapper.listeners.SingleCallback;
import com.ef.fmwrapper.model.MediaState;

/**
 * Runs the classroom's audio/video conference from a MediaState. The loading view shows until the
 * link is up and again while it is down.
 */
public class ClassController extends BaseClassController implements ClassControllable {

    private static final String TAG = "ClassController";

    /**
     * Visibility changes are posted through this handler so that showLoading can be called from
     * any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final View loadingView;
    private IClassListener classListener;
    /**
     * Set by start and cleared at the very beginning of stop, before the conference has actually
     * stopped.
     */
    private boolean started;

    public interface IClassListener {
        default void onLinkInit() {
        }

        default void onLinkUp() {
        }

        /**
         * reloadingStateRequired: the session needs a new MediaState (start/restart with it).
         */
        default void onLinkDown(boolean reloadingStateRequired, String message) {
        }

        default void onError(String message) {
        }
    }

    public ClassController(ViewGroup localContainer, ViewGroup remoteContainer, View loadingView, IClassListener classListener) {
        super(localContainer, remoteContainer);
        this.loadingView = loadingView;
        this.classListener = classListener;
    }

    /**
     * Local and remote video share remoteContainer.
     */
    public ClassController(ViewGroup remoteContainer, View loadingView, IClassListener classListener) {
        this(null, remoteContainer, loadingView, classListener);
    }

    public void setClassListener(IClassListener classListener) {
        this.classListener = classListener;
    }

    /**
     * On a running controller this restarts with the new state.
     */
    @Override
    public void start(MediaState mediaState) {
        if (started) {
            // restart calls stop, and stop's callback calls start again; by then started is false,
            // so start takes the normal path below.
            restart(mediaState);
            return;
        }
        logger.i(TAG, "start");
        started = true;
        // Shown before joining; only onLinkUp hides it.
        showLoading(true);
        startConference(mediaState, conferenceListener);
    }

    public void restart(final MediaState mediaState) {
        logger.i(TAG, "restart");
        stop(new SingleCallback() {
            @Override
            public void invoke() {
                start(mediaState);
            }
        });
    }

    public void stop() {
        stop(null);
    }

    /**
     * Stops the conference, then local media; the callback runs after both.
     */
    @Override
    public void stop(final SingleCallback callback) {
        logger.i(TAG, "stop");
        started = false;
        stopConference(new SingleCallback() {
            @Override
            public void invoke() {
                // Local media stops only after the conference has stopped; the caller's callback
                // (null when stop() was used) is handed on to stopLocalMedia.
                stopLocalMedia(callback);
            }
        });
    }

    public void fetchConnectionStats(MediaStatsCallback callback) {
        if (conference == null) {
            // With no conference the callback is answered at once with null, which
            // MediaStatsCallback allows.
            callback.invoke(null);
        } else {
            conference.getMediaStats(callback);
        }
    }

    private void showLoading(final boolean show) {
        // A null loadingView is accepted; then only the listener hears about link changes.
        if (loadingView != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Built once with the instance and passed to every startConference call, so restarts reuse the
     * same listener.
     */
    private final ConferenceListener conferenceListener = new ConferenceListener() {
        @Override
        public void onLinkInit() {
            classListener.onLinkInit();
        }

        @Override
        public void onLinkUp() {
            showLoading(false);
            classListener.onLinkUp();
        }

        @Override
        public void onLinkDown(boolean reloadingStateRequired, String message) {
            showLoading(true);
            classListener.onLinkDown(reloadingStateRequired, message);
        }

        @Override
        public void onJoinSuccess() {
            // A successful join only logs; the loading view stays until onLinkUp.
            logger.i(TAG, "joined the conference");
        }

        @Override
        public void onJoinFailure(String message) {
            // Join failures go to onError rather than onLinkDown, so the loading view is left as
            // it was.
            classListener.onError(message);
        }
    };
}
