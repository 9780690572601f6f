/*
 * Tells the web service that the user is leaving a group-lesson class. It reads the exit URL, auth
 * headers and domain from the current user, sends the server code and numeric class id
 * asynchronously, and only logs the outcome, returning nothing to the caller.
 */
package com.ef.evc2015.adapter;

import com.ef.evc.classroom.logs.FMLog;
import com.ef.evc.classroom.main.IExitGLHandler;
import com.ef.evc2015.gl.web.ExitGLClassRequest;
import com.ef.evc2015.gl.web.GLWebService;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.user.User;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExitGLHandler implements IExitGLHandler {
    private static final String TAG = "ExitGLHandler";

    @Override
    public void exitGL(String evcServerCode, String classId) {
        final FMLog log = FMLog.getInstance();
        log.i(TAG, "exit GL");

        // Requires a signed-in user whose bootstrapResponse is loaded; unlike
        // createUserBootstrapInfo, nothing here checks it for null.
        String url = User.getCurrentUser().bootstrapResponse.etownApi.exitGroupLessonClassUrl;
        Map<String, String> headers = User.getCurrentUser().getAuthenticationHeader();

        // A new client with a 60-second read timeout is built on every call.
        GLWebService webService = RetrofitManager.build(User.getCurrentUser().getEtownDomain(), 60)
                .create(GLWebService.class);
        // classId must be a decimal integer string. Otherwise parseInt throws here, before any
        // request is sent.
        ExitGLClassRequest requestData = new ExitGLClassRequest(evcServerCode, Integer.parseInt(classId));
        Call call = webService.exitGLClass(url, headers, requestData);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                log.i(TAG, "exit GL class succeed");
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                log.i(TAG, "exit GL class failed" + t.getMessage());
            }
        });
    }
}
