/*
 * Keeps one process-wide controller that owns the local camera media, at most one remote media,
 * and the placement of their views. init must run first: it takes the context from the remote
 * container, loads OpenH264 when supported, creates the shared echo-cancellation context and
 * builds the audio-level relays. Then startLocalMedia starts the camera, and createMediaStream
 * pairs the local media with a new remote media in audio and video streams. addRemoteView and
 * removeRemoteView then place and drop the remote view. Views go into the remote container through
 * a LayoutManager when there is no local container, and otherwise are added as tagged children
 * posted to the main thread.
 */
package com.ef.fmwrapper.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ef.fmwrapper.listeners.AudioLevelListener;
import com.ef.fmwrapper.listeners.GrabVideoFrameCallback;
import com.ef.fmwrapper.logger.EvcLogger;
import com.ef.fmwrapper.model.MediaState;

import fm.icelink.AudioStream;
import fm.icelink.Future;
import fm.icelink.IAction1;
import fm.icelink.LocalMedia;
import fm.icelink.Media;
import fm.icelink.PathUtility;
import fm.icelink.Promise;
import fm.icelink.Stream;
import fm.icelink.VideoBuffer;
import fm.icelink.VideoFormat;
import fm.icelink.VideoStream;
import fm.icelink.android.LayoutManager;
import fm.icelink.openh264.Utility;

public class MediaController {

    private static final String TAG = "MediaController";

    private static final String VIEW_TAG_localVideoView = "localVideoView";
    private static final String VIEW_TAG_remoteVideoView = "remoteVideoView";

    /**
     * Created lazily by getInstance and never reset, so media, containers and listeners carry over
     * between calls until replaced.
     */
    private static MediaController instance;

    private final EvcLogger.ILogger logger = EvcLogger.getLogger();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context context;
    private EfAecContext aecContext;
    /**
     * Becomes true only after the native library loads in init; both local and remote media read
     * it to decide whether H.264 is built.
     */
    private boolean openH264Loaded = false;

    private EfLocalMedia localMedia;
    private EfRemoteMedia remoteMedia;
    /**
     * Exists only in layout-manager mode, from startLocalMedia until the cleanup after
     * stopLocalMedia sets it to null.
     */
    private LayoutManager layoutManager;

    // view switches
    private boolean hideLocalVideo = true;
    private boolean hideRemoteVideo = false;
    /**
     * True when init receives no local container; both views then go through the LayoutManager
     * inside the remote container instead of being tagged child views.
     */
    private boolean useLayoutManager;

    private ViewGroup localContainer;
    private ViewGroup remoteContainer;

    private AudioLevelListener localAudioLevelListener;
    private AudioLevelListener remoteAudioLevelListener;

    /**
     * These are registered with the media once, and each call reads the listener fields. This lets
     * setAudioLevelListeners swap or clear listeners without registering again.
     */
    private IAction1<Double> localAudioLevelAction;
    private IAction1<Double> remoteAudioLevelAction;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized MediaController getInstance(){
        if (instance == null){
            instance = new MediaController();
        }
        return instance;
    }

    private MediaController(){
    }

    /**
     * The remote container is required, because its context is used everywhere and, with no local
     * container, it also hosts the LayoutManager.
     */
    public void init(@Nullable ViewGroup localContainer, @NonNull ViewGroup remoteContainer){
        this.localContainer = localContainer;
        this.remoteContainer = remoteContainer;
        this.useLayoutManager = localContainer == null;
        this.context = remoteContainer.getContext();

        openH264Loaded = false;

        // When supported, waitForResult blocks the calling thread until the download finishes, and
        // the library is then loaded from the app files directory. On other devices openH264Loaded
        // stays false.
        if (Utility.isSupported()) {
            String dataPath = this.context.getFilesDir().getPath();
            Utility.downloadOpenH264(dataPath).waitForResult();
            String libraryPath = PathUtility.combinePaths(dataPath, Utility.getLoadLibraryName());
            System.load(libraryPath);
            openH264Loaded = true;
        }

        // One context is given to both the local media and every remote media built later, so both
        // sides share the same echo-cancellation context.
        aecContext = new EfAecContext();

        localAudioLevelAction = new IAction1<Double>() {
            @Override
            public void invoke(Double level) {
                if (null != localAudioLevelListener){
                    localAudioLevelListener.onAudioLevel(level);
                }
            }
        };

        remoteAudioLevelAction = new IAction1<Double>() {
            @Override
            public void invoke(Double level) {
                if (null != remoteAudioLevelListener){
                    remoteAudioLevelListener.onAudioLevel(level);
                }
            }
        };
    }

    /**
     * The flags are read only when media is created, so a change affects the next start or stream
     * and leaves views that already exist as they are.
     */
    public void setVideoVisibilities(boolean hideLocalVideo, boolean hideRemoteVideo){
        logger.d(TAG, String.format("Set video visibility hideLocal=%b hideRemote=%b", hideLocalVideo, hideRemoteVideo));
        this.hideLocalVideo = hideLocalVideo;
        this.hideRemoteVideo = hideRemoteVideo;
    }

    public void setAudioLevelListeners(AudioLevelListener localAudioLevelListener, AudioLevelListener remoteAudioLevelListener){
        this.localAudioLevelListener = localAudioLevelListener;
        this.remoteAudioLevelListener = remoteAudioLevelListener;
    }

    /**
     * If local media already exists, this logs an error and returns an already-resolved promise
     * rather than opening the camera again. Otherwise the returned future settles with start, and
     * the audio-level relay is attached only once start has succeeded.
     */
    public Future startLocalMedia(MediaState mediaState){

        logger.i(TAG, "startLocalMedia");

        if (localMedia != null){
            logger.e(TAG, "localMedia has already been started, should stop before start again");
            return Promise.resolveNow();
        }

        final CameraLocalMedia.Config config;

        // With a media state, the client width, height and frame rate go into the camera config;
        // without one, the shorter constructor's defaults apply.
        if (mediaState != null){
             config = new CameraLocalMedia.Config(
                    context,
                    openH264Loaded,
                    false,
                    false,
                    aecContext,
                    mediaState.videoClientWidth,
                    mediaState.videoClientHeight,
                    mediaState.videoClientRate
            );
        } else {
            config = new CameraLocalMedia.Config(
                    context,
                    openH264Loaded,
                    false,
                    false,
                    aecContext
            );
        }

        localMedia = new CameraLocalMedia(config);

        final View localView = localMedia.getView();
        localView.setContentDescription("localView");

        // A new LayoutManager is created over the remote container on each start, and the local
        // view is registered with it.
        if (useLayoutManager){
            layoutManager = new LayoutManager(remoteContainer);
            layoutManager.setLocalView(localView);
        } else {
            addChildView(localContainer, localView, VIEW_TAG_localVideoView);
        }

        if (hideLocalVideo) {
            logger.i(TAG, "localVideoView disabled");
            // keep the view hidden while it still occupies the layout space
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The alpha change is posted to the main thread because it touches a view
                    // property.
                    localView.setAlpha(0.0f);
                }
            });
        }

        logger.d(TAG, "run localMedia.start() promise");

        return localMedia.start().then(new IAction1() {
            @Override
            public void invoke(Object o) {
                localMedia.addOnAudioLevel(localAudioLevelAction);
            }
        });
    }

    /**
     * Cleanup runs whether stop succeeds or fails. In both cases it resets the audio mode to
     * normal, detaches views and destroys the media. Once cleanup has cleared localMedia, a later
     * call returns a resolved promise.
     */
    public Future stopLocalMedia(){

        logger.i(TAG, "stopLocalMedia");

        if (localMedia == null){

            logger.e(TAG, "Local media has already been stopped.");
            return Promise.resolveNow();
        }

        final Runnable cleanupTask = new Runnable() {
            @Override
            public void run() {

                AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                logger.i(TAG, "After stop local media, audio mode: " + audioManager.getMode());
                audioManager.setMode(AudioManager.MODE_NORMAL);

                if (useLayoutManager){

                    if (layoutManager != null){
                        layoutManager.removeRemoteViews();
                        layoutManager.unsetLocalView();
                        layoutManager = null;
                    }
                } else {
                    // Clearing the containers is posted to the main thread, while the
                    // LayoutManager branch runs on whichever thread completes the stop promise.
                    mainHandler.post(() -> clearViews());
                }

                // This reads the controller field rather than the callback argument, and the null
                // check stops a repeated cleanup from failing.
                if (localMedia != null){
                    localMedia.destroy();
                    localMedia = null;
                }
            }

            private void clearViews(){
                localContainer.removeAllViews();
                remoteContainer.removeAllViews();
            }
        };

        return localMedia.stop()
                .then(new IAction1<LocalMedia>() {
                    @Override
                    public void invoke(LocalMedia localMedia) {
                        onStopped(localMedia);
                    }

                    public void onStopped(LocalMedia localMedia){
                        logger.i(TAG, "stopLocalMedia success");
                        cleanupTask.run();
                    }
                }).fail(new IAction1<Exception>() {
                    @Override
                    public void invoke(Exception e) {
                        onStopFailure(e);
                    }

                    public void onStopFailure(Exception e){
                        logger.e(TAG, "stopLocalMedia failure", e);
                        cleanupTask.run();
                    }
                });

    }



    /**
     * Destroys the remote media without touching its view; removeRemoteView detaches the view
     * before destroying.
     */
    public void stopRemoteMedia(){

        if (remoteMedia != null){
            remoteMedia.destroy();
            remoteMedia = null;
        }
    }

    /**
     * Relies on createMediaStream having set remoteMedia, and in layout-manager mode on
     * startLocalMedia having created layoutManager. The view is keyed by the remote media id, and
     * removeRemoteView uses the same key.
     */
    public void addRemoteView(){

        View remoteView = remoteMedia.getView();
        if (useLayoutManager){

            logger.d(TAG, layoutManager.getRemoteViews().toString());

            logger.i(TAG, "add remote view " + remoteMedia.getId());
            layoutManager.addRemoteView(remoteMedia.getId(), remoteView);

        } else {

            addChildView(remoteContainer, remoteView, VIEW_TAG_remoteVideoView);
        }

    }

    /**
     * After this, remoteMedia is null, so addRemoteView and muteRemoteMedia need a new
     * createMediaStream first.
     */
    public void removeRemoteView(){

        if (useLayoutManager){
            logger.d(TAG, layoutManager.getRemoteViews().toString());
            logger.i(TAG, "remove remote view " + remoteMedia.getId());
            layoutManager.removeRemoteView(remoteMedia.getId());
        } else {
            removeChildViewWithTag(remoteContainer, VIEW_TAG_remoteVideoView);
        }

        remoteMedia.destroy();
        remoteMedia = null;
    }

    /**
     * Each call builds a new remote media, replaces the field, and pairs it with the current
     * localMedia. Both streams are set to send and receive. startLocalMedia must have run first,
     * since both streams take localMedia.
     */
    public Stream[] createMediaStream() {

        remoteMedia = new EfRemoteMedia(context, openH264Loaded, false, false, aecContext);

        View remoteView = remoteMedia.getView();
        remoteView.setContentDescription("remoteView_" + remoteMedia.getId());

        if (hideRemoteVideo) {
            logger.i(TAG, "remoteVideoView disabled");
            // A zero alpha hides the remote view while it still occupies layout space.
            remoteView.setAlpha(0.0f);
        }

        AudioStream audioStream = new AudioStream(localMedia, remoteMedia);
        audioStream.setLocalSend(true);
        audioStream.setLocalReceive(true);

        VideoStream videoStream = new VideoStream(localMedia, remoteMedia);
        videoStream.setLocalSend(true);
        videoStream.setLocalReceive(true);

        // register action of remote audio level update
        remoteMedia.addOnAudioLevel(remoteAudioLevelAction);

        return new Stream[]{audioStream, videoStream};
    }

    /**
     * The child fills its parent in both width and height.
     */
    private void addChildView(ViewGroup parentView, View childView, String viewTag){

        ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        addChildViewWithParams(parentView, childView, viewTag, layoutParams);
    }

    private void addChildViewWithParams(ViewGroup parentView, View childView, String viewTag, ViewGroup.LayoutParams layoutParams){

        if (parentView == null || childView == null){
            logger.e(TAG, "addChildViewWithTag, parentView or childView is null");
        } else {
            mainHandler.post(() -> attachViewWithTag(parentView, viewTag, childView, layoutParams));
        }
    }

    /**
     * Any earlier child with the same tag is removed before the new one is tagged and added.
     * Repeated adds therefore replace the view instead of stacking, and removal and add happen in
     * the same main-thread task.
     */
    private static void attachViewWithTag(ViewGroup parentView, String viewTag, View childView, ViewGroup.LayoutParams layoutParams) {
        parentView.removeView(parentView.findViewWithTag(viewTag));
        childView.setTag(viewTag);
        parentView.addView(childView, layoutParams);
    }

    private void removeChildViewWithTag(ViewGroup parentView, String viewTag){

        if (parentView == null){
            logger.e(TAG, "removeChildViewWithTag, parentView is null");
        } else {
            mainHandler.post(() -> detachViewWithTag(parentView, viewTag));

        }
    }

    private static void detachViewWithTag(ViewGroup parentView, String viewTag){
        parentView.removeView(parentView.findViewWithTag(viewTag));
    }

    /**
     * The frame comes from the current local media and is delivered through the callback.
     */
    public void grabLocalVideoFrame(@NonNull GrabVideoFrameCallback grabVideoFrameCallback){

        grabVideoFrame(localMedia, grabVideoFrameCallback);
    }


    public void grabRemoteVideoFrame(@NonNull GrabVideoFrameCallback grabVideoFrameCallback){

        // The remote media is gone once its view was removed, so there is no frame to grab.
        if (remoteMedia == null) {
            grabVideoFrameCallback.onFailure(new IllegalStateException("no remote media"));
            return;
        }
        grabVideoFrame(remoteMedia, grabVideoFrameCallback);
    }

    /**
     * keep holds the frame while it is read. A frame already in RGB is cloned and any other format
     * is converted to RGB. The callback then gets the raw bytes of the RGB buffer, and only after
     * that is the original frame freed. If the grab promise fails, the exception goes to
     * onFailure.
     */
    private void grabVideoFrame(Media media, @NonNull GrabVideoFrameCallback grabVideoFrameCallback){

        media.grabVideoFrame().then(new IAction1<VideoBuffer>() {
            @Override
            public void invoke(VideoBuffer videoBuffer) {
                onFrame(videoBuffer);
            }

            public void onFrame(VideoBuffer videoBuffer){

                videoBuffer.keep();
                VideoBuffer rgbVideoBuffer;
                if (videoBuffer.getFormat().isEquivalent(VideoFormat.getRgb())){
                    rgbVideoBuffer = videoBuffer.clone();
                } else {
                    rgbVideoBuffer = videoBuffer.convert(VideoFormat.getRgb());
                }

                grabVideoFrameCallback.onSuccess(rgbVideoBuffer.getDataBuffer().getData());

                videoBuffer.free();
            }
        }).fail(new IAction1<Exception>() {
                @Override
                public void invoke(Exception e) {
                    onGrabFailure(e);
                }

                public void onGrabFailure(Exception e) {
                    grabVideoFrameCallback.onFailure(e);
                }
            });
    }

    /**
     * Sets the remote media playback volume to zero; remote media must exist when this is called.
     */
    public void muteRemoteMedia(){
        remoteMedia.setAudioVolume(0.0);
    }

    /**
     * Both mute getters report false when there is no local media.
     */
    boolean isAudioMuted(){
        return (localMedia != null) ? localMedia.getAudioMuted() : false;
    }

    boolean isVideoMuted(){
        return (localMedia != null) ? localMedia.getVideoMuted() : false;
    }

    void setAudioMuted(boolean muted){
        if (localMedia != null){
            localMedia.setAudioMuted(muted);
        }
    }

    void setVideoMuted(boolean muted){
        if (localMedia != null){
            localMedia.setVideoMuted(muted);
        }
    }

    /**
     * Pausing stops or restarts the capture source itself, while setAudioMuted only sets the mute
     * flag on the media. Nothing happens when there is no media or no source.
     */
    void setAudioSourcePaused(boolean paused){
        if (localMedia != null && localMedia.getAudioSource() != null){
            if (paused){
                localMedia.getAudioSource().stop();
            } else {
                localMedia.getAudioSource().start();
            }
        }
    }

    void setVideoSourcePaused(boolean paused){
        if (localMedia != null && localMedia.getVideoSource() != null){
            if (paused){
                localMedia.getVideoSource().stop();
            } else {
                localMedia.getVideoSource().start();
            }
        }
    }
}
