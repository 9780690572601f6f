/*
 * Retrofit interface declaring the app's HTTP calls for bootstrap, app and web-container versions,
 * tech survey, blurbs, login and media-state checks. Methods returning Call are run by the caller
 * either synchronously or by enqueueing. Methods returning Observable are delivered through
 * RxJava, which needs an RxJava call adapter on the Retrofit instance. Methods without a path in
 * the annotation take a full address through their @Url parameter.
 */
package com.ef.evc2015.retrofit;

import com.ef.evc.classroom.main.WebContainerVersion;
import com.ef.evc2015.blurb.BlurbResponse;
import com.ef.evc2015.retrofit.model.AppVersionResponse;
import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.retrofit.model.LoginRequest;
import com.ef.evc2015.retrofit.model.LoginResponse;
import com.ef.evc2015.retrofit.model.response.RawMediaState;
import com.ef.evc2015.retrofit.model.response.TechSurvey;
import com.ef.evc2015.rtccheck.LoadStateResponse;
import com.ef.evc2015.techsurvey.TechSurveySaveModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

/**
 * <p>
 * Retrofit RESTful api.
 */
public interface WebService {

    /**
     * Accepted values for the type query of bootStrapAnonymous.
     */
    String BOOTSTRAP_ANONYMOUS_TYPE_NORMAL = "normal";
    String BOOTSTRAP_ANONYMOUS_TYPE_FREEPL = "freepl";
    String BOOTSTRAP_ANONYMOUS_TYPE_DIRECTCLASSROOM = "directclassroom";

    /**
     * A leading slash makes Retrofit resolve this path against the base URL's host, dropping any
     * path the base URL has.
     */
    @GET("/ksdsvc/mobile/api/v2/bootstrap/android")
    Call<BootstrapResponse> bootStrap(@HeaderMap Map<String, String> headers,
                                      @Query("platform") String platform);

    /**
     * @param type normal|freepl|directclassroom
     */
    @GET("/services/api/evcmobile/app/bootstrap?platform=android")
    Call<BootstrapResponse> bootStrapAnonymous(@Query("type") String type);

    /**
     * The platform is fixed in the path's query string instead of being passed as a parameter.
     */
    @GET("/services/api/evcmobile/app/version?platform=android")
    Call<AppVersionResponse> getAppVersion();

    /**
     * 获取techsurvey信息
     */
    @GET
    Observable<TechSurvey> getTechSurvey(@HeaderMap Map<String, String> headers,
                                         @Url String techSurveyApi,
                                         @Query("title") String techSurveyId,
                                         @Query("language") String language);

    /**
     * 保存Techsurvey结果
     */
    @POST
    Observable<Map<String, Integer>> saveTechSurvey(@HeaderMap Map<String,String> headers,
                                                @Url String saveTechSurveyApi, @Body TechSurveySaveModel model);

    /**
     * The full address is supplied per call; timespan is sent as a query parameter.
     */
    @GET
    Observable<WebContainerVersion> getWebContainerVersion(@Url String api,
                                                           @Query("timespan") String timespan);

    /**
     * Fetch Blurbs using a sync http request.
     *
     * @param languageIds the join of languageid.
     * @return BlurbResponse[]
     */
    @FormUrlEncoded
    @POST
    Call<BlurbResponse[]> getBlurbsSync(@Url String blurbsApi, @Query("c") String cultureCode, @Field("q") String languageIds);

    /**
     * 登陆
     */
    @POST("/api/v1/auth/login")
    Call<LoginResponse> login(@Body LoginRequest request);

    /**
     * Overloads the name login but posts form fields to a different endpoint; jsonResult=true is
     * fixed in the path.
     */
    @FormUrlEncoded
    @POST("/newclass/Join/?jsonResult=true")
    Observable<RawMediaState> login(@FieldMap Map<String, String> fields);

    /**
     * The token goes in the X-AccessKey header, and the map is sent as the request body through
     * the configured converter.
     */
    @POST
    Observable<LoadStateResponse> getTechCheckMediaStateWithUrl(@Url String url, @Header("X-AccessKey") String token,
                                                                @Body Map<String, String> fields);
}
