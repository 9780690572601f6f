/*
 * Runs a device tech check: it reads a JSON config from the launching intent, asks for audio/video
 * permission, then drives a DefaultTechCheckController through local mic and camera checks, a
 * conference with the check service, and remote audio and video checks. Every controller callback
 * is posted through one Handler, records a CheckResult and moves the single checkState field
 * through setCheckState, which redraws every status view, animates the progress bar and, once a
 * finished state is reached, stops remote media and RTP monitoring. Recheck, network loss and
 * link-down events feed into the same state machine. finish() turns the final checkState into a
 * result code for the caller and sends behavior and class tracking.
 */
package com.ef.evc.classroom.rtccheck;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.R;
import com.ef.evc.classroom.Session;
import com.ef.evc.classroom.base.BaseActivity;
import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.localization.BlurbEnum;
import com.ef.evc.classroom.localization.TextProvider;
import com.ef.evc.classroom.logs.FMLog;
import com.ef.evc.classroom.logs.Logger;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc.classroom.service.ConnectivityStateEvent;
import com.ef.evc.classroom.tracking.AdobeTrackManager;
import com.ef.evc.classroom.tracking.EtownTrackingHelper;
import com.ef.evc.classroom.tracking.EtownTrackingService;
import com.ef.evc.sdk.techcheck.DefaultTechCheckController;
import com.ef.fmwrapper.listeners.SingleCallback;
import com.ef.fmwrapper.model.MediaState;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity that runs the RTC tech check (microphone, camera and connection) and
 * returns the result to the caller.
 */

public class RtcCheckActivity extends BaseActivity {
    /**
     * Intent keys. TechCheckConfig carries the config as JSON, and TechCheckConfig_Class carries
     * the fully qualified class name used to deserialize it. EvcServerCode is copied from the
     * config back into the result intent. TechCheckResult holds one of the TECH_CHECK_RESULT codes
     * below.
     */
    public static final String INTENT_EXTRA_EvcServerCode = "evcServerCode";
    public static final String INTENT_EXTRA_TechCheckConfig = "techCheckConfig";
    public static final String INTENT_EXTRA_TechCheckConfig_Class = "techCheckConfigClass";
    public static final String INTENT_EXTRA_TechCheckResult = "techCheckResult";

    /**
     * Result codes produced by resolveResultCode. CANCELED is never put into the intent: finish()
     * answers it with RESULT_CANCELED and no extras, while the other three go out with RESULT_OK.
     */
    public static final int TECH_CHECK_RESULT_CANCELED = -1;
    public static final int TECH_CHECK_RESULT_FAILED = 0;
    public static final int TECH_CHECK_RESULT_PASS_ALL = 1;
    public static final int TECH_CHECK_RESULT_PASS_WITH_AUDIO_FAILED = 2;

    private static final String TAG = "RtcCheckActivity";

    /**
     * Progress bar targets on a 0..100 scale. A passing run goes 0 (reset), 5 (first mic level),
     * 10 (one local check done), 40 (both local checks passed), 60 (remote video checking), 90
     * (success), then 100 one second later. Failure states animate to 50 or 100 in a red or yellow
     * drawable.
     */
    public static final int CHECK_PROGRESS_Start = 0;
    public static final int CHECK_PROGRESS_checkFinished = 100;
    public static final int CHECK_PROGRESS_ConnectionFail = 100;
    public static final int CHECK_PROGRESS_RemoteAudioFail = 100;
    public static final int CHECK_PROGRESS_AudioWorkCameraFailed = 100;
    public static final int CHECK_PROGRESS_LocalAudioFail = 50;
    public static final int CHECK_PROGRESS_LocalPass = 40;
    public static final int CHECK_PROGRESS_ConnectionPass = 40;
    public static final int CHECK_PROGRESS_RemoteVideoChecking = 60;
    public static final int CHECK_PROGRESS_checkSucceed = 90;
    public static final int CHECK_PROGRESS_LocalAudioOrVideoPass = 10;
    public static final int CHECK_PROGRESS_LocalAudioChecking = 5;

    /**
     * Mic level at which the mic animation reaches its largest scale; higher levels are capped to
     * it in animateMicLevel.
     */
    private static final float MIN_PEAK_AUDIO_LEVEL = 0.005f;
    /**
     * Minimum gap in milliseconds between two mic animation restarts in onAudioLevel.
     */
    private static final int SOUND_ANIMATION_INTERVAL = 500;
    private static final float SOUND_ANIMATION_MAX_SCALE = 1.5f;
    private static final float SOUND_ANIMATION_MIN_SCALE = 1.0f;
    private static final int SOUND_ANIMATION_DURATION = 400;

    /**
     * Receives the result of the load started in getMediaStateFetcher and forwards it to
     * mediaStateFetchCallback, the controller's callback stored by fetchMediaState just before the
     * load begins.
     */
    ILoadTechcheckMediaStateHandler.ILoadMediaStateCallback mediaStateCallback = new ILoadTechcheckMediaStateHandler
            .ILoadMediaStateCallback() {
        @Override
        public void onSuccess(String accessKey, String attendanceToken, MediaState mediaState) {
            // The log collector can be set up only here, because it needs the attendance token
            // returned by the media state load. On failure without an attendance token, logging
            // falls back to android.util.Log.
            FMLog.initLogCollector(ClassroomContext.getUserBootstrapInfo().getEvcLoggingUrl(config.evcServerCode), attendanceToken);
            FMLog.startCollectLog();
            FMLog.getInstance().i(TAG, "loadMediaStateCallback onSuccess");
            mediaStateFetchCallback.onSuccess(mediaState);
        }

        @Override
        public void onFailure(String accessKey, String attendanceToken, String error) {
            // Without an attendance token the remote log collector cannot be set up, so the error
            // goes only to logcat.
            if (attendanceToken != null) {
                FMLog.initLogCollector(ClassroomContext.getUserBootstrapInfo().getEvcLoggingUrl(config.evcServerCode), attendanceToken);
                FMLog.startCollectLog();
                FMLog.getInstance().e(TAG, "loadMediaStateCallback onFailure" + error);
            } else {
                Log.e(TAG, "loadMediaStateCallback onFailure: " + error);
            }
            mediaStateFetchCallback.onFailure(error);
        }
    };
    /**
     * Status views, bound once in bindViews; their visibility is set only by setCheckState.
     */
    ImageView backButton;
    TextView statusHeader;  // 标题
    ProgressBar progressBar;
    ViewGroup statusDetailContainer;
    ViewGroup checkingLayout;
    ViewGroup micCheckingCameraLayout;
    ViewGroup succeedLayout;
    ViewGroup succeedEndLayout;
    ViewGroup cameraFailLayout;
    ViewGroup cameraFailEndLayout;
    ImageView micNormalIcon;
    ImageView micAnimationIcon;
    TextView gotItText;
    ImageView micFailedIcon;
    ViewGroup micFailedDetailContainer;
    ViewGroup micFailedMsgContainer;
    TextView recheckText;

    // 来电时静音本地音频, 通话结束后恢复
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Only the ringing and idle states act. Off-hook makes no change, so a mute set while
        // ringing lasts through the call. Idle unmutes whenever the controller reports muted,
        // whatever set the mute.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "CALL_STATE_RINGING");
                    if (!controller.isLocalAudioMuted()) {
                        Log.d(TAG, "phone get audio focus, disable audio");
                        controller.setLocalAudioMute(true);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "CALL_STATE_IDLE");
                    if (controller.isLocalAudioMuted()) {
                        Log.d(TAG, "phone release audio focus, enable audio");
                        controller.setLocalAudioMute(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Time of the last animateMicLevel call, used to throttle onAudioLevel; starts at 0 so the
     * first level always animates.
     */
    long lastLevelUpdateMillis = 0;
    /**
     * Running maximum of the levels passed to animateMicLevel.
     */
    double peakAudioLevel = 0;
    /**
     * Deserialized in onCreate; when it is null the activity finishes before any layout is set.
     */
    TechCheckConfigBase config;
    /**
     * Set to true at the start of every finish() call.
     */
    boolean finishing = false;
    /**
     * All listener callbacks and delayed steps run through this handler, so onDestroy can drop
     * pending state changes with one removeCallbacksAndMessages call.
     */
    Handler handler = new Handler();
    AudioManager audioManager;
    /**
     * Null until the first setCheckState; isCheckInProgress treats null as still checking.
     */
    CheckState checkState;
    ObjectAnimator scaleXAnimator;
    ObjectAnimator scaleYAnimator;
    AnimatorSet soundAnimatorSet;
    ObjectAnimator progressAnimator;

    /**
     * Null until permission is granted and the 200 ms delay has passed; each recheck replaces it
     * with a new instance, so callers check for null.
     */
    DefaultTechCheckController controller;
    // 各检测项的结果
    private CheckResult localAudioResult = CheckResult.None;
    private CheckResult localVideoResult = CheckResult.None;
    private CheckResult remoteAudioResult = CheckResult.None;
    private CheckResult remoteVideoResult = CheckResult.None;
    /**
     * Hosts for the local and remote video views, handed to the controller in createController.
     */
    ViewGroup localContainer, remoteContainer;
    /**
     * The controller's callback for the current media state load, replaced on each fetchMediaState
     * call.
     */
    private DefaultTechCheckController.IMediaStateCallback mediaStateFetchCallback;


    /**
     * A non-null saved state means the activity was recreated by the system; it finishes at once,
     * and because config is still null, finish() sets no result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //如果需要，savedInstanceState是一个保存之前状态的bundle；
        // 否则，它是null。
        if (savedInstanceState != null) {
            finish();
            return;
        }



        // 读取参数 参数是json  json 转 bean
        String configContent = getIntent().getStringExtra(INTENT_EXTRA_TechCheckConfig);
        String configClass = getIntent().getStringExtra(INTENT_EXTRA_TechCheckConfig_Class);
        // If the class name cannot be resolved, clazz stays null and the error is only printed.
        Class clazz = null;
        try {
            clazz = Class.forName(configClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        config = (TechCheckConfigBase) new Gson().fromJson(configContent, clazz);
        // Gson yields null for a null or empty JSON string, so a missing config extra ends here.
        if (config == null) {
            finish();
            return;
        }

        //根据检测状态设置页面显示 状态 包含多个检测项目的结果 全都检测完了 才显示success
        setContentView(R.layout.evc_classroom_techcheck_activity);

        // bindViews must run after config is loaded because it reads config.hideGoBack, and before
        // setCheckState because every state writes to the bound views.
        bindViews();
        setCheckState(CheckState.None);
        initNotificationManager(findViewById(R.id.popupNotificationLayout));
        // Connectivity changes are delivered to onNetworkChanged below.
        startMonitorConnectivity(true, false);

        AdobeTrackManager.getInstance().trackState("state.techcheck");

        // 检测音视频权限
        startPermissionCheck();
    }

    /**
     * Pauses local capture while the activity is in the background; before permission is granted
     * there is no controller to pause.
     */
    @Override
    protected void onPause() {
        Logger.d(TAG, "onPause");
        super.onPause();
        if(controller != null) {
            controller.setLocalVideoPause(true);
            controller.setLocalAudioPause(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        if(controller != null) {
            controller.setLocalVideoPause(false);
            controller.setLocalAudioPause(false);
        }
    }

    /**
     * Shared by onCreate and the recheck button. On success it waits 200 ms, builds a new
     * controller and starts the check. On failure it moves to LocalAudioFailed, which locks the
     * state until a later None.
     */
    private void startPermissionCheck() {
        checkAudioVideoPermission(new ICallback() {
                    @Override
                    public void onSuccess(Object result) {
                        runDelayed(new Runnable() {
                            @Override
                            public void run() {
                                createController();
                                startTechCheck();
                            }
                        }, 200);
                    }

                    @Override
                    public void onFailure(Object error) {
                        Logger.e(TAG, "check permission failed, finish!");
                        setCheckState(CheckState.LocalAudioFailed);
                    }
                }
        );
    }

    /**
     * The video views stay hidden; the controller is used for its check callbacks. setupAudio
     * switches the audio mode and registers the call listener for each new controller.
     */
    private void createController() {
        controller = new DefaultTechCheckController(localContainer, remoteContainer);
        controller.setVideoVisibility(false, false);
        controller.setClientType("EF Study Techcheck");
        controller.setTechCheckListener(techCheckListener);
        setupAudio();
    }

    /**
     * Pending posts are removed first so delayed steps such as CheckSucceedEnd cannot touch views
     * after destroy. The rest of the cleanup runs only when a controller was created, which also
     * guarantees setupAudio ran and audioManager is set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        handler.removeCallbacksAndMessages(null);
        if (controller != null) {
            stopController(null);
            setCheckState(CheckState.None);
            releaseAudio();
            stopMonitoringConnectivity();
            FMLog.stopCollectLog();
        }
    }

    /**
     * Binds views, wires the three buttons and prepares animators. It must run after config is
     * loaded.
     */
    private void bindViews() {
        localContainer = findViewById(R.id.local_container);  //显示摄像头和麦克
        remoteContainer = findViewById(R.id.remote_container);

        backButton = (ImageView) findViewById(R.id.img_back);
        statusHeader = (TextView) findViewById(R.id.tv_status_header);  // 标题区域
        progressBar = (ProgressBar) findViewById(R.id.progressbar_check_progress); // 进度条
        statusDetailContainer = (ViewGroup) findViewById(R.id.layout_status_detail_container);
        checkingLayout = (ViewGroup) findViewById(R.id.layout_status_checking);
        micCheckingCameraLayout = (ViewGroup) findViewById(R.id.layout_status_mic_work_checking_camera);
        succeedLayout = (ViewGroup) findViewById(R.id.layout_status_check_succeed);
        succeedEndLayout = (ViewGroup) findViewById(R.id.layout_status_check_succeed_end);
        cameraFailLayout = (ViewGroup) findViewById(R.id.layout_status_mic_work_camera_fail);
        cameraFailEndLayout = (ViewGroup) findViewById(R.id.layout_status_mic_work_camera_fail_end);

        micNormalIcon = (ImageView) findViewById(R.id.img_mic_normal);  // 麦克如何显示
        micAnimationIcon = (ImageView) findViewById(R.id.img_mic_animation);
        gotItText = (TextView) findViewById(R.id.tv_got_it);

        micFailedIcon = (ImageView) findViewById(R.id.img_mic_failed);
        micFailedDetailContainer = (ViewGroup) findViewById(R.id.layout_mic_failed_msg_detail);
        micFailedMsgContainer = (ViewGroup) findViewById(R.id.layout_mic_failed_msg);
        recheckText = (TextView) findViewById(R.id.tv_mic_failed_recheck);
        // Adds underline to the recheck text's existing paint flags rather than replacing them.
        recheckText.setPaintFlags(recheckText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);



        // Back stops the check and closes. The close action is tracked only when the check had
        // already finished, so its status value is a final state.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopController(null);
                // finish() then derives the result code from whatever state the check reached.
                if (!isCheckInProgress()) {
                    trackAdobeAction("action.close", "action.closestatus", checkState.getTrackState());
                }
                finish();
            }
        });
        /**
         * config.hideGoBack配置如果为true, 就隐藏返回按钮, 并把确认按钮的文字改为进入
         */
        if (config.hideGoBack) {
            backButton.setVisibility(View.GONE);
            gotItText.setText(TextProvider.getInstance().getString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_ENTER.toString()));
        }
        gotItText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //在没有检测完成的情况下, 有这个按钮能点击, 就要停止检测
                stopController(null);
                trackAdobeAction("action.done", "action.donestatus", checkState.getTrackState());
                finish();
            }
        });
        /**
         * 检测失败时显示的重检按钮
         */
        recheckText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "onClick RE-CHECK");
                trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckRecheck, null);
                stopController(new SingleCallback() {
                    @Override
                    public void invoke() {
                        Logger.d(TAG, "stopCheck callback");

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.d(TAG, "start RE-CHECK");
                                // checkState still holds the previous run's final state here, so
                                // the tracked status describes the check being repeated.
                                trackAdobeAction("action.recheck", "action.recheckstatus", checkState.getTrackState());
                                startPermissionCheck();
                            }
                        });
                    }
                });
            }
        });

        initAnimators();
    }

    /**
     * Prepare animators for mic level.
     */
    private void initAnimators() {
        // Targets set here are placeholders; animateMicLevel replaces both float ranges before
        // each start.
        scaleXAnimator = ObjectAnimator.ofFloat(micAnimationIcon, "scaleX", SOUND_ANIMATION_MAX_SCALE);
        scaleYAnimator = ObjectAnimator.ofFloat(micAnimationIcon, "scaleY", SOUND_ANIMATION_MAX_SCALE);

        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        scaleXAnimator.setInterpolator(decelerateInterpolator);
        scaleYAnimator.setInterpolator(decelerateInterpolator);

        soundAnimatorSet = new AnimatorSet();
        // Both axes scale together over 400 ms with deceleration.
        soundAnimatorSet.setDuration(SOUND_ANIMATION_DURATION).playTogether(scaleXAnimator, scaleYAnimator);

        // Holds a single target value, so each start animates from the bar's current progress to
        // the new value over one second.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
        progressAnimator.setDuration(1000);
    }

    /**
     * Scale runs from 1.0 at silence to 1.5 at MIN_PEAK_AUDIO_LEVEL or above. Example: level 0.002
     * gives 0.002 / 0.005 * 0.5 + 1.0 = 1.2; level 0.01 is capped to 0.005 and gives 1.5.
     */
    private void animateMicLevel(double level) {
        peakAudioLevel = Math.max(peakAudioLevel, level);
        Math.max(MIN_PEAK_AUDIO_LEVEL, peakAudioLevel);
        float scale = (float) ((level > MIN_PEAK_AUDIO_LEVEL ? MIN_PEAK_AUDIO_LEVEL : level) / MIN_PEAK_AUDIO_LEVEL * 0.5 + SOUND_ANIMATION_MIN_SCALE);
        scaleXAnimator.setFloatValues(SOUND_ANIMATION_MIN_SCALE, scale);
        scaleYAnimator.setFloatValues(SOUND_ANIMATION_MIN_SCALE, scale);
        soundAnimatorSet.start();
    }

    /**
     * Set audio mode of the device to MODE_IN_COMMUNICATION and listen for call state changes.
     */
    private void setupAudio() {
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Undoes setupAudio: normal audio mode and no more call state updates.
     */
    private void releaseAudio() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        phoneStateListener = null;
    }

    /**
     * Tech check client action for loading media state.
     */
    public DefaultTechCheckController.IMediaStateFetcher getMediaStateFetcher() {
        return new DefaultTechCheckController.IMediaStateFetcher() {
            @Override
            public void fetchMediaState(final DefaultTechCheckController.IMediaStateCallback callback) {
                mediaStateFetchCallback = callback;
                ClassroomContext.getLoadTechcheckStateInfoHandler().loadMediaStateInfo(RtcCheckActivity.this, config, mediaStateCallback);
            }
        };
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        if (config != null) {
            intent.putExtra(INTENT_EXTRA_EvcServerCode, config.evcServerCode);
            int resultCode = resolveResultCode();
            if (resultCode != TECH_CHECK_RESULT_CANCELED) {
                intent.putExtra(INTENT_EXTRA_TechCheckResult, resultCode);
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED);
            }
        }
        finishing = true;
        super.finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out);

        // Tracking runs after the activity is already finishing and uses the final checkState.
        trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckUnload, null);

        trackClassTracking();
    }

    /**
     * Examples: CheckSucceedEnd gives 1, AudioWorkCameraFailed gives 2, RemoteAudioFailed or
     * LocalMediaStartFailed gives 0, and CheckingRemote gives -1 because the check was still
     * running.
     */
    private int resolveResultCode() {
        if (checkState == CheckState.CheckSucceed || checkState == CheckState.CheckSucceedEnd) {
            return TECH_CHECK_RESULT_PASS_ALL;
        }

        if (checkState == CheckState.AudioWorkCameraFailed || checkState == CheckState.AudioWorkCameraFailedEnd) {
            return TECH_CHECK_RESULT_PASS_WITH_AUDIO_FAILED;
        }

        if (!isCheckInProgress()) {
            return TECH_CHECK_RESULT_FAILED;
        }

        return TECH_CHECK_RESULT_CANCELED;
    }

    /**
     * The four results are cleared so generateTrackData and the remote video decision see only
     * this run.
     */
    private void startTechCheck() {
        // reset states
        localAudioResult = CheckResult.None;
        localVideoResult = CheckResult.None;
        remoteAudioResult = CheckResult.None;
        remoteVideoResult = CheckResult.None;

        // On an invalid network the controller is never started. If LocalAudioFailed is already
        // set, setCheckState rejects ConnectionFailed and that state stays.
        if (isNetworkInvalid()) {
            setCheckState(CheckState.ConnectionFailed);
            return;
        }
        // None passes the failure lock in setCheckState, so after a failed run this resets the UI
        // and progress. If the state is already None, the call does nothing.
        setCheckState(CheckState.None);
        controller.start(getMediaStateFetcher());
        trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckStart, null);
    }

    /**
     * Builds the standard behavior map, adds class info only when a positive classId is
     * configured, and sends it asynchronously.
     */
    private void trackBehavior(EtownTrackingHelper.Behavior behavior, Map<String, String> behaviorData) {
        Map<String, String> map = EtownTrackingHelper.generateBehaviorData(
                getApplicationContext(),
                behavior,
                ClassroomContext.getUserBootstrapInfo().memberId,
                Session.getInstance().getUuid(),
                behaviorData);

        if (config != null && config.classId > 0) {
            EtownTrackingHelper.addClassInfoToBehaviorData(map, config.classId);
        }
        EtownTrackingService.getInstance().doBehaviorTrackingAsync(map);
    }

    /**
     * Sends class tracking only when the config names a class or start time and the check has
     * finished. Both success states and the camera-failed states return without sending, so only
     * failures are reported and the success flag sent is always false.
     */
    private void trackClassTracking() {

        Log.i(TAG, "Try doClassTrackingAsync");

        if (config == null) {
            return;
        }

        if (config.classId > 0 || config.classStartTime != null) {
            if (isCheckInProgress()) {
                return;
            }

            boolean techCheckIsSuccess = false;
            int classTrackingResult = EtownTrackingService.CLASS_TRACKING_PASS_ALL;
            switch (checkState) {
                case CheckSucceed:
                case CheckSucceedEnd:
                    techCheckIsSuccess = true;
                    break;
                case AudioWorkCameraFailedEnd:
                case AudioWorkCameraFailed:
                    techCheckIsSuccess = true;
                    classTrackingResult = EtownTrackingService.CLASS_TRACKING_PASS_WITH_REMOTE_VIDEO_FAIL;
                    break;
                case LocalAudioFailed:
                    classTrackingResult = EtownTrackingService.CLASS_TRACKING_LOCAL_AUDIO_FAIL;
                    break;
                case ConnectionFailed:
                    classTrackingResult = EtownTrackingService.CLASS_TRACKING_REMOTE_CONNECTION_FAIL;
                    break;
                case RemoteAudioFailed:
                    classTrackingResult = EtownTrackingService.CLASS_TRACKING_REMOTE_AUDIO_FAIL;
                    break;
                // Finished states without a mapping, such as LocalMediaStartFailed,
                // ConferenceStartFailed and RemoteVideoFailed, are sent with result 0.
                default:
                    classTrackingResult = 0;
                    break;
            }

            if (techCheckIsSuccess) {
                return;
            }

            Map<String, String> classTrackingMap =
                    EtownTrackingHelper.generateClassTrackingData(
                            ClassroomContext.getUserBootstrapInfo().memberId,
                            "S",
                            config.classId,
                            config.classStartTime,
                            config.fromClassType,
                            String.valueOf(techCheckIsSuccess),
                            String.valueOf(classTrackingResult),
                            config.evcServerCode);

            Log.i(TAG, "Process doClassTrackingAsync");
            EtownTrackingService.getInstance().doClassTrackingAsync(classTrackingMap);
        }
    }

    /**
     * With no controller yet, the callback is invoked at once so a recheck still proceeds.
     */
    private void stopController(final SingleCallback callback) {
        if (controller != null) {
            //结束检测 回调callback
            controller.stop(callback);
        } else {
            if (callback != null) {
                callback.invoke();
            }
        }
    }

    /**
     * Each callback only posts a Runnable, so results and state changes are applied on the
     * handler's thread in arrival order.
     */
    private DefaultTechCheckController.ITechCheckListener techCheckListener = new DefaultTechCheckController.ITechCheckListener() {

        // Only failure is handled here; a successful start shows up through audio levels and the
        // local check callbacks.
        @Override
        public void onLocalMediaStartComplete(final boolean isSuccess, final String linkDownMessage) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (!isSuccess) {
                        // The state is set before tracking so the failReason in generateTrackData
                        // names this failure, unless a locked failure state rejected the change.
                        setCheckState(CheckState.LocalMediaStartFailed);
                        Map<String, String> trackData = new HashMap<>();
                        trackData.put("linkDownMessage", (linkDownMessage == null ? "onLocalMediaStartFailed" : linkDownMessage));
                        trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckFail, generateTrackData(trackData, false));

                    }
                }
            });
        }

        /**
         * Called when the conference with the tech check service has started or failed to start.
         * On success, the remote checks begin.
         */
        @Override
        public void onConferenceStartComplete(final boolean isSuccess, final String linkDownMessage) {
            // Success moves to CheckingRemote, which keeps the current views and progress; failure
            // uses the shared connection failure screen.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (isSuccess) {
                        setCheckState(CheckState.CheckingRemote);
                    } else {
                        setCheckState(CheckState.ConferenceStartFailed);
                        Map<String, String> trackData = new HashMap<>();
                        trackData.put("linkDownMessage", (linkDownMessage == null ? "onConferenceStartFailed" : linkDownMessage));
                        trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckFail, generateTrackData(trackData, false));
                    }
                }
            });
        }


        /**
         * The result after using the mic sound analytics.
         */
        @Override
        public void onLocalAudioCheckComplete(final boolean isSuccess, final double outLevel) {
            // Records the local audio outcome and lets onLocalCheckResult decide the state once
            // both local results are in. A failure is also tracked here with the measured input
            // level.
            Log.i(TAG, "onLocalAudioCheckComplete, isSuccess=" + isSuccess);
            runOnUi(new Runnable() {     //切换到主线程处理回调
                @Override
                public void run() {
                    localAudioResult = isSuccess ? CheckResult.Succeed : CheckResult.Failed;
                    onLocalCheckResult();
                    if (!isSuccess) {
                        Map<String, String> trackData = new HashMap<>();
                        trackData.put("AudioInputLevel", Double.toString(outLevel));
                        trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckFail, generateTrackData(trackData, false));
                    }
                }
            });
        }

        @Override
        public void onLocalVideoCheckComplete(final boolean isSuccess) {
            Log.i(TAG, "onLocalVideoCheckComplete, isSuccess=" + isSuccess);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    localVideoResult = isSuccess ? CheckResult.Succeed : CheckResult.Failed;
                    onLocalCheckResult();
                }
            });
        }

        @Override
        public void onRemoteAudioCheckComplete(final boolean isSuccess, final double outLevel) {
            Log.i(TAG, "onRemoteAudioCheckComplete, isSuccess=" + isSuccess);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    remoteAudioResult = isSuccess ? CheckResult.Succeed : CheckResult.Failed;
                    if (remoteAudioResult == CheckResult.Succeed) {
                        setCheckState(CheckState.CheckingRemoteVideo);
                    } else {
                        setCheckState(CheckState.RemoteAudioFailed);
                    }
                    if (!isSuccess) {
                        Map<String, String> trackData = new HashMap<>();
                        trackData.put("AudioInputLevel", Double.toString(controller.getLocalPeakAudioLevel()));
                        trackData.put("AudioOutputLevel", Double.toString(outLevel));
                        trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckFail, generateTrackData(trackData, false));
                    }
                }
            });
        }

        @Override
        public void onRemoteVideoCheckComplete(final boolean isSuccess) {
            Log.i(TAG, "onRemoteVideoCheckComplete, isSuccess=" + isSuccess);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    remoteVideoResult = isSuccess && localVideoResult == CheckResult.Succeed ?
                            CheckResult.Succeed : CheckResult.Failed;
                    if (remoteVideoResult == CheckResult.Succeed) {
                        setCheckState(CheckState.CheckSucceed);
                        // The success screen shows 90 percent, jumps to 100 after one second, and
                        // switches to the final screen after two seconds.
                        runDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(CHECK_PROGRESS_checkFinished);
                            }
                        }, 1000);
                        runDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setCheckState(CheckState.CheckSucceedEnd);
                            }
                        }, 2000);
                        trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckPass, generateTrackData(null, true));
                    } else if (localVideoResult == CheckResult.Failed) {
                        setCheckState(CheckState.AudioWorkCameraFailed);
                        runDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setCheckState(CheckState.AudioWorkCameraFailedEnd);
                            }
                        }, 2000);
                        trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckPass, generateTrackData(null, true));
                    } else {
                        setCheckState(CheckState.RemoteVideoFailed);
                        trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckFail, generateTrackData(null, false));
                    }
                }
            });
        }

        @Override
        public void onAudioLevel(final double level) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (micAnimationIcon.getVisibility() != View.VISIBLE) {
                        return;
                    }

                    // The first level after a reset marks the start of the local check and moves
                    // progress to 5 percent.
                    if (checkState == CheckState.None) {
                        setCheckState(CheckState.CheckingLocal);
                        animateProgressTo(CHECK_PROGRESS_LocalAudioChecking);
                    }

                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - lastLevelUpdateMillis > SOUND_ANIMATION_INTERVAL) {
                        lastLevelUpdateMillis = currentTimeMillis;
                        animateMicLevel(level);
                    }
                }
            });
        }

        /**
         * Disconnect to the tech check server.
         */
        @Override
        public void onLinkDown(final String message) {
            Log.e(TAG, "onLinkDown");
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (!isCheckInProgress()) {
                        // the tech check is already finished, so ignore link down
                        return;
                    }
                    setCheckState(CheckState.ConnectionFailed);
                    Map<String, String> trackData = new HashMap<>();
                    trackData.put("linkDownMessage", (message == null ? "onLinkDown" : message));
                    trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckFail, generateTrackData(trackData, false));
                }
            });
        }
    };

    /**
     * Both helpers go through the same handler, which onDestroy clears.
     */
    private void runOnUi(Runnable runnable) {
        handler.post(runnable);
    }

    private void runDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }


    /**
     * While either local result is still None the state stays CheckingLocal at 10 percent. Once
     * both are in, audio alone decides: a passing mic moves to CheckingNetwork at 40 percent even
     * if the camera failed, and a failed mic ends the check and stops the controller.
     */
    private void onLocalCheckResult() {
        Log.d(TAG, "onLocalAudioVideoCheckResult");

        //没有检测完成的项 就是正在检测本项
        if (localAudioResult == CheckResult.None || localVideoResult == CheckResult.None) {
            setCheckState(CheckState.CheckingLocal);
            animateProgressTo(CHECK_PROGRESS_LocalAudioOrVideoPass);
        } else {//检测完成了
            if (localAudioResult == CheckResult.Succeed) {
                setCheckState(CheckState.CheckingNetwork);
                animateProgressTo(CHECK_PROGRESS_LocalPass);
            } else {//检测失败了
                setCheckState(CheckState.LocalAudioFailed);
                trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckFail, generateTrackData(null, false));
                // stop net check. 停下检测
                stopController(null);
            }
        }
    }

    /**
     * Restarts the shared animator, so a new target cancels any animation already running toward
     * an older one.
     */
    private void animateProgressTo(int toProgress) {
        progressAnimator.setIntValues(toProgress);
        progressAnimator.start();
    }

    /**
     * Central state transition; every state change in this activity goes through here.
     */
    private void setCheckState(CheckState state) {
        Log.i(TAG, "setCheckState:" + state);

        // Repeating the current state does nothing, so views are not redrawn and remote media is
        // not stopped twice.
        if (checkState == state) {
            return;
        }

        // ignore further state change if connection or local audio check has failed
        if (state != CheckState.None &&
                (checkState == CheckState.ConnectionFailed || checkState == CheckState.LocalAudioFailed)) {
            return;
        }


        checkState = state;
        // Each case sets every status view, so any state can follow any other without leftover
        // views. CheckingNetwork and CheckingRemote have no case and keep the current views.
        switch (state) {
            case None:
                statusHeader.setText(getBlurbString(BlurbEnum.RTC_PROMPT_KEEP_SPEAK));
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_rtc_check_blue));
                animateProgressTo(CHECK_PROGRESS_Start);
                checkingLayout.setVisibility(View.VISIBLE);
                micCheckingCameraLayout.setVisibility(View.INVISIBLE);
                succeedLayout.setVisibility(View.INVISIBLE);
                succeedEndLayout.setVisibility(View.INVISIBLE);
                cameraFailLayout.setVisibility(View.INVISIBLE);
                cameraFailEndLayout.setVisibility(View.INVISIBLE);
                micNormalIcon.setVisibility(View.VISIBLE);
                micNormalIcon.setBackgroundResource(R.drawable.techcheck_circle_grey);
                micAnimationIcon.setVisibility(View.VISIBLE);
                gotItText.setVisibility(View.INVISIBLE);
                micFailedIcon.setVisibility(View.INVISIBLE);
                micFailedDetailContainer.setVisibility(View.INVISIBLE);
                break;

            case CheckingLocal:
                statusHeader.setText(getBlurbString(BlurbEnum.RTC_PROMPT_KEEP_SPEAK));
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_rtc_check_blue));
                // leave it at current progress
                checkingLayout.setVisibility(View.VISIBLE);
                micCheckingCameraLayout.setVisibility(View.INVISIBLE);
                succeedLayout.setVisibility(View.INVISIBLE);
                succeedEndLayout.setVisibility(View.INVISIBLE);
                cameraFailLayout.setVisibility(View.INVISIBLE);
                cameraFailEndLayout.setVisibility(View.INVISIBLE);
                micNormalIcon.setVisibility(View.VISIBLE);
                micNormalIcon.setBackgroundResource(R.drawable.techcheck_circle_green);
                micAnimationIcon.setVisibility(View.VISIBLE);
                gotItText.setVisibility(View.INVISIBLE);
                micFailedIcon.setVisibility(View.INVISIBLE);
                micFailedDetailContainer.setVisibility(View.INVISIBLE);

                break;

            case LocalAudioFailed:
            case LocalMediaStartFailed:
                statusHeader.setText(getBlurbString(BlurbEnum.RTC_MIC_FAILED_TITLE));
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_rtc_check_red));
                animateProgressTo(CHECK_PROGRESS_LocalAudioFail);
                checkingLayout.setVisibility(View.INVISIBLE);
                micCheckingCameraLayout.setVisibility(View.INVISIBLE);
                succeedLayout.setVisibility(View.INVISIBLE);
                succeedEndLayout.setVisibility(View.INVISIBLE);
                cameraFailLayout.setVisibility(View.INVISIBLE);
                cameraFailEndLayout.setVisibility(View.INVISIBLE);
                micNormalIcon.setVisibility(View.INVISIBLE);
                micAnimationIcon.setVisibility(View.INVISIBLE);
                gotItText.setVisibility(View.INVISIBLE);
                micFailedIcon.setVisibility(View.VISIBLE);
                micFailedDetailContainer.setVisibility(View.VISIBLE);
                showMicFailedMessages(getBlurbString(BlurbEnum.RTC_MIC_FAILED_MSG_1),
                        getBlurbString(BlurbEnum.RTC_MIC_FAILED_MSG_2),
                        getBlurbString(BlurbEnum.RTC_MIC_FAILED_MSG_3));

                break;

            case CheckingRemoteVideo:
                statusHeader.setText("");
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_rtc_check_blue));
                animateProgressTo(CHECK_PROGRESS_RemoteVideoChecking);
                checkingLayout.setVisibility(View.INVISIBLE);
                micCheckingCameraLayout.setVisibility(View.VISIBLE);
                succeedLayout.setVisibility(View.INVISIBLE);
                succeedEndLayout.setVisibility(View.INVISIBLE);
                cameraFailLayout.setVisibility(View.INVISIBLE);
                cameraFailEndLayout.setVisibility(View.INVISIBLE);
                micNormalIcon.setVisibility(View.VISIBLE);
                micNormalIcon.setBackgroundResource(R.drawable.techcheck_circle_green);
                micAnimationIcon.setVisibility(View.VISIBLE);
                gotItText.setVisibility(View.INVISIBLE);
                micFailedIcon.setVisibility(View.INVISIBLE);
                micFailedDetailContainer.setVisibility(View.INVISIBLE);

                break;

            case CheckSucceed:
                statusHeader.setText("");
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_rtc_check_blue));
                progressBar.setProgress(CHECK_PROGRESS_checkSucceed);
                checkingLayout.setVisibility(View.INVISIBLE);
                micCheckingCameraLayout.setVisibility(View.INVISIBLE);
                succeedLayout.setVisibility(View.VISIBLE);
                succeedEndLayout.setVisibility(View.INVISIBLE);
                cameraFailLayout.setVisibility(View.INVISIBLE);
                cameraFailEndLayout.setVisibility(View.INVISIBLE);
                micNormalIcon.setVisibility(View.VISIBLE);
                micNormalIcon.setBackgroundResource(R.drawable.techcheck_circle_green);
                micAnimationIcon.setVisibility(View.VISIBLE);
                gotItText.setVisibility(View.INVISIBLE);
                micFailedIcon.setVisibility(View.INVISIBLE);
                micFailedDetailContainer.setVisibility(View.INVISIBLE);
                break;

            case CheckSucceedEnd:
                statusHeader.setText(TextProvider.getInstance().getString(BlurbEnum.RTC_SUCCESS_PERFECT_CONDITION.toString()));
                progressBar.setVisibility(View.INVISIBLE);
                checkingLayout.setVisibility(View.INVISIBLE);
                micCheckingCameraLayout.setVisibility(View.INVISIBLE);
                succeedLayout.setVisibility(View.INVISIBLE);
                succeedEndLayout.setVisibility(View.VISIBLE);
                cameraFailLayout.setVisibility(View.INVISIBLE);
                cameraFailEndLayout.setVisibility(View.INVISIBLE);
                micNormalIcon.setVisibility(View.VISIBLE);
                micNormalIcon.setBackgroundResource(R.drawable.techcheck_circle_green);
                micAnimationIcon.setVisibility(View.VISIBLE);
                gotItText.setVisibility(View.VISIBLE);
                micFailedIcon.setVisibility(View.INVISIBLE);
                micFailedDetailContainer.setVisibility(View.INVISIBLE);
                break;

            case AudioWorkCameraFailed:
                statusHeader.setText(getBlurbString(BlurbEnum.RTC_CANT_CONNECT_FRONT_CAMERA));
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_rtc_check_yellow));
                animateProgressTo(CHECK_PROGRESS_AudioWorkCameraFailed);
                checkingLayout.setVisibility(View.INVISIBLE);
                micCheckingCameraLayout.setVisibility(View.INVISIBLE);
                succeedLayout.setVisibility(View.INVISIBLE);
                succeedEndLayout.setVisibility(View.INVISIBLE);
                cameraFailLayout.setVisibility(View.VISIBLE);
                cameraFailEndLayout.setVisibility(View.INVISIBLE);
                micNormalIcon.setVisibility(View.VISIBLE);
                micAnimationIcon.setVisibility(View.INVISIBLE);
                gotItText.setVisibility(View.INVISIBLE);
                micFailedIcon.setVisibility(View.INVISIBLE);
                micFailedDetailContainer.setVisibility(View.INVISIBLE);

                break;

            case AudioWorkCameraFailedEnd:
                statusHeader.setText("");
                progressBar.setVisibility(View.INVISIBLE);
                checkingLayout.setVisibility(View.INVISIBLE);
                micCheckingCameraLayout.setVisibility(View.INVISIBLE);
                succeedLayout.setVisibility(View.INVISIBLE);
                succeedEndLayout.setVisibility(View.INVISIBLE);
                cameraFailLayout.setVisibility(View.INVISIBLE);
                cameraFailEndLayout.setVisibility(View.VISIBLE);
                micNormalIcon.setVisibility(View.VISIBLE);
                micAnimationIcon.setVisibility(View.INVISIBLE);
                gotItText.setVisibility(View.VISIBLE);
                micFailedIcon.setVisibility(View.INVISIBLE);
                micFailedDetailContainer.setVisibility(View.INVISIBLE);
                break;

            case ConnectionFailed:
            case RemoteAudioFailed:
            case ConferenceStartFailed:
            case RemoteVideoFailed:
                statusHeader.setText(getBlurbString(BlurbEnum.RTC_CONN_NOT_STABLE_TITLE));
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_rtc_check_red));
                animateProgressTo(CHECK_PROGRESS_ConnectionFail);
                checkingLayout.setVisibility(View.INVISIBLE);
                micCheckingCameraLayout.setVisibility(View.INVISIBLE);
                succeedLayout.setVisibility(View.INVISIBLE);
                succeedEndLayout.setVisibility(View.INVISIBLE);
                cameraFailLayout.setVisibility(View.INVISIBLE);
                cameraFailEndLayout.setVisibility(View.INVISIBLE);
                micNormalIcon.setVisibility(View.INVISIBLE);
                micAnimationIcon.setVisibility(View.INVISIBLE);
                gotItText.setVisibility(View.INVISIBLE);
                micFailedIcon.setVisibility(View.VISIBLE);
                micFailedDetailContainer.setVisibility(View.VISIBLE);
                showMicFailedMessages(getBlurbString(BlurbEnum.RTC_CONN_NOT_STABLE_MSG_1),
                        getBlurbString(BlurbEnum.RTC_CONN_NOT_STABLE_MSG_2));

                break;

            default:
                break;
        }

        // Leaving the in-progress states stops remote media and RTP monitoring. This includes
        // success, so the delayed End states run this step again.
        if (!isCheckInProgress()) {
            if (controller != null) {
                controller.stopRemoteMedia(null);
            }
            MediaRTPMonitor.getInstance().stopMonitoring();
        }
    }

    /**
     * @param messages The number of messages must be 2 or 3.
     */
    private void showMicFailedMessages(String... messages) {
        RtcSequencedTextView messageView1 = micFailedMsgContainer.findViewById(R.id.tv_mic_failed_msg_line_1);
        RtcSequencedTextView messageView2 = micFailedMsgContainer.findViewById(R.id.tv_mic_failed_msg_line_2);
        RtcSequencedTextView messageView3 = micFailedMsgContainer.findViewById(R.id.tv_mic_failed_msg_line_3);

        if (messages.length == 3) {
            messageView1.setSequenceAndMsg("1. ", messages[0]);
            messageView2.setSequenceAndMsg("2. ", messages[1]);
            messageView3.setVisibility(View.VISIBLE);
            messageView3.setSequenceAndMsg("3. ", messages[2]);
        } else if (messages.length == 2) {
            messageView1.setSequenceAndMsg("1. ", messages[0]);
            messageView2.setSequenceAndMsg("2. ", messages[1]);
            messageView3.setVisibility(View.GONE);
        }
    }

    /**
     * description becomes failReason in generateTrackData; trackState is the status value sent
     * with Adobe actions. Several states share a trackState, such as the NetworkCheck states.
     */
    public enum CheckState {
        None("None", "None"),
        CheckingLocal("Checking local", "LocalCheck"),
        CheckingNetwork("Checking network", "NetworkCheck"),
        CheckingRemote("Checking remote", "NetworkCheck"),
        CheckingRemoteVideo("Checking remote video", "NetworkCheck"),
        CheckSucceed("Check succeed", "Perfect"),
        CheckSucceedEnd("Check succeed end", "Perfect"),
        LocalMediaStartFailed("Local media start failed", "NetworkCheck"),
        ConferenceStartFailed("Conference start failed", "NetworkCheck"),
        LocalAudioFailed("Local audio check failed", "AudioFailed"),
        ConnectionFailed("Connection check failed", "NetworkFailed"),
        RemoteAudioFailed("Remote audio check failed", "NetworkFailed"),
        RemoteVideoFailed("Remote video check failed", "NetworkFailed"),
        AudioWorkCameraFailed("Audio work without camera", "AudioOnly"),
        AudioWorkCameraFailedEnd("Audio work without camera end", "AudioOnly");

        private String description;
        private String trackState;

        CheckState(String description, String trackState) {
            this.description = description;
            this.trackState = trackState;
        }

        public String getDescription() {
            return description;
        }

        public String getTrackState() {
            return trackState;
        }
    }

    /**
     * None means the controller has not yet reported that check in this run.
     */
    enum CheckResult {
        None,
        Succeed,
        Failed
    }

    /**
     * Builds the failure or pass payload: the four check results, the current state as failReason,
     * then the extra entries, then RTP metrics when requested. Later entries replace earlier ones
     * with the same key, so RTP metrics win over both.
     */
    public Map<String, String> generateTrackData(Map<String, String> trackData, boolean addRtpMetrics) {
        Map<String, String> map = new HashMap<>();
        map.put("LocalAudioCheck", localAudioResult.name());
        map.put("LocalVideoCheck", localVideoResult.name());
        map.put("RemoteAudioCheck", remoteAudioResult.name());
        map.put("RemoteVideoCheck", remoteVideoResult.name());

        map.put("failReason", checkState.getDescription());

        if (trackData != null && trackData.size() > 0) {
            map.putAll(trackData);
        }

        if (addRtpMetrics) {
            map.putAll(MediaRTPMonitor.getInstance().getMonitoringData());
        }
        return map;
    }

    /**
     * Sends one Adobe action with a single attribute.
     */
    private void trackAdobeAction(String act, String key, String value) {
        Map<String, Object> attr = new HashMap<>();
        attr.put(key, value);
        AdobeTrackManager.getInstance().trackAction(act, attr);
    }

    /**
     * Acts only while checking: the state is set first so the tracked failReason reads Connection
     * check failed, then the controller is stopped.
     */
    @Override
    public void onNetworkChanged(ConnectivityStateEvent event) {
        if (isNetworkInvalid() && isCheckInProgress()) {
            setCheckState(CheckState.ConnectionFailed);
            Map<String, String> trackData = new HashMap<>();
            trackData.put("linkDownMessage", "onNetworkChanged invalid network");
            trackBehavior(EtownTrackingHelper.Behavior.EvcTechCheckFail, generateTrackData(trackData, false));
            stopController(null);
        }
    }

    /**
     * Invalid means connected to a non-Wi-Fi network while the app preference allows Wi-Fi only.
     */
    private boolean isNetworkInvalid() {
        return Utils.isNetworkAvailableAndNotWifi(this) && AppPreference.getInstance().isOnlyWifi();
    }

    /**
     * A null state counts as in progress. LocalMediaStartFailed and ConferenceStartFailed are not
     * listed, so they count as finished.
     */
    private boolean isCheckInProgress() {
        return checkState == null ||
                checkState == CheckState.None ||
                checkState == CheckState.CheckingLocal ||
                checkState == CheckState.CheckingNetwork ||
                checkState == CheckState.CheckingRemote ||
                checkState == CheckState.CheckingRemoteVideo;
    }

}
