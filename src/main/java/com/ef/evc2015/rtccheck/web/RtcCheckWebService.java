/*
 * Requests a tech check token through Retrofit, with the route chosen by the config. Free PL
 * sessions post their info through the free PL API on their own domain. Direct classes post member
 * and system details with an empty header map. Regular classes post the server code and class id
 * with the user's authentication header. All three routes enqueue the same inner callback, which
 * first lets the base class handle common cases. It then reports success only for a successful
 * HTTP response whose body errorCode is 0, and otherwise passes an error string or failure message
 * to the caller.
 */
package com.ef.evc2015.rtccheck.web;

import android.app.Activity;

import com.ef.evc2015.freepl.web.FreePLWebApi;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.rtccheck.TechCheckConfig;
import com.ef.evc2015.user.User;
import com.ef.evc2015.web.BaseWebCallBack;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class RtcCheckWebService {
    public interface GetTechCheckTokenCallback {
        void onGetTechCheckTokenComplete(boolean isSuccess, GetTechCheckTokenResponse responseBody, String errorMessage);
    }

    public void getTechCheckToken(Activity activity, TechCheckConfig techCheckConfig,
                                  GetTechCheckTokenCallback callback) {
        // Free PL is checked first, so a config with both flags set takes this route.
        if (techCheckConfig.isFreePL) {
            RetrofitManager.build(techCheckConfig.freePLInfo.etownDomain)
                    .create(FreePLWebApi.class)
                    .getTechCheckToken(User.getCurrentUser().getTechCheckTokenUrl(), techCheckConfig.freePLInfo)
                    .enqueue(new TechCheckTokenCallback(activity, callback));
        } else if (techCheckConfig.isDirectClass) {
            RetrofitManager.build(User.getCurrentUser().getEtownDomain())
                    .create(RtcCheckWebAPI.class)
                    .getTechCheckToken(User.getCurrentUser().getTechCheckTokenUrl(), new HashMap<String, String>(),
                            new GetTechCheckTokenRequest(techCheckConfig.evcServerCode, techCheckConfig.classId, techCheckConfig.directClassInfo.memberId, techCheckConfig.directClassInfo.externalSystem))
                    .enqueue(new TechCheckTokenCallback(activity, callback));
        } else {
            RetrofitManager.build(User.getCurrentUser().getEtownDomain())
                    .create(RtcCheckWebAPI.class)
                    .getTechCheckToken(User.getCurrentUser().getTechCheckTokenUrl(), User.getCurrentUser().getAuthenticationHeader(),
                            new GetTechCheckTokenRequest(techCheckConfig.evcServerCode, techCheckConfig.classId))
                    .enqueue(new TechCheckTokenCallback(activity, callback));
        }
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to the enclosing service.
     */
    private class TechCheckTokenCallback extends BaseWebCallBack<GetTechCheckTokenResponse> {
        private RtcCheckWebService.GetTechCheckTokenCallback callback;

        public TechCheckTokenCallback(Activity activity, RtcCheckWebService.GetTechCheckTokenCallback callback) {
            super(activity);
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<GetTechCheckTokenResponse> call, Response<GetTechCheckTokenResponse> response) {
            // When the base class reports the response as handled, the caller's callback is never
            // invoked.
            if (handleCommonScene(call, response)) {
                return;
            }

            // Both checks must pass: a 200 response whose body has errorCode 500 goes to the error
            // branch.
            if (response.isSuccessful() && response.body().errorCode == GetTechCheckTokenResponse.ERROR_CODE_SUCCESS) {
                if (callback != null) {
                    callback.onGetTechCheckTokenComplete(true, response.body(), null);
                }
            } else {
                if (callback != null) {
                    // There is no separator before the body code, so a 200 with errorCode 500
                    // yields "Error Response, responseCode=200responseBodyErrorCode=500".
                    String errorMsg = "Error Response, responseCode=" + response.code();
                    if (response.body() != null) {
                        errorMsg += "responseBodyErrorCode=" + response.body().errorCode;
                    }

                    callback.onGetTechCheckTokenComplete(false, null, errorMsg);
                }
            }
        }

        @Override
        public void onFailure(Call<GetTechCheckTokenResponse> call, Throwable t) {
            t.printStackTrace();

            if (callback != null) {
                // Throwable.getMessage() may be null, so the error message handed on can be null
                // as well.
                callback.onGetTechCheckTokenComplete(false, null, t.getMessage());
            }
        }
    }
}
