/*
 * Same shape as the meeting and whiteboard APIs: a POST to loadstate carrying the X-AccessKey
 * header and a request body. It answers with the note LoadStateResponse as an RxJava Observable.
 */
package com.ef.evc.sdk.api;

import com.ef.evc.sdk.api.note.LoadStateRequest;
import com.ef.evc.sdk.api.note.LoadStateResponse;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Note component web API, relative to the component's webApiUrl.
 */
public interface NoteApi {
    @POST("loadstate")
    Observable<LoadStateResponse> loadState(@Header("X-AccessKey") String accessKey, @Body LoadStateRequest request);
}
