/*
 * Retrofit service that fetches a WebContainerVersion from a full per-call URL, with a timespan
 * query parameter, as an Observable.
 */
package com.ef.evc.classroom.retrofit;

import com.ef.evc.classroom.main.WebContainerVersion;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface WebContainerVersionWebService {
    @GET
    Observable<WebContainerVersion> getWebContainerVersion(@Url String url, @Query("timespan") String timespan);
}
