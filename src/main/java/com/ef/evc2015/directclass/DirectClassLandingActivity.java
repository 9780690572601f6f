package com.ef.evc2015.directclass;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.ef.evc2015.AppConfig;
import com.ef.evc2015.adapter.ClassroomAdapter;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.retrofit.WebService;
import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.rtccheck.TechCheckConfig;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Landing screen of a direct-class link (forwarded by DumbActivity), for a member of an external
 * system who has no login: link query evcServerCode, memberId, externalSystem. It loads the
 * anonymous "directclassroom" bootstrap, makes the member the current (external) user and starts
 * the classroom's tech check for that member; it closes when the tech check returns.
 */
public class DirectClassLandingActivity extends Activity {

    public static final String PARAM_EVC_SERVER_CODE = "evcServerCode";
    public static final String PARAM_MEMBER_ID = "memberId";
    public static final String PARAM_EXTERNAL_SYSTEM = "externalSystem";
    private static final int REQUEST_CODE_TECH_CHECK = 101;

    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageView = new TextView(this);
        messageView.setGravity(Gravity.CENTER);
        setContentView(messageView);

        final DirectClassInfo info = parse(getIntent().getData());
        if (info == null) {
            messageView.setText(Utils.getBlurbString(BlurbEnum.DIRECT_CLASS_INVALID_LINK));
            return;
        }
        final String etownDomain = AppConfig.getKsdDomain();
        RetrofitManager.build(etownDomain).create(WebService.class)
                .bootStrapAnonymous(WebService.BOOTSTRAP_ANONYMOUS_TYPE_DIRECTCLASSROOM)
                .enqueue(new Callback<BootstrapResponse>() {
                    @Override
                    public void onResponse(Call<BootstrapResponse> call, Response<BootstrapResponse> response) {
                        if (isFinishing()) {
                            return;
                        }
                        if (!response.isSuccessful() || response.body() == null) {
                            showCannotConnect();
                            return;
                        }
                        User.getCurrentUser().setExternalUser(etownDomain, info.memberId, response.body());
                        User.getCurrentUser().setAccountType(User.AccountType.SCHOOL);
                        ClassroomAdapter.getInstance().ensureClassroomInitialized();
                        ClassroomAdapter.getInstance().launchTechcheck(DirectClassLandingActivity.this,
                                new TechCheckConfig(true, info), REQUEST_CODE_TECH_CHECK);
                    }

                    @Override
                    public void onFailure(Call<BootstrapResponse> call, Throwable t) {
                        if (!isFinishing()) {
                            showCannotConnect();
                        }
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
        if (link == null || link.isOpaque()) {
            return null;
        }
        DirectClassInfo info = new DirectClassInfo();
        info.evcServerCode = link.getQueryParameter(PARAM_EVC_SERVER_CODE);
        info.memberId = link.getQueryParameter(PARAM_MEMBER_ID);
        info.externalSystem = link.getQueryParameter(PARAM_EXTERNAL_SYSTEM);
        if (TextUtils.isEmpty(info.evcServerCode) || TextUtils.isEmpty(info.memberId)
                || TextUtils.isEmpty(info.externalSystem)) {
            return null;
        }
        return info;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TECH_CHECK) {
            finish();
        }
    }
}
