/*
 * Shows one way to wire and use the launcher. startDemo fills an EvcLauncher.Builder with handlers
 * made by the private factory methods, builds it, and then issues the demo, tech-check and
 * classroom launches in that order from the same activity. Several handlers have empty bodies or
 * return fixed results. The Retrofit provider, text provider, dialog provider and customize
 * handler do real work.
 */
package com.ef.evc.classroom;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ef.evc.classroom.dialogs.EvcDialog;
import com.ef.evc.classroom.dialogs.EvcDialogBase;
import com.ef.evc.classroom.dialogs.IEvcDialogProvider;
import com.ef.evc.classroom.event.EventDispatcher;
import com.ef.evc.classroom.handlers.IEvcDomainFetcher;
import com.ef.evc.classroom.localization.BlurbTextProvider;
import com.ef.evc.classroom.localization.ITextProvider;
import com.ef.evc.classroom.logs.ICustomizedClassroomLogger;
import com.ef.evc.classroom.main.EnterClassParams;
import com.ef.evc.classroom.main.IExitGLHandler;
import com.ef.evc.classroom.main.customize.DefaultCustomizeHandler;
import com.ef.evc.classroom.main.tipsview.DefaultTipsInfoProvider;
import com.ef.evc.classroom.retrofit.IRetrofitProvider;
import com.ef.evc.classroom.rtccheck.ILoadTechcheckMediaStateHandler;
import com.ef.evc.classroom.rtccheck.TechCheckConfigBase;
import com.ef.evc.classroom.tracking.CrashlyticWrapper;
import com.ef.evc.classroom.tracking.ILeakWatchHandler;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class EvcLauncherDemo {
    /**
     * Static, so each successful build replaces the launcher of the one before.
     */
    private static EvcLauncher launcher;
    private static final String TAG = "EvcLauncherDemo";
    /**
     * If building fails, the error is logged and nothing is launched. Otherwise the three launches
     * run one after another, each with its own request code: 1001, 1002 and 1003.
     */
    public void startDemo(Activity activity){
        try {
            launcher = new EvcLauncher.Builder(activity)
                    .setRetrofitProvider(createRetrofitProvider())
                    .setCustomizedClassroomLogger(createCustomizedClassroomLogger())
                    .setCrashlyticAnswerProxy(createAnswerProxy())
                    .setTextProvider(createTextProvider())
                    .setEventHandler(createEventHandler())
                    .setUserBootstrapInfo(createUserBootstrapInfo())
                    .setLeakWatchHandler(createLeakWatchHandler())
                    .setExitGLHandler(createExitGLHandler())
                    .setLoadTechcheckStateInfoHandler(createLoadTechcheckStateInfoHandler())
                    .setAppBuildConfig(createAppBuildConfig())
                    .setEvcDialogProvider(createEvcDialogProvider())
                    .setTipsInfoProvider(null) // ClassroomContext installs DefaultTipsInfoProvider once the text provider is set
                    .setClassroomCustomizeHandler(new DefaultCustomizeHandler())
                    .setEvcDomainFetcher(createEvcDomainFetcher())
                    .setTrafficStats(false,false)
                    .build();
        } catch (Exception e) {
            Log.e(TAG, "startDemo: build EvcLauncher failed", e);
            return;
        }

        launcher.launchClassroomDemo(activity,"www.classroom.example",true,1001);
        launcher.launchTechcheck(activity,new TechCheckConfigBase("",1,"",""),1002);
        launcher.launchClassroom(activity,new EnterClassParams(null,null,null),1003);
    }

    /**
     * Creates a new EvcDialog for the given context on each call.
     */
    private IEvcDialogProvider createEvcDialogProvider() {
        return new IEvcDialogProvider() {
            @Override
            public EvcDialogBase getEvcDialog(Context context) {
                return new EvcDialog(context);
            }
        };
    }

    /**
     * Fixed build settings for the demo. Because DEBUG is false, the launcher constructor turns
     * debug logging off.
     */
    private AppBuildConfig createAppBuildConfig() {
        AppBuildConfig config = new AppBuildConfig();
        config.APPLICATION_ID = "com.ef.evc.classroom";
        config.BUILD_TYPE = "release";
        config.DEBUG = false;
        config.FLAVOR = "";
        config.VERSION_CODE = 1;
        config.VERSION_NAME = "1.0";
        config.TARGET_APPSTORE = "googlePlay";
        config.APP_IDENTIFIER = "DEMO";

        return config;
    }

    private ILoadTechcheckMediaStateHandler createLoadTechcheckStateInfoHandler() {
        return new ILoadTechcheckMediaStateHandler() {
            @Override
            public void loadMediaStateInfo(Activity context, TechCheckConfigBase rtcConfig, ILoadTechcheckMediaStateHandler.ILoadMediaStateCallback callback) {
                // Every media-state request is answered at once through onFailure, with two empty
                // strings and "demo"; this handler never reports success.
                callback.onFailure("","","demo");
            }
        };
    }

    private IExitGLHandler createExitGLHandler() {
        return new IExitGLHandler() {
            @Override
            public void exitGL(String evcServerCode, String classId) {

            }
        };
    }

    private IEvcDomainFetcher createEvcDomainFetcher() {
        return new IEvcDomainFetcher() {
            @Override
            public String getEvcDomain(String evcServerCode) {
                return null;
            }
        };
    }

    private ILeakWatchHandler createLeakWatchHandler() {
        return new ILeakWatchHandler() {
            @Override
            public void watch(Object o) {

            }
        };
    }

    private UserBootstrapInfo createUserBootstrapInfo() {
        // Every field keeps its default value: the strings are null and enableOmniture is false.
        return new UserBootstrapInfo();
    }

    private EventDispatcher.IEventHandler createEventHandler() {
        return new EventDispatcher.IEventHandler() {
            @Override
            public void handle(EventDispatcher.EventEnum event) {
            }
        };
    }

    private ITextProvider createTextProvider() {
        return new BlurbTextProvider();
    }

    private CrashlyticWrapper.IAnswerProxy createAnswerProxy() {
        return new CrashlyticWrapper.IAnswerProxy() {
            @Override
            public void logCustom(CrashlyticWrapper.CustomEvent event) {
                // A null event returns early, and any other event also falls through with no
                // action, so every event is ignored.
                if(event == null){
                    return;
                }
            }
        };
    }

    private ICustomizedClassroomLogger createCustomizedClassroomLogger() {
        // Every method below has an empty body, so any message, user data or exception passed to
        // this logger has no effect.
        return new ICustomizedClassroomLogger() {
            @Override
            public void init() {

            }

            @Override
            public void putUserDataForLogException(Context context, String key, String value) {

            }

            @Override
            public void removeUserDataForLogException(Context context, String key) {

            }

            @Override
            public void postException(Context context, Throwable throwable) {

            }

            @Override
            public void logD(String tag, String msg) {

            }

            @Override
            public void logE(String tag, String msg) {

            }

            @Override
            public void logI(String tag, String msg) {

            }

            @Override
            public void logW(String tag, String msg) {

            }

            @Override
            public void logV(String tag, String msg) {

            }
        };
    }

    private IRetrofitProvider createRetrofitProvider() {
        return new IRetrofitProvider() {
            @Override
            public Retrofit getRetrofit(String url, int timeoutSeconds) {
                // Builds a new OkHttpClient and Retrofit on each call, with nothing shared or
                // cached. The timeout applies to both reading and connecting, so 30 gives 30
                // seconds for each.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                        .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                        .build();

                return new Retrofit.Builder()
                        .baseUrl(url)
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build();
            }
        };
    }
}
