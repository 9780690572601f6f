package com.ef.evc2015.gl.web;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Group-lesson web API; the URLs are the etownApi paths of the bootstrap.
 */
public interface GLWebService {

    @GET
    Call<GetWeeklyTopicResponse> getWeeklyTopics(@Url String url, @HeaderMap Map<String, String> headers,
                                                 @Query("languageCode") String languageCode);

    @GET
    Call<GetGLContextResponse> getGLContext(@Url String url, @HeaderMap Map<String, String> headers);

    /**
     * @param classType "CROC" for the orientation class, else ""
     */
    @GET
    Call<LoadGLClassResponse> loadGLClass(@Url String url, @HeaderMap Map<String, String> headers,
                                          @Query("languageCode") String languageCode,
                                          @Query("academicLevel") String academicLevel,
                                          @Query("classType") String classType);

    @POST
    Call<JoinGLClassResponse> joinGLClass(@Url String url, @HeaderMap Map<String, String> headers,
                                          @Body JoinGLClassRequest request);

    @POST
    Call<Void> cancelJoinGLClass(@Url String url, @HeaderMap Map<String, String> headers,
                                 @Body CancelJoinGLClassRequest request);

    @POST
    Call<Void> exitGLClass(@Url String url, @HeaderMap Map<String, String> headers,
                           @Body ExitGLClassRequest request);
}
