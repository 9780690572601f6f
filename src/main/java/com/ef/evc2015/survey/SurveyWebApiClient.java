/*
 * Posts one survey result synchronously with Retrofit and reduces the reply to a boolean.
 * SurveyResult is the serialisable payload sent as the request body, and SurveyWebApi declares the
 * POST call with its token and sessionid headers.
 */
package com.ef.evc2015.survey;

import android.support.annotation.Keep;

import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class SurveyWebApiClient {
    /**
     * execute() blocks until the reply arrives, so this must not run on Android's main thread.
     * Network failures surface as IOException. Success requires HTTP 200, a body, and errorCode 0;
     * for example, 200 with errorCode 5 returns false.
     */
    public static boolean submitSurveyResult(String domain, String apiLocation, String token, String sessionId, @Body SurveyResult result) throws IOException {
        Retrofit retrofit = RetrofitManager.build(Utils.fixBaseUrl(domain));
        SurveyWebApi api = retrofit.create(SurveyWebApi.class);
        Call<SurveyWebApi.SubmitSurveyResponse> responseCall = api.submitSurveyResult(apiLocation, token, sessionId, result);
        Response<SurveyWebApi.SubmitSurveyResponse> response = responseCall.execute();
        return response != null && response.code() == 200 && response.body() != null && response.body().errorCode == 0;
    }

    @Keep
    public static class SurveyResult implements Serializable {
        public int teacherId;

        public int classId;

        public String memberId;

        public Map<String, Object> answers;

        public String surveyName;

        public String appName;

        public String deviceMode;
    }

    public interface SurveyWebApi {
        @Keep
        class SubmitSurveyResponse {
            public int errorCode;
            public String message;
        }

        @POST
        Call<SubmitSurveyResponse> submitSurveyResult(@Url String api, @Header("token") String token, @Header("sessionid") String sessionId, @Body SurveyResult result);
    }
}
