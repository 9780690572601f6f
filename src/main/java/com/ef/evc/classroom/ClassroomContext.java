/*
 * A process-wide static registry for the classroom module. The host app stores its Android
 * application Context, bootstrap info, build config and a set of handler and provider
 * implementations here, and other code reads them back through static getters. No field has a
 * value at class load, so each getter returns null until its setter runs. Setters treat null
 * differently: four throw, three substitute a built-in default, and the rest store the null. init
 * sets the Context and points LocalPathResolver at the app's internal files directory.
 */
package com.ef.evc.classroom;

import android.content.Context;

import com.ef.evc.classroom.common.LocalPathResolver;
import com.ef.evc.classroom.dialogs.EvcDialog;
import com.ef.evc.classroom.dialogs.EvcDialogBase;
import com.ef.evc.classroom.dialogs.IEvcDialogProvider;
import com.ef.evc.classroom.event.EventDispatcher;
import com.ef.evc.classroom.handlers.IEvcDomainFetcher;
import com.ef.evc.classroom.localization.BlurbTextProvider;
import com.ef.evc.classroom.localization.ITextProvider;
import com.ef.evc.classroom.logs.ICustomizedClassroomLogger;
import com.ef.evc.classroom.main.IExitGLHandler;
import com.ef.evc.classroom.main.customize.IClassroomCustomizeHandler;
import com.ef.evc.classroom.main.tipsview.DefaultTipsInfoProvider;
import com.ef.evc.classroom.main.tipsview.ITipsInfoProvider;
import com.ef.evc.classroom.retrofit.IRetrofitProvider;
import com.ef.evc.classroom.rtccheck.ILoadTechcheckMediaStateHandler;
import com.ef.evc.classroom.tracking.CrashlyticWrapper;
import com.ef.evc.classroom.tracking.ILeakWatchHandler;

public class ClassroomContext {

    /**
     * Plain public static flags that default to false and can be changed directly by any code,
     * without a setter.
     */
    public static boolean enableTrafficStats;

    public static boolean showLocalVideo;

    private static Context applicationContext;
    private static UserBootstrapInfo userBootstrapInfo;
    private static IExitGLHandler exitGLHandler;
    private static ILeakWatchHandler leakWatchHandler;
    private static AppBuildConfig appBuildConfig;
    private static IRetrofitProvider retrofitProvider;
    private static ICustomizedClassroomLogger customizedClassroomLogger;
    private static CrashlyticWrapper.IAnswerProxy answerProxy;
    private static ITextProvider textProvider;
    private static EventDispatcher.IEventHandler eventHandler;
    private static ILoadTechcheckMediaStateHandler techcheckStateHandler;
    private static IEvcDialogProvider evcDialogProvider;
    private static ITipsInfoProvider tipsInfoProvider;
    private static IClassroomCustomizeHandler classroomCustomizeHandler;
    private static IEvcDomainFetcher evcDomainFetcher;

    public static void init(Context appContext) {
        // This runs first, so a null argument fails with the RuntimeException message instead of a
        // NullPointerException from getFilesDir.
        setApplicationContext(appContext);
        LocalPathResolver.init(appContext.getFilesDir().getPath());
    }

    public static void setApplicationContext(Context appContext) {
        if (appContext == null) {
            throw new RuntimeException("ApplicationContext is required.");
        }
        applicationContext = appContext;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Throws a checked Exception on null, so callers must catch or declare it. On failure, the
     * previously stored value stays in place.
     */
    public static void setUserBootstrapInfo(UserBootstrapInfo userBS) throws Exception {
        if (userBS == null) {
            throw new Exception("UserBootstrapInfo is required.");
        }
        userBootstrapInfo = userBS;
    }

    public static UserBootstrapInfo getUserBootstrapInfo() {
        return userBootstrapInfo;
    }

    public static void setExitGLHandler(IExitGLHandler exitGLHandler) {
        ClassroomContext.exitGLHandler = exitGLHandler;
    }

    public static IExitGLHandler getExitGLHandler() {
        return exitGLHandler;
    }

    public static void setLeakWatchHandler(ILeakWatchHandler leakWatchHandler) {
        ClassroomContext.leakWatchHandler = leakWatchHandler;
    }

    public static ILeakWatchHandler getLeakWatchHandler() {
        return leakWatchHandler;
    }

    /**
     * Rejects a null config, or one whose APP_IDENTIFIER is null or empty, without touching the
     * stored config. Only those conditions are checked.
     */
    public static void setAppBuildConfig(AppBuildConfig buildConfig) throws Exception {
        if (buildConfig == null) {
            throw new Exception("AppBuildConfig is required.");
        }
        if (buildConfig.APP_IDENTIFIER == null || buildConfig.APP_IDENTIFIER.isEmpty()) {
            throw new Exception("APP_IDENTIFIER is required and length should between 1 and 5.");
        }
        appBuildConfig = buildConfig;
    }

    public static AppBuildConfig getAppBuildConfig() {
        return appBuildConfig;
    }

    public static void setRetrofitProvider(IRetrofitProvider retrofitProvider) {
        ClassroomContext.retrofitProvider = retrofitProvider;
    }

    public static IRetrofitProvider getRetrofitProvider() {
        return retrofitProvider;
    }

    /**
     * init is called on every non-null logger passed in, including the same logger set again.
     * Passing null clears the logger and makes no call.
     */
    public static void setCustomizedClassroomLogger(ICustomizedClassroomLogger customizedClassroomLogger) {
        ClassroomContext.customizedClassroomLogger = customizedClassroomLogger;
        if (ClassroomContext.customizedClassroomLogger != null) {
            ClassroomContext.customizedClassroomLogger.init();
        }
    }

    public static ICustomizedClassroomLogger getCustomizedClassroomLogger() {
        return customizedClassroomLogger;
    }

    public static void setAnswerProxy(CrashlyticWrapper.IAnswerProxy answerProxy) {
        ClassroomContext.answerProxy = answerProxy;
    }

    public static CrashlyticWrapper.IAnswerProxy getAnswerProxy() {
        return answerProxy;
    }

    /**
     * Null installs a new BlurbTextProvider, so after any call the getter is non-null; before the
     * first call it still returns null.
     */
    public static void setTextProvider(ITextProvider textProvider) {
        if (textProvider != null) {
            ClassroomContext.textProvider = textProvider;
        } else {
            ClassroomContext.textProvider = new BlurbTextProvider();
        }
    }

    public static ITextProvider getTextProvider() {
        return textProvider;
    }

    public static void setEventHandler(EventDispatcher.IEventHandler eventHandler) {
        ClassroomContext.eventHandler = eventHandler;
    }

    public static EventDispatcher.IEventHandler getEventHandler() {
        return eventHandler;
    }

    public static void setLoadTechcheckStateInfoHandler(ILoadTechcheckMediaStateHandler techcheckStateHandler) {
        ClassroomContext.techcheckStateHandler = techcheckStateHandler;
    }

    public static ILoadTechcheckMediaStateHandler getLoadTechcheckStateInfoHandler() {
        return techcheckStateHandler;
    }

    /**
     * On null, installs an anonymous provider that builds a new EvcDialog for the given Context on
     * each request.
     */
    public static void setEvcDialogProvider(IEvcDialogProvider evcDialogProvider) {
        if (evcDialogProvider != null) {
            ClassroomContext.evcDialogProvider = evcDialogProvider;
        } else {
            ClassroomContext.evcDialogProvider = new IEvcDialogProvider() {
                @Override
                public EvcDialogBase getEvcDialog(Context context) {
                    return new EvcDialog(context);
                }
            };
        }
    }

    public static IEvcDialogProvider getEvcDialogProvider() {
        return evcDialogProvider;
    }

    /**
     * Null falls back to a new DefaultTipsInfoProvider, following the same pattern as
     * setTextProvider.
     */
    public static void setTipsInfoProvider(ITipsInfoProvider tipsInfoProvider) {
        if (tipsInfoProvider != null) {
            ClassroomContext.tipsInfoProvider = tipsInfoProvider;
        } else {
            ClassroomContext.tipsInfoProvider = new DefaultTipsInfoProvider();
        }
    }

    public static ITipsInfoProvider getTipsInfoProvider() {
        return tipsInfoProvider;
    }

    /**
     * Stores null as given, so the getter can return null even after this call.
     */
    public static void setClassroomCustomizeHandler(IClassroomCustomizeHandler handler) {
        classroomCustomizeHandler = handler;
    }

    public static IClassroomCustomizeHandler getClassroomCustomizeHandler() {
        return classroomCustomizeHandler;
    }

    /**
     * Unlike the other provider setters, null is an error here, and the previously stored fetcher
     * is kept.
     */
    public static void setEvcDomainFetcher(IEvcDomainFetcher evcDomainFetcher) {
        if (evcDomainFetcher != null) {
            ClassroomContext.evcDomainFetcher = evcDomainFetcher;
        } else {
            throw new RuntimeException("IEvcDomainFetcher is required");
        }
    }

    public static IEvcDomainFetcher getEvcDomainFetcher() {
        return evcDomainFetcher;
    }
}
