/*
 * Static factory for Retrofit instances. Each build call creates a new OkHttpClient with the same
 * read and connect timeout, then a Retrofit bound to the given base URL that converts bodies with
 * Gson and returns RxJava 2 types. The private constructor blocks instantiation.
 */
package com.ef.evc.sdk.api.retrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A common retrofit manager to provide okhttp retrofit to different api managers.
 */
public class RetrofitManager {
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private RetrofitManager() {
    }

    public static final int RETRY_TIMES = 3;

    /**
     * Uses the 30-second default for both timeouts.
     */
    public static Retrofit build(String url) {
        return build(url, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * timeOutSeconds sets the read and connect timeouts only, so the write timeout keeps OkHttp's
     * default. Retrofit's baseUrl throws IllegalArgumentException for an invalid URL or one whose
     * path does not end in a slash.
     */
    public static Retrofit build(String url, int timeOutSeconds) {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(timeOutSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeOutSeconds, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
