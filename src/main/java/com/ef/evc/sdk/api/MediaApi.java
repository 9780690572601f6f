/*
 * Retrofit contract that posts a media LoadStateRequest to loadstate with the access key in the
 * X-AccessKey header.
 */
package com.ef.evc.sdk.api;

import com.ef.evc.sdk.api.media.LoadStateRequest;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Media component web API, relative to the component's webApiUrl. The raw map keeps
 * mediaServerOptions as MediaState.toMediaState reads it.
 */
public interface MediaApi {
    /**
     * Wrapped in Response so the caller sees the HTTP status and headers, with the body left as an
     * untyped map.
     */
    @POST("loadstate")
    Observable<Response<Map<Object, Object>>> loadState(@Header("X-AccessKey") String accessKey, @Body LoadStateRequest request);
}
