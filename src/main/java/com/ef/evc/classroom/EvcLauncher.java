/*
 * Configures the classroom library once and then starts its screens. The Builder collects the
 * host's context, bootstrap info, build config and a set of handlers and providers. build() passes
 * them to the constructor, which copies each one into static ClassroomContext state, turns on
 * logging and runs tracking and service setup. The launch methods then read that shared state, so
 * a launcher must be built before any classroom, demo or tech-check screen is started.
 */
package com.ef.evc.classroom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ef.evc.classroom.common.Utils;
import com.ef.evc.classroom.dialogs.IEvcDialogProvider;
import com.ef.evc.classroom.event.EventDispatcher;
import com.ef.evc.classroom.handlers.IEvcDomainFetcher;
import com.ef.evc.classroom.localization.ITextProvider;
import com.ef.evc.classroom.logs.ICustomizedClassroomLogger;
import com.ef.evc.classroom.logs.Logger;
import com.ef.evc.classroom.main.EnterClassParams;
import com.ef.evc.classroom.main.IExitGLHandler;
import com.ef.evc.classroom.main.customize.IClassroomCustomizeHandler;
import com.ef.evc.classroom.main.tipsview.ITipsInfoProvider;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc.classroom.retrofit.IRetrofitProvider;
import com.ef.evc.classroom.rtccheck.ILoadTechcheckMediaStateHandler;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc.classroom.rtccheck.TechCheckConfigBase;
import com.ef.evc.classroom.service.ServiceProvider;
import com.ef.evc.classroom.tracking.CrashlyticWrapper;
import com.ef.evc.classroom.tracking.EtownTrackingHelper;
import com.ef.evc.classroom.tracking.ILeakWatchHandler;
import com.google.gson.Gson;

public class EvcLauncher{
    public EvcLauncher(Builder builder)throws Exception{
        // The context is stored before anything else. Builder fields that were never set are
        // passed on as null, since nothing here checks them.
        ClassroomContext.init(builder.context);
        ClassroomContext.setUserBootstrapInfo(builder.userBootstrapInfo);
        ClassroomContext.setAppBuildConfig(builder.appBuildConfig);
        ClassroomContext.setExitGLHandler(builder.exitGLHandler);
        ClassroomContext.setLeakWatchHandler(builder.leakWatchHandler);
        ClassroomContext.setRetrofitProvider(builder.retrofitProvider);
        ClassroomContext.setCustomizedClassroomLogger(builder.customizedClassroomLogger);
        ClassroomContext.setAnswerProxy(builder.answerProxy);
        ClassroomContext.setTextProvider(builder.textProvider);
        ClassroomContext.setEventHandler(builder.eventHandler);
        ClassroomContext.setLoadTechcheckStateInfoHandler(builder.loadTechcheckStateInfoHandler);
        ClassroomContext.setEvcDialogProvider(builder.evcDialogProvider);
        ClassroomContext.setTipsInfoProvider(builder.tipsInfoProvider);
        ClassroomContext.setClassroomCustomizeHandler(builder.classroomCustomizeHandler);
        ClassroomContext.setEvcDomainFetcher(builder.evcDomainFetcher);
        // These two flags are assigned straight to fields rather than through setters. They come
        // from setTrafficStats and stay null if it was never called.
        ClassroomContext.enableTrafficStats = builder.enableTrafficStats;
        ClassroomContext.showLocalVideo = builder.showLocalVideo;

        Logger.setEnable(true);
        // Logging is always enabled, but debug output follows the DEBUG flag of the build config
        // stored just above, so the builder must have been given an AppBuildConfig.
        Logger.setEnableDebug(ClassroomContext.getAppBuildConfig().DEBUG);

        EtownTrackingHelper.tryInitTrackingServiceByUser();

        // Both results are discarded. These calls are made only for the setup they perform, and
        // they run after the context and providers are in place.
        AppPreference.getInstance();
        ServiceProvider.getConnectivityService();
    }

    /**
     * Utils.launchClassroomDemo takes the request code before the prod flag, so the arguments are
     * reordered here.
     */
    public void launchClassroomDemo(Activity context,String bigDomain,boolean isProd, int requestCode){
        Utils.launchClassroomDemo(context,bigDomain,requestCode,isProd);
    }

    /**
     * The config is sent as two extras: its runtime class name and its Gson JSON. Gson serializes
     * by the object's runtime class, so a subclass's fields are included, and the class name
     * records which subclass they belong to.
     */
    public void launchTechcheck(Activity context,TechCheckConfigBase rtcCheckConfig,int requestCode){
        Intent intent = new Intent(context, RtcCheckActivity.class);
        intent.putExtra("techCheckConfigClass",rtcCheckConfig.getClass().getName());
        intent.putExtra("techCheckConfig", new Gson().toJson(rtcCheckConfig));
        context.startActivityForResult(intent,requestCode);
    }

    public void launchClassroom(Activity activity, EnterClassParams params, int requestCode){
        String uri = new Uri.Builder()
                .scheme("efclassroom")
                .authority("classroom")
                .appendQueryParameter("accessKey", params.accessKey)
                .appendQueryParameter("attendanceToken", params.attendanceToken)
                .appendQueryParameter("bootstrapUrl",ClassroomContext.getUserBootstrapInfo().getBootstrapUrl(params.evcServerCode))
                .appendQueryParameter("resourcePath", ClassroomContext.getUserBootstrapInfo().getResourceCdnDomain())
                .appendQueryParameter("loggingUrl", ClassroomContext.getUserBootstrapInfo().getEvcLoggingUrl(params.evcServerCode))
                .appendQueryParameter("memberId",params.memberId)
                .appendQueryParameter("classId", params.classId)
                .appendQueryParameter("classType",params.classType)
                .appendQueryParameter("academicLevel",params.academicLevel)
                .appendQueryParameter("serverCode", params.evcServerCode)
                .build().toString();
        Utils.loadMainClassroomActivity(activity, uri, requestCode);

    }

    /**
     * Mutable collector of launcher settings. Every setter returns the builder for chaining, and a
     * value set twice keeps the last one. Nothing is validated until build(), and the same builder
     * can be built more than once.
     */
    public static class Builder{
        private Context context;
        private UserBootstrapInfo userBootstrapInfo;
        private AppBuildConfig appBuildConfig;
        private IExitGLHandler exitGLHandler;
        private ILeakWatchHandler leakWatchHandler;
        private IRetrofitProvider retrofitProvider;
        private ICustomizedClassroomLogger customizedClassroomLogger;
        private CrashlyticWrapper.IAnswerProxy answerProxy;
        private ITextProvider textProvider;
        private EventDispatcher.IEventHandler eventHandler;
        private ILoadTechcheckMediaStateHandler loadTechcheckStateInfoHandler;
        private IEvcDialogProvider evcDialogProvider;
        private ITipsInfoProvider tipsInfoProvider;
        private IClassroomCustomizeHandler classroomCustomizeHandler;
        private IEvcDomainFetcher evcDomainFetcher;
        private Boolean enableTrafficStats;
        private Boolean showLocalVideo;

        /**
         * The context is the only value required up front, and it is what the launcher passes to
         * ClassroomContext.init.
         */
        public Builder(Context context){
            this.context = context;
        }

        public Builder setUserBootstrapInfo(UserBootstrapInfo bootstrapInfo){
            this.userBootstrapInfo = bootstrapInfo;
            return this;
        }

        public Builder setAppBuildConfig(AppBuildConfig config){
            this.appBuildConfig = config;
            return this;
        }

        public Builder setExitGLHandler(IExitGLHandler handler){
            this.exitGLHandler = handler;
            return this;
        }

        public Builder setLeakWatchHandler(ILeakWatchHandler handler){
            this.leakWatchHandler = handler;
            return this;
        }

        public Builder setRetrofitProvider(IRetrofitProvider retrofitProvider){
            this.retrofitProvider = retrofitProvider;
            return this;
        }

        public Builder setCustomizedClassroomLogger(ICustomizedClassroomLogger customizedClassroomLogger){
            this.customizedClassroomLogger = customizedClassroomLogger;
            return this;
        }

        public Builder setCrashlyticAnswerProxy(CrashlyticWrapper.IAnswerProxy answerProxy){
            this.answerProxy =answerProxy;
            return this;
        }

        public Builder setTextProvider(ITextProvider textProvider){
            this.textProvider = textProvider;
            return this;
        }

        public Builder setEventHandler(EventDispatcher.IEventHandler eventHandler){
            this.eventHandler = eventHandler;
            return this;
        }

        public Builder setLoadTechcheckStateInfoHandler(ILoadTechcheckMediaStateHandler handler){
            this.loadTechcheckStateInfoHandler = handler;
            return this;
        }

        public Builder setEvcDialogProvider(IEvcDialogProvider provider){
            this.evcDialogProvider = provider;
            return this;
        }

        public Builder setTipsInfoProvider(ITipsInfoProvider provider){
            this.tipsInfoProvider = provider;
            return this;
        }

        public Builder setClassroomCustomizeHandler(IClassroomCustomizeHandler handler){
            this.classroomCustomizeHandler = handler;
            return this;
        }

        public Builder setEvcDomainFetcher(IEvcDomainFetcher handler){
            this.evcDomainFetcher = handler;
            return this;
        }

        /**
         * Sets both flags together. They are boxed Booleans, so null can be passed, and the
         * constructor copies them as given into ClassroomContext.
         */
        public Builder setTrafficStats(Boolean enableTrafficStats,Boolean showLocalVideo){
            this.enableTrafficStats = enableTrafficStats;
            this.showLocalVideo = showLocalVideo;
            return this;
        }

        /**
         * Runs the whole constructor setup, so any failure there surfaces here as the declared
         * Exception.
         */
        public EvcLauncher build()throws Exception{
            return new EvcLauncher(this);
        }
    }
}
