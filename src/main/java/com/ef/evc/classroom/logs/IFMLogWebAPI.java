/*
 * Package-private Retrofit interface that posts an FMLogCollector.LogPayLoad to a log endpoint.
 */
package com.ef.evc.classroom.logs;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

interface IFMLogWebAPI {
    @POST
    Call<Void> logEvc(@Url String url, @Body FMLogCollector.LogPayLoad payLoad);
}
