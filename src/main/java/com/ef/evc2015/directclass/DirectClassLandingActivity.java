/*
 * The flow runs in three steps tied together by request codes. onCreate parses the link and
 * launches the tech check, onActivityResult calls enterClassroom when the check passes, and the
 * classroom's return finishes the screen. Every failure leaves the screen open with a blurb
 * message in its single TextView. The parsed DirectClassInfo is kept in a field because both the
 * tech-check config and the token request need it.
 */
package com.ef.evc2015.directclass;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.ef.evc.classroom.main.EnterClassParams;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc2015.AppConfig;
import com.ef.evc2015.adapter.ClassroomAdapter;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.freepl.web.FreePLWebApi;
import com.ef.evc2015.mybooking.web.GetClassAttendanceTokenResponse;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.rtccheck.TechCheckConfig;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Utils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Landing screen of a direct-class link (forwarded by DumbActivity), for a member of an external
 * system who has no login: link query evcServerCode, memberId, externalSystem. It builds the
 * direct-class bootstrap for the link's server, makes the member the current (external) user and
 * starts the classroom's tech check for that member; once it passes, it gets the member's class
 * entrance token and opens the classroom, and it closes when the classroom returns.
 */
public class DirectClassLandingActivity extends Activity {

    public static final String PARAM_EVC_SERVER_CODE = "evcServerCode";
    public static final String PARAM_MEMBER_ID = "memberId";
    public static final String PARAM_EXTERNAL_SYSTEM = "externalSystem";
    /**
     * Distinct codes let onActivityResult tell which launched screen returned.
     */
    private static final int REQUEST_CODE_TECH_CHECK = 101;
    private static final int REQUEST_CODE_CLASSROOM = 102;

    private TextView messageView;
    /**
     * Stays null for a bad link; nothing is launched then, so onActivityResult never needs it.
     */
    private DirectClassInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageView = new TextView(this);
        messageView.setGravity(Gravity.CENTER);
        setContentView(messageView);

        info = parse(getIntent().getData());
        // A bad link stops here, before any user state is changed.
        if (info == null) {
            messageView.setText(Utils.getBlurbString(BlurbEnum.DIRECT_CLASS_INVALID_LINK));
            return;
        }
        // Must come before enterClassroom, which takes the etown domain and the token URL from
        // this current user.
        User.getCurrentUser().setExternalUser(AppConfig.getKsdDomain(), info.memberId,
                DirectClassroomBootstrapResponse.Build(info.evcServerCode));
        User.getCurrentUser().setAccountType(User.AccountType.SCHOOL);
        ClassroomAdapter.getInstance().ensureClassroomInitialized();
        ClassroomAdapter.getInstance().launchTechcheck(this, new TechCheckConfig(true, info), REQUEST_CODE_TECH_CHECK);
    }

    /**
     * The class entrance token of the link's member, then the classroom with it.
     */
    private void enterClassroom() {
        // A Retrofit client is built per call on the user's etown domain; the request runs on
        // Schedulers.io() and the result is handled on the main thread, where the views may be
        // changed.
        RetrofitManager.build(User.getCurrentUser().getEtownDomain()).create(FreePLWebApi.class)
                .getClassAttendanceToken(User.getCurrentUser().getClassAttendanceTokenUrl(), info)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GetClassAttendanceTokenResponse>() {
                    @Override
                    public void call(GetClassAttendanceTokenResponse response) {
                        // A response that arrives but carries an error code is shown the same way
                        // as a network failure.
                        if (response.errorCode != GetClassAttendanceTokenResponse.ERROR_CODE_SUCCESS) {
                            showCannotConnect();
                            return;
                        }
                        // The access key and attendance token come from the token response, while
                        // the member id and server code come from the link.
                        ClassroomAdapter.getInstance().launchClassroom(DirectClassLandingActivity.this, new EnterClassParams(info.memberId,
                                response.accessKey, response.attendanceToken, "0", "PL", "", info.evcServerCode), REQUEST_CODE_CLASSROOM);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showCannotConnect();
                    }
                });
    }

    private void showCannotConnect() {
        messageView.setText(Utils.getBlurbString(BlurbEnum.DIRECT_CLASS_CAN_NOT_CONNECT_NETWORK));
    }

    /**
     * @return null when the link lacks one of the three parameters
     */
    static DirectClassInfo parse(Uri link) {
        // An opaque URI such as "mailto:x" has no query, and Uri.getQueryParameter throws on it.
        if (link == null || link.isOpaque()) {
            return null;
        }
        DirectClassInfo info = new DirectClassInfo();
        info.evcServerCode = link.getQueryParameter(PARAM_EVC_SERVER_CODE);
        info.memberId = link.getQueryParameter(PARAM_MEMBER_ID);
        info.externalSystem = link.getQueryParameter(PARAM_EXTERNAL_SYSTEM);
        // Empty values count as missing: a link with "memberId=" and the other two set gives null.
        if (TextUtils.isEmpty(info.evcServerCode) || TextUtils.isEmpty(info.memberId)
                || TextUtils.isEmpty(info.externalSystem)) {
            return null;
        }
        return info;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 and 2 are the passing tech check results
        int techCheckResult = data == null ? 0 : data.getIntExtra("techCheckResult", 0);
        // Passing needs both RESULT_OK and a passing techCheckResult; a cancelled check or any
        // other result shows the cannot-connect message.
        if (requestCode == REQUEST_CODE_TECH_CHECK && resultCode == RESULT_OK && (techCheckResult == RtcCheckActivity.TECH_CHECK_RESULT_PASS_ALL || techCheckResult == RtcCheckActivity.TECH_CHECK_RESULT_PASS_WITH_AUDIO_FAILED)) {
            enterClassroom();
        } else if (requestCode == REQUEST_CODE_TECH_CHECK) {
            showCannotConnect();
        } else if (requestCode == REQUEST_CODE_CLASSROOM) {
            finish();
        }
    }
}
