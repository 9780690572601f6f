/*
 * Shows the group-lesson booking screen and lets the student enter the current class. A refresh
 * runs three Retrofit requests in a fixed chain: weekly topics, then the group-lesson context,
 * then the current class. Each request starts only from the previous one's success callback, and
 * the three responses are kept in fields. applyLoadedData and refreshCountDown read those fields
 * to pick which panel is shown, and a Handler message re-runs the countdown check at the next time
 * boundary. Entering a class goes through the host activity's permission check and, when needed, a
 * tech-check dialog sequence, then launches RotateActivity with a JSON join request.
 */
package com.ef.evc2015.mybooking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ef.evc.classroom.ClassroomConstants;
import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.dialogs.AbstractDialogListener;
import com.ef.evc.classroom.tracking.AdobeTrackManager;
import com.ef.evc.classroom.tracking.EtownTrackingHelper;
import com.ef.evc.classroom.tracking.EtownTrackingService;
import com.ef.evc2015.EFApplication;
import com.ef.evc2015.R;
import com.ef.evc2015.blurb.CultureCodeMapper;
import com.ef.evc2015.gl.BilingualAndAdobeInfoView;
import com.ef.evc2015.gl.EnterClassCountDownView;
import com.ef.evc2015.gl.GLSurveyEntryView;
import com.ef.evc2015.gl.RecordClassOption;
import com.ef.evc2015.gl.RecordClassOptionView;
import com.ef.evc2015.gl.TodayTopicView;
import com.ef.evc2015.gl.VideoClassOption;
import com.ef.evc2015.gl.VideoClassOptionView;
import com.ef.evc2015.gl.WeeklyScheduleView;
import com.ef.evc2015.gl.web.GLWebService;
import com.ef.evc2015.gl.web.GetGLContextResponse;
import com.ef.evc2015.gl.web.GetWeeklyTopicResponse;
import com.ef.evc2015.gl.web.JoinGLClassRequest;
import com.ef.evc2015.gl.web.LoadGLClassResponse;
import com.ef.evc2015.notification.TopBarNotification;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.rtccheck.TechCheckConfig;
import com.ef.evc2015.rtccheck.TechCheckState;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.DeviceSupport;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;
import com.ef.evc2015.view.MySwipeRefreshLayout;
import com.ef.evc2015.view.TapToRefreshView;
import com.ef.evc2015.web.BaseWebCallBack;
import com.ef.evc2015.web.RotateActivity;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The hosting activity must implement ClassSurveyDelegate, because onCreateView casts it and every
 * permission, tech-check, survey and notification action goes through that host.
 */
public class GLFragment extends Fragment {
    private static final String TAG = "GLFragment";
    public static GLFragment newInstance() {
        return new GLFragment();
    }

    MySwipeRefreshLayout swipeRefresh;
    VideoClassOptionView videoOptionView;
    RecordClassOptionView recordOptionView;
    View emptyAreaView;
    ViewGroup lowerPartLayout;
    ViewGroup availableClassInfoLayout;
    TextView availableClassNumText;
    WeeklyScheduleView weeklyScheduleView;

    GLSurveyEntryView surveyEntryView;
    ClassSurveyDelegate host;

    GLWebService glWebService;
    BootstrapResponse.EtownApi etownApi;

    Call<GetWeeklyTopicResponse> weeklyTopicsCall;
    Call<GetGLContextResponse> glContextCall;
    Call<LoadGLClassResponse> loadClassCall;

    GetGLContextResponse glContextResponse;
    LoadGLClassResponse loadClassResponse;
    GetWeeklyTopicResponse weeklyTopicsResponse;

    TapToRefreshView tapToRefreshView;
    TodayTopicView todayTopicView;
    ViewGroup noClassLayout;
    ViewGroup notEnoughCouponLayout;
    ViewGroup classClosedLayout;
    ViewGroup middleLayout;
    EnterClassCountDownView enterClassCountDownView;
    BilingualAndAdobeInfoView bilingualInfoView;

    VideoClassOption videoClassOption = new VideoClassOption();
    RecordClassOption recordClassOption = new RecordClassOption();

    /**
     * Holds the SystemClock.elapsedRealtime value from when the class response arrived.
     * secondsToClassStart and secondsToClassFreeze subtract the time elapsed since then from the
     * server's countdowns.
     */
    long loadTimeMillis = 0;
    /**
     * Stays false until the first full load succeeds. Once true, load errors show a top-bar notice
     * over the old content instead of the tap-to-refresh panel.
     */
    boolean contentLoaded = false;
    /**
     * Set while the enter-class permission request is pending, so a second tap before the callback
     * arrives is ignored.
     */
    boolean enterInProgress = false;
    boolean active = false;
    /**
     * Set when a survey should be offered but the fragment is not active. showPendingSurvey shows
     * the survey and clears the flag once setActive(true) arrives.
     */
    boolean surveyPending = false;

    /**
     * 3600 * 11 + 60 * 30 = 41400 seconds, which is 11 h 30 min. A class starting further away
     * than this is shown as "no class available" rather than "closed".
     */
    private static final long CLASS_AVAILABLE_TIME_THRESHOLD = 3600 * 11 + 60 * 30;

    private static final String KEY_IS_CROC = "isCROC";
    /**
     * When true, the class request uses the bootstrap crocLevel and the CROC query value, and
     * applyNoEvcClass replaces the normal layout. The value survives recreation through the saved
     * instance state.
     */
    boolean crocMode = false;

    private static final String QUERY_PARAM_CROC = "CROC";

    private static final int MSG_REFRESH_CLASS_STATUS = 100;
    /**
     * The no-argument Handler posts to the looper of the thread that builds the fragment. onPause
     * removes all of its messages, so the countdown stops while the screen is paused, and onResume
     * starts it again.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_CLASS_STATUS) {
                refreshCountDown();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.i(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_gl_bookings, container, false);

        swipeRefresh = (MySwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh_gl);
        tapToRefreshView = (TapToRefreshView) rootView.findViewById(R.id.layout_tap_to_refresh);
        todayTopicView = (TodayTopicView) rootView.findViewById(R.id.v_today_topic_info);
        noClassLayout = (ViewGroup) rootView.findViewById(R.id.layout_no_class_available);
        notEnoughCouponLayout = (ViewGroup) rootView.findViewById(R.id.layout_not_enough_coupon);
        classClosedLayout = (ViewGroup) rootView.findViewById(R.id.layout_class_is_closed);
        middleLayout = (ViewGroup) rootView.findViewById(R.id.layout_middle_part);
        enterClassCountDownView = (EnterClassCountDownView) rootView.findViewById(R.id.v_enterclass_countdown);
        bilingualInfoView = (BilingualAndAdobeInfoView) rootView.findViewById(R.id.v_bilingual_info);
        videoOptionView = (VideoClassOptionView) rootView.findViewById(R.id.v_teacher_video_option);
        recordOptionView = (RecordClassOptionView) rootView.findViewById(R.id.v_record_class_option);
        emptyAreaView = rootView.findViewById(R.id.v_empty_area);
        lowerPartLayout = (ViewGroup) rootView.findViewById(R.id.layout_lower_part);
        availableClassInfoLayout = (ViewGroup) rootView.findViewById(R.id.layout_available_class_info);
        availableClassNumText = (TextView) rootView.findViewById(R.id.tv_available_class_num);
        weeklyScheduleView = (WeeklyScheduleView) rootView.findViewById(R.id.v_weekly_schedule);
        surveyEntryView = (GLSurveyEntryView) rootView.findViewById(R.id.v_gl_survey_entry);

        enterClassCountDownView.setEnterClassOnClickListener(enterClickListener);
        surveyEntryView.setCallback(surveyCallback);
        // The cast throws ClassCastException if the activity does not implement
        // ClassSurveyDelegate.
        host = (ClassSurveyDelegate) getActivity();

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        swipeRefresh.setScrollableChild(scrollView);

        // Hides the content panels until the first load fills them, and wires swipe and tap
        // refresh to loadClass.
        initViews();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.i(TAG, "onViewCreated");

        // loadWeeklyTopics and the later requests use glWebService and etownApi, so a load must
        // not start before this method has run. onResume comes after it in the fragment lifecycle.
        glWebService = RetrofitManager.build(User.getCurrentUser().getEtownDomain(), 60).create(GLWebService.class);
        etownApi = User.getCurrentUser().bootstrapResponse.etownApi;
    }

    /**
     * Starts only the first request of the chain. The spinner is turned off by whichever step
     * fails, or by applyLoadedData at the end.
     */
    public void loadClass() {
        Logger.i(TAG, "loadClass");
        setRefreshing(true);
        loadWeeklyTopics();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(TAG, "onPause");
        // The null token removes every pending message and runnable, including the delayed survey
        // re-show posted by onSurveyResult.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
        // On the first resume both responses are null, so the full chain loads. Later, when a
        // class and a coupon are already known, only the countdown is recomputed from the elapsed
        // time, without a network request.
        if (hasAvailableClass() && hasCoupon()) {
            refreshCountDown();
        }else {
            loadClass();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelCall(weeklyTopicsCall);
        cancelCall(glContextCall);
        cancelCall(loadClassCall);
    }

    /**
     * The new mode takes effect on the next loadGlClass. A saved instance state restored in
     * onActivityCreated overrides it.
     */
    public void setOrientationClass(boolean crocMode){
        this.crocMode = crocMode;
    }
    @Override
    public void onActivityCreated(@Nullable  Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores crocMode after recreation, replacing any value set through setOrientationClass
        // before this point.
        if (savedInstanceState != null) {
            crocMode = savedInstanceState.getBoolean(KEY_IS_CROC, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_CROC, crocMode);
    }

    private void cancelCall(Call<?> call) {
        if (call != null) {
            call.cancel();
        }
    }

    private void loadWeeklyTopics() {
        // While a request is in flight, further refreshes are dropped rather than queued. Each
        // callback clears the field so that a later refresh can run.
        if (weeklyTopicsCall != null) {
            return;
        }
        weeklyTopicsCall = glWebService.getWeeklyTopics(etownApi.getWeeklyTopicsUrl, User.getCurrentUser().getAuthenticationHeader(), CultureCodeMapper.getLanguageCode(EFApplication.getContext()));
        weeklyTopicsCall.enqueue(new BaseWebCallBack<GetWeeklyTopicResponse>(getActivity()) {
            @Override
            public void onResponse(Call<GetWeeklyTopicResponse> call, Response<GetWeeklyTopicResponse> response) {
                if(handleCommonScene(call, response)) return;
                Logger.i(TAG, "getWeeklyTopics, onResponse, " + response.message());
                if (response.isSuccessful()) {
                    weeklyTopicsResponse = response.body();
                    // On success the chain continues to the context request. The spinner stays on
                    // until the class response has been applied.
                    loadGlContext();
                } else {
                    setRefreshing(false);
                    showLoadError();
                }
                // Cleared after chaining: loadGlContext checks only its own call field, so the
                // order here does not block the next step.
                weeklyTopicsCall = null;
            }
            @Override
            public void onFailure(Call<GetWeeklyTopicResponse> call, Throwable t) {
                Logger.e(TAG, "getWeeklyTopics, onFailure", t);
                setRefreshing(false);
                showLoadError();
                weeklyTopicsCall = null;
            }
        });
    }

    private void loadGlContext() {
        if (glContextCall != null) {
            return;
        }
        glContextCall = glWebService.getGLContext(etownApi.getGroupLessonContextUrl, User.getCurrentUser().getAuthenticationHeader());
        glContextCall.enqueue(new BaseWebCallBack<GetGLContextResponse>(getActivity()) {
            @Override
            public void onResponse(Call<GetGLContextResponse> call, Response<GetGLContextResponse> response) {
                if(handleCommonScene(call, response)) return;
                Logger.i(TAG, "getGLContext, onResponse, " + response.message());
                if (response.isSuccessful()) {
                    // The class request below reads studentCourse.academicLevel from this
                    // response, which is why the context must load before the class.
                    glContextResponse = response.body();
                    loadGlClass();
                } else {
                    setRefreshing(false);
                    showLoadError();
                }
                glContextCall = null;
            }
            @Override
            public void onFailure(Call<GetGLContextResponse> call, Throwable t) {
                Logger.e(TAG, "getGLContext, onFailure", t);
                setRefreshing(false);
                showLoadError();
                glContextCall = null;
            }
        });
    }

    private void loadGlClass() {
        if (loadClassCall != null) {
            return;
        }
        Log.d(TAG,"loadGLClass isCROC: " + crocMode);
        // Zeroed only when no class has been loaded yet. A loaded class keeps its base time until
        // the new class response arrives and replaces it.
        if (loadClassResponse == null) {
            loadTimeMillis = 0;
        }
        // In CROC mode the level is the bootstrap crocLevel and the last argument is "CROC".
        // Otherwise the level is the academic level of the student's course and the last argument
        // is an empty string.
        loadClassCall = glWebService.loadGLClass(etownApi.getGroupLessonClassesUrl, User.getCurrentUser().getAuthenticationHeader(),
                CultureCodeMapper.getLanguageCode(EFApplication.getContext()),
                crocMode?User.getCurrentUser().bootstrapResponse.userContext.crocLevel:glContextResponse.studentCourse.academicLevel,
                crocMode?QUERY_PARAM_CROC:"");
        loadClassCall.enqueue(new BaseWebCallBack<LoadGLClassResponse>(getActivity()) {
            @Override
            public void onResponse(Call<LoadGLClassResponse> call, Response<LoadGLClassResponse> response) {
                if(handleCommonScene(call, response)) return;
                // The callback can arrive after the fragment is detached. Returning here keeps it
                // from touching views or the context.
                if(!isAdded()){
                    Logger.w(TAG, "GL fragment is not added!");
                    return;
                }
                Logger.i(TAG, "loadGLClass, onResponse, " + response.message());
                if (response.isSuccessful()) {
                    loadClassResponse = response.body();
                    // Starts the local clock for the new countdown values. elapsedRealtime is
                    // monotonic and counts deep sleep, so wall-clock changes do not affect the
                    // remaining seconds.
                    loadTimeMillis = SystemClock.elapsedRealtime();
                    applyLoadedData();
                } else {
                    setRefreshing(false);
                    showLoadError();
                }
                loadClassCall = null;
            }
            @Override
            public void onFailure(Call<LoadGLClassResponse> call, Throwable t) {
                Logger.e(TAG, "loadGLClass, onFailure", t);
                setRefreshing(false);
                showLoadError();
                loadClassCall = null;
            }
        });
    }

    private void applyLoadedData() {
        setRefreshing(false);
        // A successful HTTP response can still carry a null body, so each of the three stored
        // responses is checked before any is read.
        if (glContextResponse == null || loadClassResponse == null ||
                weeklyTopicsResponse == null) {
            showLoadError();
            return;
        }

        if (!contentLoaded) {
            contentLoaded = true;
        }
        // Clears the message panels left by the previous state before this pass chooses a new one.
        resetLayout();

        // CROC mode skips the survey, the bilingual choice, the weekly schedule and the coupon
        // info.
        if(crocMode){
            applyNoEvcClass();
            return;
        }

        // A survey is offered only for a class the host has not recorded as dismissed. It is shown
        // now if the fragment is active, otherwise when setActive(true) arrives.
        if (loadClassResponse.classForSurvey != null &&
                !host.isClassSurveyDismissed("GL", loadClassResponse.classForSurvey.classId)) {
            surveyPending = true;
            showPendingSurvey();
            surveyEntryView.setClassInfo(loadClassResponse.classForSurvey);
        }

        if (hasAvailableClass() ) {
            todayTopicView.setTopic(loadClassResponse.topic);

            if (weeklyTopicsResponse != null && weeklyTopicsResponse.topics != null) {
                weeklyScheduleView.fillSchedule(weeklyTopicsResponse.topics);
            }

            weeklyScheduleView.setToday(loadClassResponse.topic.date);

            // setup bilingual info
            bilingualInfoView.setVisibility(View.VISIBLE);
            // The chain picks one info type. No EVC class gives AdobeOnly. Both bilingual and
            // normal categories give the switch, preset to the context's default. Bilingual only
            // gives OnlyBilingual. Normal only with schedule tips gives NoBilingual with those
            // tips. Any other case hides the view. For example, 2 bilingual and 0 normal
            // categories with an EVC class gives OnlyBilingual.
            if (!hasEvcClass()) {
                bilingualInfoView.setType(BilingualAndAdobeInfoView.Type.AdobeOnly);
            } else if (hasBilingualCategories() && hasNormalCategories()) {
                bilingualInfoView.setType(BilingualAndAdobeInfoView.Type.SwitchBilingual);
                bilingualInfoView.setBilingualSwitch(glContextResponse.isDefaultBilingual);
            } else if (hasBilingualCategories()) {
                bilingualInfoView.setType(BilingualAndAdobeInfoView.Type.OnlyBilingual);
            } else if (glContextResponse.hasBilingualScheduleTips) {
                bilingualInfoView.setType(BilingualAndAdobeInfoView.Type.NoBilingual);
                bilingualInfoView.setBilingualScheduleTips(glContextResponse.bilingualScheduleTips);
            } else {
                bilingualInfoView.setVisibility(View.GONE);
            }

            if (hasEvcClass()) {
                setupVideoOption();
                setupRecordOption(glContextResponse.enableGLRecord, glContextResponse.defaultGLRecordOption);
            }
            // Only phones resize the middle panels to fill the space left on screen.
            if (DeviceSupport.isPhoneDevice(EFApplication.getContext())) {
                adjustPlaceholderHeight();
            }

            // setup count down
            refreshCountDown();

            // setup coupon info
            if (glContextResponse.hasCoupon()) {
                // The countdown check has already run, so the no-coupon panel set below replaces
                // whichever panel it chose. Unlimited coupons hide the count with INVISIBLE, which
                // keeps its space. A limited count shows couponLeft.
                if (glContextResponse.hasUnlimitedCoupon()) {
                    availableClassInfoLayout.setVisibility(View.INVISIBLE);
                } else {
                    availableClassInfoLayout.setVisibility(View.VISIBLE);
                    availableClassNumText.setText(String.valueOf(glContextResponse.couponLeft));
                }
            } else {
                availableClassInfoLayout.setVisibility(View.VISIBLE);
                availableClassNumText.setText("0");
                showNoCouponLayout(true);
            }
        } else {
            // Without an available class, the topic, middle and lower parts are hidden and only
            // the no-class panel remains.
            showNoClassLayout(true);
        }
    }

    /**
     * CROC layout: the topic without its title, no bilingual, coupon or weekly-schedule views, and
     * a record option that is always hidden through setupRecordOption(false, false).
     */
    private void applyNoEvcClass() {
        if (hasAvailableClass()) {
            todayTopicView.setTopic(loadClassResponse.topic);
            todayTopicView.hideTitle();

            bilingualInfoView.setVisibility(View.GONE);
            if (hasEvcClass()) {
                setupVideoOption();
                setupRecordOption(false, false);
            }

            availableClassInfoLayout.setVisibility(View.GONE);
            weeklyScheduleView.setVisibility(View.GONE);

            refreshCountDown();
        }else{
            showNoClassLayout(true);
        }
    }

    /**
     * Chooses one of three bands from the seconds to class start, and while the class is not yet
     * frozen schedules the next check at the band's boundary. With a preOpenClassThreshold of 300:
     * 120 s shows the enter countdown and rechecks at freeze time; 1000 s shows the closed panel
     * and rechecks in 700 s; 50000 s shows no class and rechecks in 8600 s.
     */
    private void refreshCountDown() {
        Logger.i(TAG, "refreshEnterClassCountDownStatus");
        long secondsToFreeze = secondsToClassFreeze();
        if (secondsToFreeze > 0) {
            long secondsToStart = secondsToClassStart();
            long nextCheckDelta=0;
            // secondsToClassStart returns 0 when the server value is not positive and can go
            // negative after the start, so a class already under way also falls into this first
            // band.
            if (secondsToStart <= glContextResponse.preOpenClassThreshold) {
                resetLayout();
                Logger.d(TAG, "set seconds to class start:" + secondsToStart);
                enterClassCountDownView.setSecondsToClassStart(secondsToStart);
                enterClassCountDownView.setHasEvcClass(hasEvcClass());
                // The next check is due when entry freezes. At that point secondsToFreeze is no
                // longer positive, and the else branch reloads.
                nextCheckDelta = secondsToClassFreeze();
            } else if(secondsToStart >  glContextResponse.preOpenClassThreshold &&
                    secondsToStart <= CLASS_AVAILABLE_TIME_THRESHOLD) {
                showClassClosedLayout(true);
                nextCheckDelta = secondsToStart -  glContextResponse.preOpenClassThreshold;
            }else{
                showNoClassLayout(true);
                nextCheckDelta = secondsToStart - CLASS_AVAILABLE_TIME_THRESHOLD;
            }
            Logger.i(TAG, "set next refresh time:" + nextCheckDelta);
            // Removing the earlier message first keeps at most one countdown tick pending.
            refreshHandler.removeMessages(MSG_REFRESH_CLASS_STATUS);
            // nextCheckDelta is in seconds and the Handler delay is in milliseconds.
            refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH_CLASS_STATUS, nextCheckDelta * 1000);
        } else {
            // Entry has frozen: the closed panel shows while the chain reloads to fetch the next
            // class.
            showClassClosedLayout(true);
            loadClass();
        }
    }

    private View.OnClickListener enterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // buildBehaviorData returns null when the context or course is missing, and that null
            // is passed to the tracking service as is.
            EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildBehaviorData(EtownTrackingHelper.Behavior.AppEnterClassClick));
            onEnterClassClick();
        }
    };

    private void onEnterClassClick() {
        if (enterInProgress) {
            return;
        }
        // The bilingual on/off value is tracked only when both category sets exist, which is the
        // only case where the user sees a switch.
        if (hasBilingualCategories() && hasNormalCategories()) {
            AdobeTrackManager.trackGLAction(
                    "action.EnterGL", "1",
                    "action.GLBilingualClass", isBilingualOn() ? "On" : "Off");
        } else {
            AdobeTrackManager.trackGLAction(
                    "action.EnterGL", "1");
        }
        enterInProgress = true;
        // After permission is granted, a tech check is demanded only when the class requires one
        // and no valid result is stored for the selected EVC server. Otherwise the student joins
        // directly.
        host.checkAudioVideoPermission(new ICallback() {
            @Override
            public void onSuccess(Object o) {
                if (loadClassResponse.requireTechCheck &&
                        !TechCheckState.get(getContext()).haveValidTechCheck(currentEvcServer())) {
                    host.showTechCheckEnterDialog(techCheckDialogListener, true);
                } else {
                    Log.d(TAG, "don't require tech check or tech check has passed");
                    joinClassroom();
                }
                // Cleared on both outcomes so the enter button works again. The tech-check dialogs
                // that may follow are not covered by this guard.
                enterInProgress = false;
            }

            @Override
            public void onFailure(Object o) {
                Logger.d(TAG, "request audio video permission failed");
                enterInProgress = false;
            }
        });
    }

    /**
     * The positive button runs a server tech check for the current EVC server and start time, with
     * TechCheckConfig.CLASS_ID_NULL as the class id and type "GL". The outcome goes to
     * techCheckCallback.
     */
    private AbstractDialogListener techCheckDialogListener = new AbstractDialogListener() {
        @Override
        public void onPositive(Dialog dialog) {
            dialog.dismiss();
            EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildBehaviorData(EtownTrackingHelper.Behavior.AppTechCheckClick));
            host.doTechCheckOnServer(new TechCheckConfig(
                            currentEvcServer(), TechCheckConfig.CLASS_ID_NULL, currentStartTime(),
                            "GL"),
                    techCheckCallback);
        }

        @Override
        public void onNegative(Dialog dialog) {
            dialog.dismiss();
        }
    };

    /**
     * Both outcomes only open the matching result dialog; the Integer result is not used here.
     */
    private ICallback<Integer> techCheckCallback = new ICallback<Integer>() {
        @Override
        public void onSuccess(Integer result) {
            onTechCheckSuccess(result);
        }

        @Override
        public void onFailure(Integer result) {
            onTechCheckFailed(result);
        }

        public void onTechCheckSuccess(Integer result) {
            host.showTechCheckSuccessDialog(techCheckSuccessListener);
        }

        public void onTechCheckFailed(Integer result) {
            host.showTechCheckFailedDialog(techCheckFailedListener);
        }
    };

    private AbstractDialogListener techCheckSuccessListener = new AbstractDialogListener() {
        @Override
        public void onPositive(Dialog dialog) {
            dialog.dismiss();
            EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildBehaviorData(EtownTrackingHelper.Behavior.ClickEnterButtonAfterTechCheck));
            // Joins only while the class has started (seconds to start not positive) and entry has
            // not yet frozen. A press 30 seconds before the start does nothing.
            if (secondsToClassFreeze() > 0 && secondsToClassStart() <= 0) {
                joinClassroom();
            }
        }

        @Override
        public void onNegative(Dialog dialog) {
            dialog.dismiss();
        }
    };

    private AbstractDialogListener techCheckFailedListener = new AbstractDialogListener() {
        @Override
        public void onPositive(Dialog dialog) {
            dialog.dismiss();
        }
    };

    /**
     * Builds the join request from the course, the selected category set, the stored tech-check
     * result for the server, the app version, and the video and record choices. It is sent to
     * RotateActivity as Gson JSON, together with the remaining seconds to freeze.
     */
    private void joinClassroom() {
        Intent i = new Intent(getContext(), RotateActivity.class);
        int techCheckResult = TechCheckState.get(getContext()).getLastTechCheckResult(currentEvcServer());
        JoinGLClassRequest glJoinClassRequest = JoinGLClassRequest.build(
                glContextResponse.studentCourse,
                currentCategories(),
                true,
                techCheckResult,
                Utils.appNameWithVersion(),
                isVideoOn(),
                recordOnValue());
        i.putExtra("isGL", true);
        i.putExtra("glJoinClassRequestBody", new Gson().toJson(glJoinClassRequest));
        i.putExtra("glSecondsToClassFreeze", secondsToClassFreeze());
        startActivityForResult(i, ClassroomConstants.REQUEST_CODE_ROTATE_ACTIVITY);
        // save last used teacher video option
        videoClassOption.save(getContext(), currentStartTime(), isVideoOn());
        videoOptionView.setEnabled(false);

        // The record choice is stored and locked only when its view is visible. When hidden,
        // recordOnValue sends null in the join request.
        boolean haveRecord = recordOptionView.getVisibility() == View.VISIBLE;
        if(haveRecord){
            recordClassOption.save(getContext(), currentStartTime(), recordOnValue());
            recordOptionView.setEnabled(false);
        }

        EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildBehaviorData(EtownTrackingHelper.Behavior.GLEnterClass));
        // The class tracking uses the same start time, tech-check result and EVC server as the
        // join request.
        Map<String, String> classTrackData = EtownTrackingHelper.generateClassTrackingData(
                User.getCurrentUser().getMemberId(),
                "S",
                TechCheckConfig.CLASS_ID_NULL,
                currentStartTime(),
                "GL",
                "true", String.valueOf(techCheckResult),
                currentEvcServer()
        );
        Log.i(TAG, "GL ClassTrack in doEnterGLClassroom");
        EtownTrackingService.getInstance().doClassTrackingAsync(classTrackData);
    }

    private boolean hasCoupon() {
        return glContextResponse != null && glContextResponse.hasCoupon();
    }

    private boolean hasAvailableClass() {
        return loadClassResponse != null &&
                loadClassResponse.countdown != null &&
                loadClassResponse.countdown.hasAvailableClass;
    }

    private boolean hasEvcClass() {
        return loadClassResponse != null &&
                loadClassResponse.countdown != null &&
                loadClassResponse.countdown.hasEvcClass;
    }

    /**
     * Picks the bilingual or normal category array to match isBilingualOn. The result can be null
     * when that array is null or no class is available.
     */
    private LoadGLClassResponse.Category[] currentCategories() {
        if (hasAvailableClass()) {
            return isBilingualOn() ? loadClassResponse.countdown.bilingualCategories : loadClassResponse.countdown.normalCategories;
        }
        return null;
    }

    /**
     * The server comes from the first category of the selected set. The start time below is read
     * from the same element.
     */
    private String currentEvcServer() {
        if (hasAvailableClass() && currentCategories() != null) {
            return currentCategories()[0].evcServer;
        }
        return null;
    }

    private String currentStartTime() {
        if (hasAvailableClass() && currentCategories() != null) {
            return currentCategories()[0].startTime;
        }
        return null;
    }

    private boolean hasBilingualCategories() {
        return hasAvailableClass() &&
                loadClassResponse.countdown.bilingualCategories != null &&
                loadClassResponse.countdown.bilingualCategories.length > 0;
    }

    private boolean hasNormalCategories() {
        return hasAvailableClass() &&
                loadClassResponse.countdown.normalCategories != null &&
                loadClassResponse.countdown.normalCategories.length > 0;
    }

    /**
     * Both sets present: the user's switch decides. Only bilingual: always on. Otherwise off.
     */
    private boolean isBilingualOn() {
        if (hasBilingualCategories() && hasNormalCategories()) {
            return bilingualInfoView.isBilingualSwitchOn();
        } else if (hasBilingualCategories()) {
            return true;
        }
        return false;
    }

    /**
     * Ages the server countdown by the whole seconds since the class response arrived. A server
     * value of 600 loaded 125,400 ms ago gives toSeconds = 125 (truncated), so 475. A missing or
     * non-positive server value gives 0, but the result can drop below 0 once the start has
     * passed.
     */
    private long secondsToClassStart() {
        return loadClassResponse != null && loadClassResponse.countdown != null
                && loadClassResponse.countdown.secondsToClassStart > 0 ?

                loadClassResponse.countdown.secondsToClassStart - TimeUnit.MILLISECONDS.toSeconds(
                        SystemClock.elapsedRealtime() - loadTimeMillis) :
                0;
    }

    /**
     * Same calculation as secondsToClassStart, applied to the freeze countdown. A positive result
     * means entry is still possible.
     */
    private long secondsToClassFreeze() {
        return loadClassResponse != null && loadClassResponse.countdown != null
                && loadClassResponse.countdown.secondsToClassFreeze > 0 ?
                loadClassResponse.countdown.secondsToClassFreeze - TimeUnit.MILLISECONDS.toSeconds(
                        SystemClock.elapsedRealtime() - loadTimeMillis) :
                0;
    }

    /**
     * Each show method calls resetLayout first, so only one message panel is visible at a time.
     */
    private void showNoCouponLayout(boolean show) {
        resetLayout();
        notEnoughCouponLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        middleLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void showClassClosedLayout(boolean show) {
        resetLayout();
        classClosedLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        middleLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Unlike the other panels, the no-class panel also hides the topic and the lower part.
     */
    private void showNoClassLayout(boolean show) {
        resetLayout();
        noClassLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        todayTopicView.setVisibility(show ? View.GONE : View.VISIBLE);
        middleLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        lowerPartLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns to the normal content state: topic, middle and lower parts visible, every message
     * panel gone.
     */
    private void resetLayout() {
        noClassLayout.setVisibility(View.GONE);
        notEnoughCouponLayout.setVisibility(View.GONE);
        classClosedLayout.setVisibility(View.GONE);
        tapToRefreshView.setVisibility(View.GONE);
        todayTopicView.setVisibility(View.VISIBLE);
        middleLayout.setVisibility(View.VISIBLE);
        lowerPartLayout.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        // INVISIBLE rather than GONE keeps the content's space, so the first load reveals the
        // content in place.
        todayTopicView.setVisibility(View.INVISIBLE);
        middleLayout.setVisibility(View.INVISIBLE);
        lowerPartLayout.setVisibility(View.INVISIBLE);

        noClassLayout.setVisibility(View.GONE);
        notEnoughCouponLayout.setVisibility(View.GONE);
        classClosedLayout.setVisibility(View.GONE);
        tapToRefreshView.setVisibility(View.GONE);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadClass();
            }
        });

        tapToRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadClass();
            }
        });
    }

    /**
     * Before any successful load, the full-screen tap-to-refresh panel is the only way to retry.
     * Afterwards, the old content stays and only a top-bar notice appears.
     */
    private void showLoadError() {
        if (contentLoaded) {
            host.getTopBarNotification().showNotification(TopBarNotification.INVALID_NETWORK);
        } else {
            tapToRefreshView.setVisibility(View.VISIBLE);
        }
    }

    private void setRefreshing(final boolean refreshing) {
        // Turning the spinner on is posted to the view's queue, and skipped if it is already
        // spinning. Turning it off is applied at once.
        if (refreshing) {
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                });
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Returns null when the context response or its course is missing.
     */
    private Map<String, String> buildBehaviorData(EtownTrackingHelper.Behavior behavior) {
        if (glContextResponse != null && glContextResponse.studentCourse != null) {
            return EtownTrackingHelper.generateBehaviorData(behavior,
                    EtownTrackingHelper.generateDataMap(
                            "l", glContextResponse.studentCourse.academicLevel,
                            "c", "GL"),
                    null);
        }
        return null;
    }

    /**
     * Sizes the middle and message panels to fill the screen above the schedule's detail part.
     * With a 1600 px refresh layout, a 300 px topic and a 900 px lower part whose detail is 500
     * px: 1600 − 300 − 400 = 900 px.
     */
    private void adjustPlaceholderHeight() {
        int lowerPartDetailHeight = lowerPartLayout.getHeight() - weeklyScheduleView.getDetailPartHeight();
        int middlePartHeight = swipeRefresh.getHeight() - todayTopicView.getHeight() - lowerPartDetailHeight;
        middleLayout.setMinimumHeight(middlePartHeight);
        classClosedLayout.setMinimumHeight(middlePartHeight);
        notEnoughCouponLayout.setMinimumHeight(middlePartHeight);
    }

    /**
     * Called by the host when this page is shown or hidden. Becoming active shows a survey held
     * back while the page was hidden.
     */
    public void setActive(boolean active) {
        this.active = active;
        Log.d(TAG, "setActive:" + active);
        if (active) {
            showPendingSurvey();
        }
    }

    private void showPendingSurvey() {
        // The view null check covers calls made before onCreateView. The flag is cleared after
        // showing, so each pending survey appears once.
        if (active && surveyPending && surveyEntryView != null) {
            surveyEntryView.show(true);
            surveyPending = false;
        }
    }

    /**
     * The toggle starts at the stored default option. It is locked when the stored start time
     * matches the current class (compared ignoring case), so a class already joined keeps its
     * video choice.
     */
    private void setupVideoOption() {
        videoOptionView.setVideoOn(
                videoClassOption.getDefaultVideoOption(getContext()));
        String storedStartTime = videoClassOption.getStartTime(getContext());
        if (storedStartTime != null && storedStartTime.equalsIgnoreCase(currentStartTime())) {
            videoOptionView.setEnabled(false);
        } else {
            videoOptionView.setEnabled(true);
        }
    }

    private boolean isVideoOn() {
        return videoOptionView.isVideoOn();
    }

    /**
     * Hidden unless recording is enabled. For the class already joined, the toggle is locked with
     * the stored value, falling back to the server default when none is stored. For any other
     * class it is enabled and set to the server default.
     */
    private void setupRecordOption(boolean show, boolean defaultOn){
        if(show) {
            recordOptionView.setVisibility(View.VISIBLE);
            String storedStartTime = recordClassOption.getStartTime(getContext());
            if (storedStartTime != null && storedStartTime.equalsIgnoreCase(currentStartTime())) {
                recordOptionView.setEnabled(false);
                Boolean storedDefaultOption = recordClassOption.getDefaultRecordOption(getContext());
                if(storedDefaultOption == null) storedDefaultOption = defaultOn;
                recordOptionView.setRecordOn(storedDefaultOption);
            }else{
                recordOptionView.setEnabled(true);
                recordOptionView.setRecordOn(defaultOn);
            }
        }else{
            recordOptionView.setVisibility(View.GONE);
        }
    }
    private Boolean recordOnValue(){
        return recordOptionView.getVisibility() == View.VISIBLE ? recordOptionView.isRecordOn() : null;
    }

    /**
     * Skip records the class id as dismissed, so the next applyLoadedData does not offer it again.
     * Take starts the survey through the host. In both cases the entry view closes first, even
     * when no survey class is loaded.
     */
    private GLSurveyEntryView.Callback surveyCallback = new GLSurveyEntryView.Callback() {
        @Override
        public void onClose() {
            surveyEntryView.show(false);
            if (loadClassResponse == null || loadClassResponse.classForSurvey == null) {
                return;
            }
            host.setLastDismissedClassId("GL", loadClassResponse.classForSurvey.classId);
            AdobeTrackManager.trackGLAction("action.GLSurvey", "Skip");
        }

        @Override
        public void onEnter() {
            surveyEntryView.show(false);
            if (loadClassResponse == null || loadClassResponse.classForSurvey == null) {
                return;
            }
            LoadGLClassResponse.ClassForSurvey classForSurvey = loadClassResponse.classForSurvey;
            host.doEnterSurvey(classForSurvey.classId,
                    classForSurvey.teacherName,
                    classForSurvey.teacherId,
                    classForSurvey.surveyName);
            AdobeTrackManager.trackGLAction("action.GLSurvey", "Take");
        }
    };

    /**
     * Ignored unless a survey class with a positive id is loaded. On cancel the entry view
     * reappears after 300 ms through the refresh Handler, whose pending runnables onPause clears.
     * On OK the class is recorded as dismissed.
     */
    public void onSurveyResult(int resultCode, Intent data) {
        if (loadClassResponse == null || loadClassResponse.classForSurvey == null ||
                loadClassResponse.classForSurvey.classId <= 0) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    surveyEntryView.show(true);
                }
            }, 300);
        } else if (resultCode == Activity.RESULT_OK) {
            host.setLastDismissedClassId("GL", loadClassResponse.classForSurvey.classId);
        }
    }
}
