package com.ef.evc2015.newhouse.web;

import com.ef.evc2015.retrofit.model.BootstrapResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Web API of the new-house (EF ID) school service; paths come from HostConfig through User.
 */
public interface NewHouseWebService {

    @GET
    Call<BootstrapResponse> bootStrap(@Url String url, @HeaderMap Map<String, String> headers,
                                      @Query("platform") String platform);

    /**
     * Exchanges the Authorization header for a school token, returned in the X-EF-ACCESS
     * response header.
     */
    @POST
    Call<ObtainSchoolTokenResponse> obtainSchoolToken(@Url String url, @HeaderMap Map<String, String> headers);

    @GET
    Call<Boolean> checkEmail(@Url String url, @Query("email") String email);
}
