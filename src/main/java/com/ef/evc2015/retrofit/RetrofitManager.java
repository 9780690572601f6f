package com.ef.evc2015.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.ef.evc2015.AppConfig;
import com.ef.evc2015.newhouse.web.reauth.ITokenExpirationHandler;
import com.ef.evc2015.newhouse.web.reauth.TokenExpirationHandler;
import com.ef.evc2015.user.User;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the app's Retrofit instances: Gson bodies, RxJava 1 call adapter, and for new-house
 * accounts a 401 answer handed to the TokenExpirationHandler (refresh the token, replay once).
 * It must not delegate to com.ef.evc.classroom.retrofit.RetrofitManager, which comes back here
 * through ClassroomAdapter's retrofit provider.
 */
public class RetrofitManager {

    public static final int DEFAULT_TIMEOUT_SECONDS = 30;

    /**
     * URL of the last request that started a token refresh (TokenExpirationHandler's loop guard).
     */
    public static String lastRequestForAuth;

    public static Retrofit build(String url) {
        return build(url, DEFAULT_TIMEOUT_SECONDS);
    }

    public static Retrofit build(String url, int timeoutSeconds) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        // The handler replays the request on a client of its own, without this interceptor.
        final ITokenExpirationHandler tokenExpirationHandler =
                new TokenExpirationHandler(builder.build());
        HttpUrl authHost = HttpUrl.parse(AppConfig.getHostConfig().getLoginAuthHost());
        if (authHost != null) {
            tokenExpirationHandler.setAuthenticationHost(authHost.host());
        }
        OkHttpClient okHttpClient = builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Response response = chain.proceed(request);
                if (response.code() == TokenExpirationHandler.HTTP_TOKEN_EXPIRED
                        && User.getCurrentUser().getAccountType() == User.AccountType.NEW_HOUSE) {
                    return tokenExpirationHandler.handleTokenExpiration(request, response);
                }
                return response;
            }
        }).build();

        return new Retrofit.Builder()
                .baseUrl(fixBaseUrl(url))
                .client(okHttpClient)
                // Callbacks on the main thread, as Retrofit itself does on Android (elsewhere, on OkHttp's threads).
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    private static String fixBaseUrl(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
