/*
 * Builds Retrofit clients for a base URL. It either hands the work to an app-supplied provider
 * held by ClassroomContext or assembles a default client with Gson conversion and RxJava call
 * adapters.
 */
package com.ef.evc.classroom.retrofit;

import com.ef.evc.classroom.ClassroomContext;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * retrofit管理类
 */
public class RetrofitManager {

    // 默认超时时间（秒）
    public static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private static IRetrofitProvider getRetrofitProvider() {
        return ClassroomContext.getRetrofitProvider();
    }

    /**
     * 创建retrofit实例
     *
     * @param url 服务器地址
     * @return retrofit实例
     */
    public static Retrofit build(String url) {
        // Applies the 30 second default to both the read and the connect timeout.
        return build(url, DEFAULT_TIMEOUT_SECONDS);
    }

    public static Retrofit build(String url, int timeoutSeconds) {
        // A registered provider takes over completely, and the default client below is not built.
        if (getRetrofitProvider() != null) {
            return getRetrofitProvider().getRetrofit(url, timeoutSeconds);
        }

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();

        // Retrofit rejects a base URL whose path does not end in "/". The RxJava adapter lets
        // service methods return rx.Observable.
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }
}
