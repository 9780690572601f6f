package com.ef.evc2015.mybooking.web;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface MyBookingWebAPI {

    @POST
    Call<GetClassAttendanceTokenResponse> getClassAttendanceToken(@Url String url,
                                                                  @HeaderMap Map<String, String> headerMap,
                                                                  @Body GetClassAttendanceTokenRequest request);
}
