/*
 * Sends tracking data to three server endpoints (behavior, visitor, class) through Retrofit, each
 * method in a blocking and a queued form. A single lazily created instance must first receive all
 * four URLs through init. Until then every do* method logs an error and returns without sending.
 * Each call builds a fresh Retrofit client from the stored base URL and sends the caller's map,
 * discarding any response body. Queued calls only log their outcome, and one behavior variant can
 * be throttled to at most one send per five minutes.
 */
package com.ef.evc.classroom.tracking;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public class EtownTrackingService {
    private final String logTag = EtownTrackingService.class.getSimpleName();

    public static final int CLASS_TRACKING_PASS_ALL = 1;

    public static final int CLASS_TRACKING_PASS_WITH_REMOTE_VIDEO_FAIL = 2;

    public static final int CLASS_TRACKING_LOCAL_AUDIO_FAIL = 5;

    public static final int CLASS_TRACKING_REMOTE_CONNECTION_FAIL = 6;

    public static final int CLASS_TRACKING_REMOTE_AUDIO_FAIL = 7;

    /**
     * Throttle window for callstats behavior sends: 5 * 60 * 1000 = 300,000 ms, five minutes.
     */
    private final int callstatsIntervalMs = 5 * 60 * 1000;
    /**
     * Starts at 0, so the first throttled callstats send always goes ahead, since 0 + 300,000 is
     * far below the current epoch time.
     */
    private long lastCallstatsTrackingTime;

    static EtownTrackingService instance = null;

    private EtownTrackingService() {
        // Keeps the call stack of whoever first called getInstance, as text.
        this.creationStackTrace = Log.getStackTraceString(new Exception());
    }

    String creationStackTrace;
    
    /**
     * Becomes true only when init receives four non-empty strings, and is never reset.
     */
    boolean initialized = false;

    /**
     * Guard shared by every do* method: it logs the error and returns false, and the caller then
     * quietly returns.
     */
    private boolean checkInitialized() {
        if (!this.initialized)
            Log.e(this.logTag, "Try to track data without initialization");

        return this.initialized;
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second null
     * check stops two racing threads from each creating one.
     */
    public static EtownTrackingService getInstance() {
        if (instance == null) {
            synchronized (EtownTrackingService.class) {
                if (instance == null) {
                    instance = new EtownTrackingService();
                }
            }
        }

        return instance;
    }

    private String visitorUrl = null;
    private String behaviorUrl = null;
    private String classUrl = null;
    private String baseUrl = null;

    /**
     * TextUtils.isEmpty treats null like "", so any null or empty argument rejects the whole call
     * and leaves the earlier URLs and flag unchanged. A later valid call replaces all four URLs.
     */
    public void init(String baseUrl, String visitorUrl, String behaviorUrl, String classUrl) {
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(visitorUrl) || TextUtils.isEmpty(behaviorUrl)
                || TextUtils.isEmpty(classUrl)) {
            Log.e(this.logTag, "Initialized with null parameter");
            return;
        }

        this.baseUrl = baseUrl;
        this.visitorUrl = visitorUrl;
        this.behaviorUrl = behaviorUrl;
        this.classUrl = classUrl;

        this.initialized = true;
    }

    private interface TrackingApi {
        @FormUrlEncoded
        @POST
        Call<Void> sendBehaviorTracking(@Url String url, @FieldMap Map<String, String> data);

        @GET
        Call<Void> sendVisitorTracking(@Url String url, @QueryMap Map<String, String> data);

        @GET
        Call<Void> sendClassTracking(@Url String url, @QueryMap Map<String, String> data);
    }

    /**
     * Blocks the calling thread until the request completes. Network errors surface as
     * IOException, but an HTTP error status is not reported because the Response is dropped.
     */
    public void doBehaviorTracking(Map<String, String> data) throws IOException {
        if (!this.checkInitialized())
            return;

        // Retrofit rejects a base URL whose path does not end in "/" with
        // IllegalArgumentException, so init's check for non-empty strings alone does not ensure
        // this succeeds.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(this.baseUrl).build();

        TrackingApi service = retrofit.create(TrackingApi.class);

        Call<Void> c = service.sendBehaviorTracking(this.behaviorUrl, data);

        c.execute();
    }

    /**
     * Unlike the blocking form, a null map is dropped here before any request is built.
     */
    public void doBehaviorTrackingAsync(final Map<String, String> data) {
        if (!this.checkInitialized())
            return;

        if (null == data)
            return;

        Retrofit retrofit = new Retrofit.Builder().baseUrl(this.baseUrl).build();

        final TrackingApi service = retrofit.create(TrackingApi.class);

        Call<Void> c = service.sendBehaviorTracking(this.behaviorUrl, data);

        // The request runs off the calling thread, and the result is only logged: success for a
        // 2xx status, a warning with the code otherwise, and a warning with the map's contents on
        // network failure.
        c.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(response.isSuccessful()) {
                    Log.d(logTag, "doBehaviorTrackingAsync succeed.");
                }
                else {
                    Log.w(logTag, "doBehaviorTrackingAsync failed with response code " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.w(logTag, "doBehaviorTrackingAsync failed with error " + t.getMessage() + ", data="
                        + data.toString(), t);
            }
        });
    }

    /**
     * With intervalControl false, this behaves like doBehaviorTrackingAsync. With it true, calls
     * inside the five-minute window are dropped.
     */
    public void doBehaviorTrackingForCallstatsAsync(final Map<String, String> data, boolean intervalControl) {
        if (!this.checkInitialized())
            return;

        if (null == data)
            return;

        // Throttle: skip if the last callstats report was sent within the interval
        if (intervalControl) {
            // Example: a send at 1,000,000 ms means any throttled call before 1,300,000 ms returns
            // here. A call at exactly 1,300,000 goes ahead.
            if (lastCallstatsTrackingTime + callstatsIntervalMs > System.currentTimeMillis()) {
                return;
            }
            // The stamp is set before sending, so a send that later fails still uses up the
            // window.
            lastCallstatsTrackingTime = System.currentTimeMillis();
        }

        Retrofit retrofit = new Retrofit.Builder().baseUrl(this.baseUrl).build();

        final TrackingApi service = retrofit.create(TrackingApi.class);

        Call<Void> c = service.sendBehaviorTracking(this.behaviorUrl, data);

        c.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(response.isSuccessful()) {
                    Log.d(logTag, "doBehaviorTrackingForCallstatsAsync succeed.");
                }
                else {
                    Log.w(logTag, "doBehaviorTrackingForCallstatsAsync failed with response code " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.w(logTag, "doBehaviorTrackingForCallstatsAsync failed with error " + t.getMessage() + ", data="
                        + data.toString(), t);
            }
        });
    }

    public void doVisitorTracking(Map<String, String> data) throws IOException {
        if (!this.checkInitialized())
            return;

        Retrofit retrofit = new Retrofit.Builder().baseUrl(this.baseUrl).build();

        TrackingApi service = retrofit.create(TrackingApi.class);

        Call<Void> c = service.sendVisitorTracking(this.visitorUrl, data);

        c.execute();
    }

    /**
     * No null check on data here, unlike the behavior variants.
     */
    public void doVisitorTrackingAsync(Map<String, String> data) {
        if (!this.checkInitialized())
            return;

        Retrofit retrofit = new Retrofit.Builder().baseUrl(this.baseUrl).build();

        TrackingApi service = retrofit.create(TrackingApi.class);

        Call<Void> c = service.sendVisitorTracking(this.visitorUrl, data);

        c.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(response.isSuccessful()) {
                    Log.d(logTag, "doVisitorTrackingAsync succeed.");
                }
                else {
                    Log.w(logTag, "doVisitorTrackingAsync failed with response code " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Unlike the behavior variants, the failure log leaves out the map's contents.
                Log.w(logTag, "doVisitorTrackingAsync failed with error " + t.getMessage(), t);
            }
        });
    }

    /**
     * Same blocking pattern as doVisitorTracking, but sent to the class endpoint.
     */
    public void doClassTracking(Map<String, String> data) throws IOException {
        if (!this.checkInitialized())
            return;

        Retrofit retrofit = new Retrofit.Builder().baseUrl(this.baseUrl).build();

        TrackingApi service = retrofit.create(TrackingApi.class);

        Call<Void> c = service.sendClassTracking(this.classUrl, data);

        c.execute();
    }

    public void doClassTrackingAsync(Map<String, String> data) {
        if (!this.checkInitialized())
            return;

        Retrofit retrofit = new Retrofit.Builder().baseUrl(this.baseUrl).build();

        TrackingApi service = retrofit.create(TrackingApi.class);

        Call<Void> c = service.sendClassTracking(this.classUrl, data);

        c.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(response.isSuccessful()) {
                    Log.d(logTag, "doClassTracking succeed.");
                }
                else {
                    Log.w(logTag, "doClassTracking failed with response code " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.w(logTag, "doClassTracking failed with error " + t.getMessage(), t);
            }
        });
    }
}
