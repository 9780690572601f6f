/*
 * Supplies a Retrofit for a base url and a timeout in seconds.
 */
package com.ef.evc.classroom.retrofit;

import retrofit2.Retrofit;

public interface IRetrofitProvider {
    Retrofit getRetrofit(String url, int timeoutSeconds);
}
