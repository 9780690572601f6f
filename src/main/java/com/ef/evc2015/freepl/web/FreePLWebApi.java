/*
 * Declares the Retrofit calls for FreePL, each posting an info object as the request body. The
 * bootstrap call goes to a fixed path. The attendance and tech-check token calls post to a URL
 * supplied per call.
 */
package com.ef.evc2015.freepl.web;

import com.ef.evc2015.directclass.DirectClassInfo;
import com.ef.evc2015.freepl.FreePLInfo;
import com.ef.evc2015.mybooking.web.GetClassAttendanceTokenResponse;
import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.rtccheck.web.GetTechCheckTokenResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

public interface FreePLWebApi {
    @POST("/services/api/evcmobile/freepl/bootstrap")
    Observable<BootstrapResponse> getBootstrap(@Body FreePLInfo freePLInfo);

    /**
     * Two overloads share this name and differ only by body type, so the argument's type picks one
     * at compile time.
     */
    @POST
    Observable<GetClassAttendanceTokenResponse> getClassAttendanceToken(@Url String url, @Body FreePLInfo freePLInfo);

    @POST
    Observable<GetClassAttendanceTokenResponse> getClassAttendanceToken(@Url String url, @Body DirectClassInfo directClassInfo);

    /**
     * Unlike the others this returns a Call, so the caller runs it with execute or enqueue rather
     * than subscribing.
     */
    @POST
    Call<GetTechCheckTokenResponse> getTechCheckToken(@Url String url, @Body FreePLInfo freePLInfo);

}
