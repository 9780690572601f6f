/*
 * Retrofit contract with one POST to loadstate that sends the access key in the X-AccessKey header
 * and the request as the body, emitting the parsed response.
 */
package com.ef.evc.sdk.api;

import com.ef.evc.sdk.api.chat.LoadStateRequest;
import com.ef.evc.sdk.api.chat.LoadStateResponse;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Chat component web API, relative to the component's webApiUrl.
 */
public interface ChatApi {
    @POST("loadstate")
    Observable<LoadStateResponse> loadState(@Header("X-AccessKey") String accessKey, @Body LoadStateRequest request);
}
