/*
 * Process-wide singleton that assembles the classroom EvcLauncher from app-side implementations
 * (networking, logging, text, dialogs, tracking, tips, tech-check and exit handlers), then
 * forwards classroom, demo and tech-check launches to it. Callers must run initialize or
 * ensureClassroomInitialized before any launch method, because launcher stays null until a build
 * succeeds. Most collaborators are fresh objects from the private create methods. The user
 * bootstrap data, build config and traffic-stats flags are read once, at build time, so they
 * reflect the signed-in user and settings as they were when initialize last ran.
 */
package com.ef.evc2015.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ef.evc.classroom.AppBuildConfig;
import com.ef.evc.classroom.EvcLauncher;
import com.ef.evc.classroom.UserBootstrapInfo;
import com.ef.evc.classroom.dialogs.EvcDialogBase;
import com.ef.evc.classroom.dialogs.IEvcDialogProvider;
import com.ef.evc.classroom.event.EventDispatcher;
import com.ef.evc.classroom.localization.ITextProvider;
import com.ef.evc.classroom.logs.ICustomizedClassroomLogger;
import com.ef.evc.classroom.main.EnterClassParams;
import com.ef.evc.classroom.main.IExitGLHandler;
import com.ef.evc.classroom.retrofit.IRetrofitProvider;
import com.ef.evc.classroom.rtccheck.ILoadTechcheckMediaStateHandler;
import com.ef.evc.classroom.rtccheck.TechCheckConfigBase;
import com.ef.evc.classroom.tracking.CrashlyticWrapper;
import com.ef.evc.classroom.tracking.ILeakWatchHandler;
import com.ef.evc2015.AppConfig;
import com.ef.evc2015.EFApplication;
import com.ef.evc2015.UpgradeHelper;
import com.ef.evc2015.event.WifiOnlyChangedEvent;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.LeakCanaryWrapper;
import com.ef.evc2015.view.EvcDialog;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;

public class ClassroomAdapter {
    private static final String TAG = "ClassroomAdapter";

    /**
     * Created lazily by getInstance; the class lock guards only the first creation.
     */
    private static ClassroomAdapter instance;

    /**
     * Set only after build() returns; it stays false if the builder throws, so
     * ensureClassroomInitialized tries again on its next call.
     */
    private boolean initialized;

    public static ClassroomAdapter getInstance() {
        if (instance == null) {
            synchronized (ClassroomAdapter.class) {
                if (instance == null) {
                    instance = new ClassroomAdapter();
                }
            }
        }
        return instance;
    }

    private EvcLauncher launcher;

    /**
     * Builds a new launcher on every call, replacing any earlier one. Any exception from a create
     * method or build() is logged and swallowed instead of reaching the caller, and launcher is
     * assigned only after build() returns, so a failed rebuild keeps the previous launcher and
     * flag.
     */
    public void initialize() {
        try {
            launcher = new EvcLauncher.Builder(EFApplication.getContext())
                    .setRetrofitProvider(createRetrofitProvider())
                    .setCustomizedClassroomLogger(createLogger())
                    .setCrashlyticAnswerProxy(createCrashlyticProxy())
                    .setTextProvider(createTextProvider())
                    .setEventHandler(createEventHandler())
                    .setUserBootstrapInfo(createUserBootstrapInfo())
                    .setEvcDomainFetcher(new EvcDomainFetcher())
                    .setLeakWatchHandler(createLeakWatchHandler())
                    .setExitGLHandler(createExitGLHandler())
                    .setLoadTechcheckStateInfoHandler(createTechcheckHandler())
                    .setAppBuildConfig(createBuildConfig())
                    .setEvcDialogProvider(createDialogProvider())
                    .setTipsInfoProvider(new ClassroomTipsProvider())
                    .setClassroomCustomizeHandler(new ClassroomCustomizeHandler())
                    .setTrafficStats(AppConfig.enableTrafficStats(EFApplication.getContext()),
                            AppConfig.showLocalVideo(EFApplication.getContext()))
                    .build();
            // Both traffic-stats flags are read from AppConfig once, when the launcher is built.
            initialized = true;
        } catch (Exception e) {
            Log.e(TAG, "initialize EvcLauncher failed", e);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Builds only once; after the first success it never rebuilds, even if the signed-in user has
     * changed since.
     */
    public void ensureClassroomInitialized() {
        if (!initialized) {
            initialize();
        }
    }

    /**
     * Each launch method delegates directly to launcher, so it requires a successful initialize
     * first.
     */
    public void launchClassroomDemo(Activity activity, String userType, boolean leftMenu, int requestCode) {
        launcher.launchClassroomDemo(activity, userType, leftMenu, requestCode);
    }

    public void launchTechcheck(Activity activity, TechCheckConfigBase config, int requestCode) {
        launcher.launchTechcheck(activity, config, requestCode);
    }

    public void launchClassroom(Activity activity, EnterClassParams params, int requestCode) {
        launcher.launchClassroom(activity, params, requestCode);
    }


    /**
     * Every dialog the library asks for is a new app-styled EvcDialog bound to the caller's
     * context.
     */
    private IEvcDialogProvider createDialogProvider() {
        return new IEvcDialogProvider() {
            @Override
            public EvcDialogBase getEvcDialog(Context context) {
                return new EvcDialog(context);
            }
        };
    }

    /**
     * Fixed identity values for the library; only TARGET_APPSTORE is computed at run time, from
     * UpgradeHelper.
     */
    private AppBuildConfig createBuildConfig() {
        AppBuildConfig cfg = new AppBuildConfig();
        cfg.APPLICATION_ID = "com.ef.evc2015.kids";
        cfg.BUILD_TYPE = "release";
        cfg.DEBUG = false;
        cfg.FLAVOR = "liveJuno";
        cfg.VERSION_CODE = 2002121421;
        cfg.VERSION_NAME = "1.3.4.3300";
        cfg.TARGET_APPSTORE = UpgradeHelper.getDistributeDestination();
        cfg.APP_IDENTIFIER = "EVCKIDS";
        cfg.APP_TRACKING_IDENTITY_PREFIX = "Kids_";
        return cfg;
    }

    private ILoadTechcheckMediaStateHandler createTechcheckHandler() {
        return new TechcheckMediaStateFetchHandler();
    }

    private IExitGLHandler createExitGLHandler() {
        return new ExitGLHandler();
    }

    /**
     * Objects the library reports are handed to the shared LeakCanaryWrapper instance to be
     * watched.
     */
    private ILeakWatchHandler createLeakWatchHandler() {
        return new ILeakWatchHandler() {
            @Override
            public void watch(Object object) {
                LeakCanaryWrapper.getInstance().watch(object);
            }
        };
    }

    private UserBootstrapInfo createUserBootstrapInfo() {
        UserBootstrapInfo info = new UserBootstrapInfo();
        // memberId is copied before the null check, so even the no-bootstrap case carries it.
        info.memberId = User.getCurrentUser().getMemberId();
        if (User.getCurrentUser().bootstrapResponse == null) {
            return info; // nobody signed in yet: the dev screen's demo classroom
        }
        // From here every field assumes that bootstrapResponse and its config, evcApi, etownApi
        // and staticResource parts are all present.
        info.enableOmniture = User.getCurrentUser().bootstrapResponse.config.enableOmniture;
        info.webBootstrapUrl = User.getCurrentUser().bootstrapResponse.evcApi.webBootstrapUrl;
        info.evcLoggingUrl = User.getCurrentUser().bootstrapResponse.evcApi.loggingUrl;
        info.evcTrackingDomain = User.getCurrentUser().bootstrapResponse.etownApi.evcTrackingDomain;
        info.behaviorTrackingUrl = User.getCurrentUser().bootstrapResponse.etownApi.behaviorTrackingUrl;
        info.classTrackingUrl = User.getCurrentUser().bootstrapResponse.etownApi.classTrackingUrl;
        info.visitorTrackingUrl = User.getCurrentUser().bootstrapResponse.etownApi.visitorTrackingUrl;
        info.resourceCdnDomain = User.getCurrentUser().bootstrapResponse.staticResource.resourceCdnDomain;
        info.webResourceVersionUrl = User.getCurrentUser().bootstrapResponse.staticResource.webResourceVersionUrl;
        return info;
    }

    /**
     * Only WifiOnlyChanged is forwarded, as a WifiOnlyChangedEvent on the default EventBus; every
     * other event type is ignored.
     */
    private EventDispatcher.IEventHandler createEventHandler() {
        return new EventDispatcher.IEventHandler() {
            @Override
            public void handle(EventDispatcher.EventEnum type) {
                if (type == EventDispatcher.EventEnum.WifiOnlyChanged) {
                    EventBus.getDefault().post(new WifiOnlyChangedEvent());
                }
            }
        };
    }

    private ITextProvider createTextProvider() {
        return new ClassroomTextProvider();
    }

    private CrashlyticWrapper.IAnswerProxy createCrashlyticProxy() {
        return new CrashlyticAnswerProxy();
    }

    private ICustomizedClassroomLogger createLogger() {
        return new ClassroomLogger();
    }

    /**
     * Each request for a client builds a new one through RetrofitManager with the given domain and
     * read timeout.
     */
    private IRetrofitProvider createRetrofitProvider() {
        return new IRetrofitProvider() {
            @Override
            public Retrofit getRetrofit(String domain, int readTimeoutInSeconds) {
                return RetrofitManager.build(domain, readTimeoutInSeconds);
            }
        };
    }
}
