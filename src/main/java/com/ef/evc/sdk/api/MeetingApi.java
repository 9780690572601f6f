/*
 * Retrofit declaration of one call: a POST to loadstate with the access key in the X-AccessKey
 * header and the request as JSON body. With no leading slash, Retrofit appends loadstate to the
 * base URL's path. The MeetingState arrives through an RxJava Observable.
 */
package com.ef.evc.sdk.api;

import com.ef.evc.sdk.api.meeting.loadstate.LoadStateRequest;
import com.ef.evc.sdk.api.meeting.loadstate.MeetingState;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Meeting component web API, relative to the component's webApiUrl.
 */
public interface MeetingApi {
    @POST("loadstate")
    Observable<MeetingState> loadState(@Header("X-AccessKey") String accessKey, @Body LoadStateRequest request);
}
