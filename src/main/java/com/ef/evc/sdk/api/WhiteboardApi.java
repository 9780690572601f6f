/*
 * Retrofit declaration of POST loadstate. WhiteboardComponent builds it on each call and sends the
 * component and attendance tokens as body and the access key as the X-AccessKey header.
 */
package com.ef.evc.sdk.api;

import com.ef.evc.sdk.api.whiteboard.LoadStateRequest;
import com.ef.evc.sdk.api.whiteboard.WhiteboardState;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Whiteboard component web API, relative to the component's webApiUrl.
 */
public interface WhiteboardApi {
    @POST("loadstate")
    Observable<WhiteboardState> loadState(@Header("X-AccessKey") String accessKey, @Body LoadStateRequest request);
}
