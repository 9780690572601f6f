/*
 * Runs a tech check of local media and a conference connection, reporting each stage to an
 * ITechCheckListener. Checkers are chained through their completion callbacks: local media success
 * starts the local audio and video checks, and the connection checker joins a conference whose
 * join result is fed back to it by conferenceListener. The checker fields, the media state and the
 * fetcher are shared mutable state. startCheck rebuilds the checkers on every run. The first
 * start() call runs startCheck directly, and each later call goes through restart, which stops the
 * conference and local media before checking again. Set the listener before starting, because
 * every report is a null-safe call on it and is dropped while it is null.
 */
package com.ef.evc.sdk.techcheck

import android.util.Log
import android.view.ViewGroup
import com.ef.fmwrapper.controllers.ClassControllable
import com.ef.fmwrapper.controllers.MediaController
import com.ef.fmwrapper.controllers.TechCheckController
import com.ef.fmwrapper.listeners.AudioLevelListener
import com.ef.fmwrapper.listeners.ConferenceListener
import com.ef.fmwrapper.listeners.GrabVideoFrameCallback
import com.ef.fmwrapper.listeners.MediaListener
import com.ef.fmwrapper.listeners.SingleCallback
import com.ef.fmwrapper.model.MediaState

class DefaultTechCheckController(
        localVideoContainer: ViewGroup,
        remoteVideoContainer: ViewGroup)
    : TechCheckController(localVideoContainer, remoteVideoContainer),
        ClassControllable {

    /**
     * These stay null until createCheckers runs, and each startCheck replaces them with new
     * instances after the previous ones were stopped.
     */
    private var localAudioChecker: AudioChecker? = null
    private var remoteAudioChecker: AudioChecker? = null
    private var localVideoChecker: VideoChecker? = null
    private var remoteVideoChecker: VideoChecker? = null
    private var connectionChecker: ConnectionChecker? = null

    private var mediaState: MediaState? = null
    /**
     * These flags are written only from the checker and media callbacks.
     */
    private var localMediaStartComplete: Boolean = false
    private var localAudioCheckComplete: Boolean = false
    private var localVideoCheckComplete: Boolean = false
    private var localAudioCheckSucceed: Boolean = false
    /**
     * Decides whether start() runs startCheck directly or goes through restart.
     */
    private var firstStart = true

    /**
     * The connection check uses this only when mediaState is null.
     */
    private var mediaStateFetcher: IMediaStateFetcher? = null

    private var techCheckListener: ITechCheckListener? = null

    init {
        // Runs once at construction, before any checker exists.
        setVideoVisibility(false, false)
    }

    /**
     * Yields -1.0 while localAudioChecker is null, which is the case before the first start.
     */
    val localPeakAudioLevel: Double
        get() = localAudioChecker?.peakLevel ?: -1.0

    /**
     * Creates the local, remote and connection checkers.
     */
    private fun createCheckers() {
        localAudioChecker = AudioChecker("localAudioChecker", object : AudioChecker.AudioCheckCallback {
            override fun onAudioCheckComplete(isSuccess: Boolean, peakAudioLevel: Double) {
                logger.i(TAG, "localAudioCheck complete, isSuccess=$isSuccess")
                localAudioCheckComplete = true
                localAudioCheckSucceed = isSuccess
                techCheckListener?.onLocalAudioCheckComplete(isSuccess, peakAudioLevel)
            }
        })
        localVideoChecker = VideoChecker("localVideoChecker", LocalVideoFrameGrabber, object : VideoChecker.VideoCheckCallback {
            override fun onVideoCheckComplete(isSuccess: Boolean) {
                logger.i(TAG, "localVideoCheck complete, isSuccess=$isSuccess")
                localVideoCheckComplete = true
                techCheckListener?.onLocalVideoCheckComplete(isSuccess)
            }
        })
        remoteAudioChecker = AudioChecker("remoteAudioChecker", object : AudioChecker.AudioCheckCallback {
            override fun onAudioCheckComplete(isSuccess: Boolean, peakAudioLevel: Double) {
                logger.i(TAG, "remoteAudioCheck complete, isSuccess=$isSuccess")
                // The result is reported first. Remote video is then started only on success, so
                // after a failed remote audio check the listener never receives
                // onRemoteVideoCheckComplete. The checker then stops itself whatever the outcome.
                techCheckListener?.onRemoteAudioCheckComplete(isSuccess, peakAudioLevel)
                // Start similar test for remote video only if above succeed
                if (isSuccess) {
                    logger.i(TAG, "remoteAudioCheck succeed, start check remoteVideo.")
                    remoteVideoChecker?.startCheck()
                }
                remoteAudioChecker?.stopCheck()
            }
        })
        // Only the remote audio checker gets an explicit duration, the companion value of 30000.
        // The other checkers keep whatever default they have.
        remoteAudioChecker?.setCheckDuration(REMOTE_AUDIO_CHECK_TIMEOUT)

        remoteVideoChecker = VideoChecker("remoteVideoChecker", RemoteVideoFrameGrabber, object : VideoChecker.VideoCheckCallback {
            override fun onVideoCheckComplete(isSuccess: Boolean) {
                logger.i(TAG, "remoteVideoCheck complete, isSuccess=$isSuccess")
                techCheckListener?.let { listener ->
                    listener.onRemoteVideoCheckComplete(isSuccess)
                }
                // The remote video check ends the chain, so it stops itself after reporting.
                remoteVideoChecker?.stopCheck()
            }
        })

        // The connection checker calls connect with a media state it was given or fetched. connect
        // starts the conference with conferenceListener, whose join result returns via
        // setConnectionResult and ends in onCheckComplete.
        connectionChecker = ConnectionChecker("ConnectionChecker", object : ConnectionChecker.ConnectionCheckerDelegate {
            override fun connect(mediaState: MediaState?) {
                startConference(mediaState, conferenceListener)
            }
        }, object : ConnectionChecker.ConnectionCheckCallback {
            override fun onCheckComplete(isSuccess: Boolean, errorMessage: String?) {
                Log.d(TAG, "connectionCheckComplete, isSuccess=$isSuccess, errorMsg=$errorMessage")
                if (isSuccess) {
                    techCheckListener?.let { listener ->
                        listener.onConferenceStartComplete(true, null)
                    }
                    logger.i(TAG, "connectionCheck succeed, start check remoteAudio.")
                    remoteAudioChecker?.startCheck()
                } else {
                    // On failure the running local checks are stopped, and the remote checks are
                    // never started.
                    localAudioChecker?.stopCheck()
                    localVideoChecker?.stopCheck()
                    techCheckListener?.onConferenceStartComplete(isSuccess, errorMessage)
                }

            }
        })
    }

    /**
     * Reports conference join results to the connection checker and link loss to the listener.
     */

    private val conferenceListener = object : ConferenceListener {
        override fun onJoinSuccess() {
            logger.i(TAG, "ConferenceListener, onSuccess")
            // Join results are the only way the connection checker learns the outcome.
            connectionChecker?.setConnectionResult(true, null)
        }

        override fun onJoinFailure(errorMsg: String?) {
            logger.e(TAG, "ConferenceListener, onJoinFailure: $errorMsg")
            connectionChecker?.setConnectionResult(false, errorMsg)
        }

        override fun onLinkInit() {
            logger.i(TAG, "ConferenceListener, onLinkInit")
        }

        override fun onLinkUp() {
            logger.i(TAG, "ConferenceListener, onLinkUp")
        }

        override fun onLinkDown(reloadingStateRequired: Boolean, error: String?) {
            logger.e(TAG, "ConferenceListener, onLinkDown, reloadingStateRequired: $reloadingStateRequired, error: $error")
            // reloadingStateRequired is only logged here and is not passed to the listener.
            techCheckListener?.onLinkDown(error ?: "")
        }
    }

    /**
     * Stops all checkers.
     */
    private fun stopCheckers() {
        // Stops every checker, including ones never started, such as remote video after a failed
        // remote audio check.
        localAudioChecker?.stopCheck()
        localVideoChecker?.stopCheck()
        connectionChecker?.stopCheck()
        remoteAudioChecker?.stopCheck()
        remoteVideoChecker?.stopCheck()
    }

    /**
     * The local checks start only from onSuccess, so a local media failure leaves them unstarted.
     * The connection check has already started independently in startCheck.
     */
    private val mediaListener = object : MediaListener {
        override fun onSuccess() {
            logger.i(TAG, "MediaListener, onSuccess")
            localMediaStartComplete = true
            techCheckListener?.onLocalMediaStartComplete(true, null)
            // Start local audio and video test.
            logger.i(TAG, "MediaListener, onSuccess, start local audio+video check")
            localAudioChecker?.startCheck()
            localVideoChecker?.startCheck()
        }

        override fun onFailure(errorMsg: String?) {
            logger.e(TAG, "MediaListener, onFailure: $errorMsg")
            techCheckListener?.onLocalMediaStartComplete(false, errorMsg)
        }
    }

    /**
     * Starts the tech check with a fetcher that supplies the media state.
     */
    fun start(mediaStateFetcher: IMediaStateFetcher) {
        // Passing null clears mediaState, so startCheck falls back to the fetcher. On a later
        // call, start(null) leads to restart(null), mediaState stays null, and the fetcher is used
        // again.
        this.mediaStateFetcher = mediaStateFetcher
        start(null)
    }

    /**
     * For example, the first call with state S runs startCheck with S. A second call with state T
     * stores T, then restart stops everything and reruns startCheck with T.
     */
    override fun start(mediaState: MediaState?) {
        logger.i(TAG, "start")
        this.mediaState = mediaState
        if (firstStart) {
            firstStart = false
            startCheck()
        } else {
            restart(mediaState)
        }
    }

    /**
     * Starts local media and the connection check. A successful connection check starts the
     * remote audio check, and a successful remote audio check starts the remote video check.
     * A failed connection check stops the local checks.
     */

    private fun startCheck() {
        logger.i(TAG, "startCheck")

        // Fresh checkers on each run, so no state carries over from a previous run.
        createCheckers()

        // Register to the audio levels changed for both the local and remote audio users
        registerAudioLevelListener(AudioLevelListener { localAudioLevel ->
            localAudioChecker?.onAudioLevel(localAudioLevel)
            // The local level goes to both its checker and the listener, while the remote level
            // goes only to the remote checker.
            techCheckListener?.onAudioLevel(localAudioLevel)
        }, AudioLevelListener { audioLevel ->
            remoteAudioChecker?.onAudioLevel(audioLevel)
        })

        // Local media and the connection check start side by side, and the connection check does
        // not wait for local media to succeed.
        startLocalMedia(mediaState, mediaListener)

        // A media state takes precedence over the fetcher. If both are null, only an error is
        // logged, and onConferenceStartComplete is never delivered.
        mediaState?.let { nonnullMediaState ->
            connectionChecker?.startCheck(nonnullMediaState)
        } ?: run {
            mediaStateFetcher?.let { nonnullMediaStateFetcher ->
                connectionChecker?.startCheck(nonnullMediaStateFetcher)
            } ?: run {
                logger.e(TAG, "DefaultTechCheckController should be started with either a nonnull media state or a nonnull fetcher.")
            }
        }
    }

    override fun stop(callback: SingleCallback?) {
        logger.i(TAG, "stop")
        stopCheckers()
        // The order is checkers first, then the conference, then local media inside the
        // conference-stop completion. The caller's callback runs last, after local media has
        // stopped.
        stopConference({
            stopLocalMedia(callback)
        })
    }

    /**
     * Stops the tech check.
     */
    fun stop() {
        stop(null)
    }

    /**
     * Restart will stop and start all checkers.
     */
    fun restart(mediaState: MediaState?) {
        logger.i(TAG, "restart")
        // A null argument keeps the media state from the previous run.
        mediaState?.let { nonNullMediaState ->
            this.mediaState = nonNullMediaState
        }
        // startCheck runs only from the stop completion, so the new run begins after the old
        // conference and local media are down.
        stop({
            startCheck()
        })
    }

    /**
     * Callbacks read this field when they fire, so a replacement takes effect for results that
     * arrive afterwards.
     */
    fun setTechCheckListener(techCheckListener: ITechCheckListener) {
        this.techCheckListener = techCheckListener
    }

    /**
     * The tech check listener exposes the results of the individual checks.
     */
    interface ITechCheckListener {
        fun onLocalMediaStartComplete(isSuccess: Boolean, errorMsg: String?)
        fun onConferenceStartComplete(isSuccess: Boolean, errorMsg: String?)

        fun onLocalAudioCheckComplete(isSuccess: Boolean, peakAudioLevel: Double)
        fun onLocalVideoCheckComplete(isSuccess: Boolean)
        fun onRemoteAudioCheckComplete(isSuccess: Boolean, peakAudioLevel: Double)
        fun onRemoteVideoCheckComplete(isSuccess: Boolean)
        fun onAudioLevel(level: Double)
        fun onLinkDown(errorMsg: String)
    }

    /**
     * Both grabbers go through the MediaController singleton and differ only in which stream's
     * frame they request.
     */
    private object LocalVideoFrameGrabber : VideoChecker.FrameGrabber {
        override fun grab(callback: GrabVideoFrameCallback) = MediaController.getInstance().grabLocalVideoFrame(callback)
    }
    private object RemoteVideoFrameGrabber : VideoChecker.FrameGrabber {
        override fun grab(callback: GrabVideoFrameCallback) = MediaController.getInstance().grabRemoteVideoFrame(callback)
    }

    /**
     * The media state fetch listener gives callback responses about fetching media state.
     */
    interface IMediaStateCallback {
        fun onSuccess(state: MediaState)
        fun onFailure(errorMessage: String)
    }

    /**
     * The media state fetcher interface should be implemented to fetch a new media state any time
     * that it's needed.
     */
    interface IMediaStateFetcher {
        fun fetchMediaState(callback: IMediaStateCallback)
    }

    companion object {
        /**
         * TAG is used by every log line in the class.
         */
        private val TAG = DefaultTechCheckController::class.java.simpleName
        private var REMOTE_AUDIO_CHECK_TIMEOUT = 30000
        private const val WEBSYNC_MAX_RETRY = 5
    }
}
