/*
 * Reshapes a generic survey result into a nested payload and posts it synchronously with Retrofit
 * to a URL the caller gives. toSurveyResult maps the class id to sourceItemId and moves the
 * survey, teacher and device details under result.extraData, with a fixed source name and status.
 * submitSurveyResult sends the payload with the current user's authentication header and reduces
 * every outcome to 0 or 1. The call blocks on execute(), so it has to run off the Android main
 * thread.
 */
package com.ef.evc2015.newhouse.web;

import android.support.annotation.Keep;

import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.survey.SurveyWebApiClient;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Survey Web Api for New House
 */

public class NewHouseSurveyWebApiClient {


    private static final int STATUS = 2;
    private static final String SOURCE_NAME = "EVC";

    @Keep
    static class SurveyResult implements Serializable {
        public String sourceItemId;
        public Result result;
    }

    @Keep
    static class Result {
        public String sourceName;
        public int status;
        public ExtraData extraData;
        /**
         * Always a one-element list in payloads built here, wrapping the single answers map.
         */
        public List<Map<String, Object>> questions;
    }

    @Keep
    static class ExtraData implements Serializable {
        public String surveyName;
        public int teacherId;
        public int classId;
        public String deviceMode;
        public String appName;
    }

    interface SubmitSurveyApi {
        @POST
        Call<SurveyWebApiClient.SurveyWebApi.SubmitSurveyResponse> postSurveyResult(@Url String submitUrl, @HeaderMap Map<String, String> header, @Body SurveyResult surveyResult);
    }

    // returns 0 on success, 1 on failure
    public static int submitSurveyResult(String baseUrl, String surveyUrl, @Body SurveyWebApiClient.SurveyResult surveyResult) {
        SurveyResult newHouseSurveyResult = toSurveyResult(surveyResult);
        boolean isSurveySubmittedSuccess;
        try {
            Response<SurveyWebApiClient.SurveyWebApi.SubmitSurveyResponse> response =
                    RetrofitManager.build(Utils.fixBaseUrl(baseUrl))
                            .create(SubmitSurveyApi.class)
                            .postSurveyResult(surveyUrl, User.getCurrentUser().getAuthenticationHeader(), newHouseSurveyResult)
                            .execute();
            // Success needs all four: a response, an HTTP code of exactly 200, a body, and a body
            // errorCode of 0. Example: HTTP 200 with errorCode 5 returns 1, and so does a 204 with
            // no body.
            isSurveySubmittedSuccess = response != null && response.code() == 200 && response.body() != null && response.body().errorCode == 0;
        } catch (Exception e) {
            // Any exception thrown while building or sending the call becomes 1 instead of
            // propagating.
            e.printStackTrace();
            isSurveySubmittedSuccess = false;
        }
        return isSurveySubmittedSuccess ? 0 : 1;
    }

    private static SurveyResult toSurveyResult(SurveyWebApiClient.SurveyResult surveyResult) {
        NewHouseSurveyWebApiClient.SurveyResult newHouseSurveyResult = new NewHouseSurveyWebApiClient.SurveyResult();
        // The class id is sent twice: as the string sourceItemId (42 becomes "42") and as the int
        // extraData.classId.
        newHouseSurveyResult.sourceItemId = String.valueOf(surveyResult.classId);
        newHouseSurveyResult.result = new NewHouseSurveyWebApiClient.Result();
        newHouseSurveyResult.result.sourceName = NewHouseSurveyWebApiClient.SOURCE_NAME;
        newHouseSurveyResult.result.status = NewHouseSurveyWebApiClient.STATUS;
        NewHouseSurveyWebApiClient.ExtraData extraData = new NewHouseSurveyWebApiClient.ExtraData();
        extraData.surveyName = surveyResult.surveyName;
        extraData.teacherId = surveyResult.teacherId;
        extraData.classId = surveyResult.classId;
        extraData.deviceMode = surveyResult.deviceMode;
        extraData.appName = surveyResult.appName;
        newHouseSurveyResult.result.extraData = extraData;
        List<Map<String, Object>> answers = new ArrayList<>();
        answers.add(surveyResult.answers);
        newHouseSurveyResult.result.questions = answers;
        return newHouseSurveyResult;
    }


}
