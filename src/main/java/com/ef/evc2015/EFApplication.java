/*
 * Runs process-wide setup once, when the Android process starts. attachBaseContext installs
 * multidex first. onCreate then stores the application context in a static field and initialises
 * configuration and the classroom context before the framework's own onCreate. After that it
 * starts crash reporting, logging and lifecycle listeners, analytics, the event queue, and finally
 * authentication, which reads host settings loaded at the start. Memory, termination and
 * configuration callbacks add logging and refresh localised text. Other code reaches the context
 * through the static getContext method.
 */
package com.ef.evc2015;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ef.authwrapper.exception.WrongContextException;
import com.ef.authwrapper.implement.AuthWrapper;
import com.ef.authwrapper.model.AuthConfig;
import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.tracking.AdobeTrackManager;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.eventqueue.EventQueue;
import com.ef.evc2015.service.LifecycleActions;
import com.ef.evc2015.survey.SurveyManager;
import com.ef.evc2015.upgrade.VersionInfoHelper;
import com.ef.evc2015.utils.EFUncaughtExceptionHandler;
import com.ef.evc2015.utils.FirebaseHelper;
import com.ef.evc2015.utils.LeakCanaryWrapper;
import com.ef.evc2015.utils.Logger;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EFApplication extends Application {

    private static final String TAG = "EFApplication";

    private static final String BUGLY_ID_DEV = "YOUR_BUGLY_DEV_APP_ID";
    private static final String BUGLY_ID_LIVE = "YOUR_BUGLY_LIVE_APP_ID";

    /**
     * This field is set only in onCreate. Until then it is null, so getContext returns null if
     * called from attachBaseContext or earlier.
     */
    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs before onCreate, so classes from secondary dex files can be loaded when
        // onCreate first uses them.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        //Initialize AppConfig.
        AppConfig.init(appContext);
        // Any exception from ClassroomContext.init is logged and swallowed, so startup continues
        // without it.
        initClassroomContext();
        enableStrictMode();
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // With FLAVOR "liveJuno", startsWith("dev") is false, so the live ID is used. A flavor
        // such as "devJuno" would select the dev ID.
        if (BuildConfig.FLAVOR.startsWith("dev")) {
            CrashReport.initCrashReport(this, BUGLY_ID_DEV, isDebug());
        } else {
            CrashReport.initCrashReport(this, BUGLY_ID_LIVE, isDebug());
        }
        // The cache size argument is 24 × 512 = 12,288.
        BuglyLog.setCache(24 * 512);

        BlurbService.getInstance().loadStaticBlurbs(this);
        LeakCanaryWrapper.getInstance().init(false);
        LeakCanaryWrapper.getInstance().install(this);
        Logger.setEnable(true);
        Logger.setEnableDebug(EFApplication.isDebug());

        LifecycleActions.performStartActions(this);
        //  Set some listeners.
        registerActivityLifecycleCallbacks(AppLifeCycleMonitor.getInstance().registerListener(new AppLifeCycleMonitor.LifeCycleListener() {
            @Override public void onAppGoBackground() {
                FirebaseHelper.logEvent(ClassroomConstants.APP_BECOME_INACTIVE);
            }

            @Override public void onAppGoForeground() {
                FirebaseHelper.logEvent(ClassroomConstants.APP_BECOME_ACTIVE);
            }
        }));
        // This replaces whatever process-wide default handler is in place at this point, including
        // any installed by the crash reporters above.
        Thread.setDefaultUncaughtExceptionHandler(new EFUncaughtExceptionHandler());
        FirebaseHelper.logEvent(ClassroomConstants.APP_FINISH_LAUNCHING);
        AdobeTrackManager.getInstance().setup(this, isDebug());
        VersionInfoHelper.tryInitVersionInfoByUser();
        SurveyManager.subscribe();
        // Stored events are loaded before start() is called on the queue.
        EventQueue.getInstance().tryLoadEvents();
        EventQueue.getInstance().start();

        initAuthWrapper();
    }

    private void initClassroomContext() {
        try {
            ClassroomContext.init(appContext);
        } catch (Exception e) {
            Log.e(TAG, "initializeClassroomContext failed.", e);
        }
    }

    private void initAuthWrapper() {
        Gson gson = new Gson();
        // Only WrongContextException is caught below. A parse failure or a null result from Gson
        // propagates out of onCreate.
        InputStream inputStream = getResources().openRawResource(R.raw.auth_config_efid);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        AuthConfig authConfig = gson.fromJson(reader, AuthConfig.class);
        try {
            authConfig.setEmailPath(AppConfig.getHostConfig().getSendAuthEmailPath());
            AuthWrapper.getAuthInterface().initialiseWithConfig(this, authConfig);
        } catch (WrongContextException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Enable strict mode in debug builds.
     */
    private void enableStrictMode() {
        // BuildConfig.DEBUG is false in this build, so strict mode stays off.
        if (EFApplication.isDebug()) {
            StrictMode.enableDefaults();
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.w(TAG, "onLowMemory");
        FirebaseHelper.logEvent(ClassroomConstants.APP_MEMORY_WARNING);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Logger.d(TAG, "onTerminate");
        FirebaseHelper.logEvent(ClassroomConstants.APP_BEING_TERMINATED);
    }

    public static Context getContext() {
        return appContext;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged, current locale:" + newConfig.locale);
        // BlurbService is told about every configuration change, for example a new locale, so it
        // can reload its text for the current settings.
        BlurbService.getInstance().onConfigurationChanged(this);
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

}
