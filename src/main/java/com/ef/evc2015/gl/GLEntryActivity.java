/*
 * Waits for a group lesson seat. On create it decodes the join request from the intent, sends it
 * through the Retrofit service, and arms a freeze countdown that cancels the call and shows the
 * no-seats alert when it fires. The shared callback reads the server's error code. It then
 * launches the classroom, re-sends the request after a delay, closes the screen, or shows the
 * no-seats alert. The one handler holds both the countdown and pending retries, so cancelling
 * joinCall and clearing the handler together stops the waiting work. Back, cancel and the network
 * alert's cancel button also ask the server to drop the join.
 */
package com.ef.evc2015.gl;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ef.evc.classroom.ClassroomConstants;
import com.ef.evc.classroom.main.EnterClassParams;
import com.ef.evc.classroom.tracking.AdobeTrackManager;
import com.ef.evc.classroom.tracking.EtownTrackingHelper;
import com.ef.evc.classroom.tracking.EtownTrackingService;
import com.ef.evc2015.R;
import com.ef.evc2015.adapter.ClassroomAdapter;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.gl.web.CancelJoinGLClassRequest;
import com.ef.evc2015.gl.web.GLWebService;
import com.ef.evc2015.gl.web.JoinGLClassRequest;
import com.ef.evc2015.gl.web.JoinGLClassResponse;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;
import com.ef.evc2015.view.EvcAlertView;
import com.ef.evc2015.web.BaseWebCallBack;
import com.google.gson.Gson;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GLEntryActivity extends AppCompatActivity {

    private static final String TAG = GLEntryActivity.class.getSimpleName();
    /**
     * Intent extra holding the join request as JSON; onCreate parses it with Gson into
     * joinRequest.
     */
    public static final String EXTRA_GL_JOIN_CLASS_REQUEST_BODY = "glJoinClassRequestBody";
    /**
     * Intent extra giving the seconds until the class freezes; onCreate multiplies it by 1000 to
     * get the countdown delay in milliseconds.
     */
    public static final String EXTRA_GL_SECONDS_TO_CLASS_FREEZE = "glSecondsToClassFreeze";

    /**
     * Delay in milliseconds before a rebuilt or cloned join call is enqueued by retryJoin.
     */
    private static final int JOIN_CALL_RETRY_INTERVAL = 5000; // 5 secs
    /**
     * Used by onCreate as the freeze value when the intent lacks that extra, and read there as
     * seconds like the extra itself.
     */
    private static final int JOIN_CALL_RETRY_DURATION = 900000;

    ViewGroup rootLayout;
    TextView teacherMsgView;
    TextView cancelView;
    EvcAlertView alertView;
    /**
     * Endless fade of the teacher message, started in onResume and paused in onPause.
     */
    ObjectAnimator blinkAnimator;

    /**
     * Parsed from the intent. retryJoin sets its update flag, and it also feeds tracking data and
     * the server code lookup in getEvcServer.
     */
    JoinGLClassRequest joinRequest;
    long secondsToClassFreeze;

    String joinUrl;
    Map<String, String> authHeaders;
    GLWebService glWebService;
    /**
     * Holds the most recently created call; retryJoin replaces it, so cancel() in abortJoin,
     * onDestroy and the countdown reaches the current attempt.
     */
    Call<JoinGLClassResponse> joinCall;
    /**
     * Set on the first retry so only that retry rebuilds the request with the update flag; every
     * later retry clones the current call instead.
     */
    boolean joinRetried = false;
    /**
     * Created with the activity on the main thread, so its runnables run on the UI thread; it
     * carries the freeze countdown and any delayed retries.
     */
    Handler handler = new Handler();
    /**
     * Set only on a successful join; once set, tracking data gains the class id and session keys,
     * and redirectToClassroom reads its keys.
     */
    JoinGLClassResponse joinResponse;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gl_entry);

        // Parse errors are only printed; the finally block checks the result and finishes the
        // activity when no request was built.
        try {
            String jsonRequest = getIntent().getStringExtra(EXTRA_GL_JOIN_CLASS_REQUEST_BODY);
            joinRequest = new Gson().fromJson(jsonRequest, JoinGLClassRequest.class);

            secondsToClassFreeze = getIntent().getLongExtra(EXTRA_GL_SECONDS_TO_CLASS_FREEZE, JOIN_CALL_RETRY_DURATION);
            Logger.d(TAG, "secondsToClassFreeze:" + secondsToClassFreeze);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (joinRequest == null) {
                Logger.e(TAG, "JoinGLClassRequest is null");
                finish();
            }
        }

        bindViews();
        createBlinkAnimator();

        // request joining
        glWebService = RetrofitManager.build(User.getCurrentUser().getEtownDomain(), 60)
                .create(GLWebService.class);

        joinUrl = User.getCurrentUser().bootstrapResponse.etownApi.joinGroupLessonClassUrl;
        authHeaders = User.getCurrentUser().getAuthenticationHeader();
        // URL and headers are kept in fields so retryJoin can build the same call again.
        joinCall = glWebService.joinGLClass(joinUrl,authHeaders,joinRequest);
        joinCall.enqueue(joinCallback);
        // joinResponse is still null here, so this tracking entry carries only the level and
        // course points.
        EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildTrackingData(EtownTrackingHelper.Behavior.GLSendSeatRequest));

        // set freeze countdown
        handler.postDelayed(new Runnable() {
            // When the countdown fires, the call is cancelled first, so its callback sees a
            // cancelled call and shows no network alert; the no-seats alert then replaces any
            // alert on screen. With an extra of 120, this fires after 120 * 1000 = 120000 ms.
            @Override
            public void run() {
                Logger.i(TAG, "Class freeze countdown timeout");
                joinCall.cancel();
                showNoSeatsAlert();
            }
        }, secondsToClassFreeze * 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start() begins the fade again from full opacity each time the screen returns; onPause
        // only pauses it.
        blinkAnimator.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        blinkAnimator.pause();
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // Cancels the current call and clears every pending handler message, so neither the
        // countdown nor a queued retry runs after destruction.
        joinCall.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "onBackPressed");
        // Back counts as cancelling: abortJoin notifies the server and tracks the cancel before
        // the default handling closes the screen.
        abortJoin();
        super.onBackPressed();
    }

    private void bindViews() {
        rootLayout = (ViewGroup) findViewById(R.id.layout_root);
        teacherMsgView = (TextView) findViewById(R.id.tv_assigning_teacher_msg);
        cancelView = (TextView) findViewById(R.id.tv_assigning_teacher_cancel);
        // Cancel aborts the join and finishes the activity through cancelAssigning.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAssigning();
                AdobeTrackManager.trackGLAction("action.GLCancelEnterClass", "1");
            }
        });

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Georgia Italic.ttf");
        teacherMsgView.setTypeface(font);
    }

    private void createBlinkAnimator() {
        // fade in fade out
        ObjectAnimator animator = ObjectAnimator.ofFloat(teacherMsgView, "alpha", 1f, 0.2f);// fade out
        animator.setDuration(2000);
        animator.setStartDelay(500);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);

        blinkAnimator = animator;
    }

    /**
     * One callback serves the first call, each rebuilt call and each clone; handleJoinResponse
     * checks the activity's joinCall field rather than the call passed in.
     */
    private Callback<JoinGLClassResponse> joinCallback = new BaseWebCallBack<JoinGLClassResponse>(this) {

        @Override
        public void onResponse(Call<JoinGLClassResponse> call, Response<JoinGLClassResponse> response) {
            // handleCommonScene gets the first look at the response; when it returns true, nothing
            // more is done here.
            if (handleCommonScene(call, response)) {
                return;
            }

            handleJoinResponse(response);
        }

        @Override
        public void onFailure(Call<JoinGLClassResponse> call, Throwable t) {
            Logger.i(TAG, "JoinGLClassCall failure");

            // Cancelling through the countdown, the cancel button or destruction also ends here,
            // and those cases are skipped so no network alert appears.
            if (!call.isCanceled()) {
                showNetworkErrorAlert();
            }
        }

        private void handleJoinResponse(Response<JoinGLClassResponse> response) {

            // A response can arrive after the countdown or a cancel; it is ignored then.
            if (joinCall.isCanceled()) {
                Logger.d(TAG, "join GL class call is cancelled, return");
                return;
            }

            // A non-2xx HTTP status gets the same network alert as a transport failure.
            if (!response.isSuccessful()) {
                Logger.i(TAG, "JoinGLClassCall response not successful");
                showNetworkErrorAlert();
                return;
            }

            // This local shadows the field; the field is assigned only in the success branch
            // below.
            JoinGLClassResponse joinResponse = response.body();
            Logger.i(TAG, "JoinGLClassCall succeed, errorCode:" + joinResponse.errorCode);

            // Success stores the response so tracking gains the class id before the redirect.
            // Waiting re-sends after the retry interval, and not-started closes silently. No-seat
            // shows the alert, and any other code changes nothing, so the freeze countdown still
            // decides.
            switch (joinResponse.errorCode) {
                case JoinGLClassResponse.ERROR_CODE_SUCCESS:
                    GLEntryActivity.this.joinResponse = joinResponse;
                    EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildTrackingData(EtownTrackingHelper.Behavior.GLSeatGivenPulled));
                    redirectToClassroom();
                    break;

                case JoinGLClassResponse.ERROR_CODE_WAITING_SEAT:
                    retryJoin();
                    break;

                case JoinGLClassResponse.ERROR_CODE_CLASS_NOT_STARTED:
                    // close
                    finish();
                    break;

                case JoinGLClassResponse.ERROR_CODE_NO_SEAT:
                    // no available seats
                    showNoSeatsAlert();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * A Retrofit call runs only once, so each retry needs a fresh Call. The first retry builds one
     * from the request with its update flag set, and later ones clone the current call, which
     * carries that updated request. It is also reached from the network alert's Retry button.
     */
    private void retryJoin() {
        if (!joinRetried) {
            joinRetried = true; // switch the request to an update only once
            // recreate the call with the updated joinRequest
            joinRequest.setIsUpdate(true);
            joinCall = glWebService.joinGLClass(joinUrl, authHeaders, joinRequest);
        }
        else {
            // recreate Call
            joinCall = joinCall.clone();
        }
        // do joining in a delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // joinCall is read when the runnable runs, so whatever call the field holds then
                // is enqueued.
                joinCall.enqueue(joinCallback);
            }
        }, JOIN_CALL_RETRY_INTERVAL);
    }

    /**
     * Any shown alert is hidden and dropped first so only one sits on the root layout; OK just
     * finishes, without the server cancel that abortJoin sends.
     */
    private void showNoSeatsAlert() {
        if (alertView != null) {
            alertView.hide();
            alertView=null;
        }
        alertView = EvcAlertView.create(this, rootLayout);
        alertView.setIcon(R.drawable.ic_gl_entry_coffee)
                .setMessage(Utils.getBlurbString(BlurbEnum.GL_ENTRY_NO_CLASS_SPOTS_MSG))
                .setLeftButton(Utils.getBlurbString(BlurbEnum.GL_ENTRY_NO_CLASS_SPOTS_OK), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exitActivity();
                        AdobeTrackManager.trackGLAction("action.GLNoSeat", "1");
                    }
                });
        alertView.show();
        EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildTrackingData(EtownTrackingHelper.Behavior.GLNoSeat));
    }

    /**
     * Cancel aborts the join and closes; Retry hides this alert and goes through retryJoin, so the
     * next attempt also waits the retry interval.
     */
    private void showNetworkErrorAlert() {
        if (alertView != null) {
            alertView.hide();
            alertView = null;
        }
        alertView = EvcAlertView.create(this, rootLayout);
        alertView.setIcon(R.drawable.ic_gl_entry_network_error)
                .setMessage(Utils.getBlurbString(BlurbEnum.GL_ENTRY_NETWORK_ISSUE_MSG))
                .setLeftButton(Utils.getBlurbString(BlurbEnum.GL_ENTRY_NETWORK_ISSUE_CANCEL), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelAssigning();
                        AdobeTrackManager.trackGLAction("action.GLError", "Cancel");
                    }
                })
                .setRightButton(Utils.getBlurbString(BlurbEnum.GL_ENTRY_NETWORK_ISSUE_RETRY), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertView.hide();
                        retryJoin();
                        AdobeTrackManager.trackGLAction("action.GLError", "Retry");
                    }
                });
        alertView.show();
    }

    /**
     * Shared by the cancel text and the network alert's cancel button.
     */
    private void cancelAssigning() {
        Logger.i(TAG, "onCancelAssigningTeacher");
        abortJoin();
        finish();
    }

    /**
     * The call is cancelled before the handler is cleared, so a late response is ignored and no
     * countdown or retry fires. The server is then asked to release the join, and the cancel
     * behavior is tracked.
     */
    private void abortJoin() {
        joinCall.cancel();
        // drop pending retries and the freeze countdown
        handler.removeCallbacksAndMessages(null);
        cancelJoinOnServer();
        EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildTrackingData(EtownTrackingHelper.Behavior.GLCancelWait));
    }

    private void exitActivity() {
        finish();
    }

    /**
     * Builds launch parameters from the stored successful response: access key, attendance token
     * and class id. The server code comes from the request's first class category and the level
     * from the user's bootstrap context. finish() after the launch removes this waiting screen.
     */
    private void redirectToClassroom() {
        EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildTrackingData(EtownTrackingHelper.Behavior.GLRedirectingToClass));
        // start classroom
        final String evcServerCode = getEvcServer();
        EnterClassParams params = new EnterClassParams(User.getCurrentUser().getMemberId(), joinResponse.accessKey, joinResponse.attendanceToken);
        params.evcServerCode = evcServerCode;
        params.classId = String.valueOf(joinResponse.classId);
        params.classType = "GL";
        params.academicLevel = User.getCurrentUser().bootstrapResponse.userContext.academicLevel;
        ClassroomAdapter.getInstance().launchClassroom(this, params, ClassroomConstants.REQUEST_CODE_ROTATE_ACTIVITY);

        finish();
        EtownTrackingService.getInstance().doBehaviorTrackingAsync(buildTrackingData(EtownTrackingHelper.Behavior.GLWaitSeatEnd));
    }

    /**
     * Builds behavior tracking data:
     * l-{academiclevel},
     * c-{course (GL)},
     * ci-{class id},
     * accessKey,
     * attendanceToken
     */
    private Map<String, String> buildTrackingData(EtownTrackingHelper.Behavior behavior) {
        // Level and course points come only from a request with studentCourse set. Class id and
        // session keys are added only after a successful join, so earlier entries carry neither.
        Map<String, String> dataPoints = null;
        if (joinRequest != null && joinRequest.studentCourse != null) {
            dataPoints = EtownTrackingHelper.generateDataMap(
                    "l", joinRequest.studentCourse.academicLevel,
                    "c", "GL"
            );
        }

        Map<String, String> sessionData = null;
        if (joinResponse != null) {
            EtownTrackingHelper.appendDataMap(dataPoints, "ci", Integer.toString(joinResponse.classId));
            sessionData = EtownTrackingHelper.generateDataMap(
                    "accessKey", joinResponse.accessKey,
                    "attendanceToken", joinResponse.attendanceToken
            );
        }

        return EtownTrackingHelper.generateBehaviorData(behavior, dataPoints, sessionData);
    }

    private String getEvcServer() {
        // Reads only the first class category, so the request must carry at least one.
        return joinRequest.classCategories[0].evcServer;
    }

    /**
     * The cancel request reuses the join headers and the server code from getEvcServer. Its result
     * is only logged, and nothing waits on it.
     */
    private void cancelJoinOnServer() {
        String url = User.getCurrentUser().bootstrapResponse.etownApi.cancelJoinGroupLessonClassUrl;
        glWebService.cancelJoinGLClass(url, authHeaders, new CancelJoinGLClassRequest(getEvcServer()))
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        Logger.d(TAG, "cancel join succeed");
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        Logger.d(TAG, "cancel join failed", t);
                    }
                });
    }

}
