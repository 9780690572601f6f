/*
 * Media playback component. connect is overridden to post a loadState request with lockMedia true
 * directly, without connecting the sync channel. A successful response's mediaServerOptions map is
 * turned into a MediaState, reported through onConnected, and then used to start playback on the
 * ClassControllable. That controllable either comes from the caller or, with the view-based
 * constructor, is a ClassController built over the given containers. Its link-down listener
 * reloads state whenever it reports that a reload is required.
 */
package com.ef.evc.sdk.classroom.component;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.ef.evc.sdk.api.MediaApi;
import com.ef.evc.sdk.api.media.LoadStateRequest;
import com.ef.evc.sdk.api.meeting.bootstrap.BootstrapInfo;
import com.ef.evc.sdk.api.retrofit.RetrofitManager;
import com.ef.evc.sdk.classroom.calback.IMediaCallback;
import com.ef.evc.sdk.classroom.model.ComponentErrorType;
import com.ef.evc.sdk.utils.SchedulerProvider;
import com.ef.evc.sdk.utils.Utils;
import com.ef.fmwrapper.controllers.ClassControllable;
import com.ef.fmwrapper.controllers.ClassController;
import com.ef.fmwrapper.logger.EvcLogger;
import com.ef.fmwrapper.model.MediaState;

import io.reactivex.functions.Consumer;

import java.util.Map;

import retrofit2.Response;

public class MediaComponent extends BaseComponent {
    /**
     * Shadows the inherited TAG field, so logging in this class always uses this fixed name rather
     * than the runtime class name.
     */
    private static final String TAG = "MediaComponent";

    private ClassControllable classControllable;
    private IMediaCallback mediaCallback;

    public MediaComponent(String accessKey, BootstrapInfo.ComponentInfo componentInfo,
                          @NonNull IMediaCallback componentCallback,
                          ViewGroup mainSurfaceContainer,
                          ViewGroup subSurfaceContainer,
                          View whiteBoardContainer) {
        // Delegates with a null controllable, then replaces it just below. The listener can refer
        // to this component because it only fires after construction has finished.
        this(accessKey, componentInfo, componentCallback, null);

        classControllable = new ClassController(mainSurfaceContainer, subSurfaceContainer, whiteBoardContainer,
                new ClassController.IClassListener() {
                    @Override
                    public void onLinkDown(boolean reloadingStateRequired, String errorMessage) {
                        EvcLogger.getLogger().d(TAG, "on link down");
                        EvcLogger.getLogger().d(TAG, errorMessage);
                        // When no reload is needed, the link-down event is only logged.
                        if (!reloadingStateRequired)
                            return;

                        // Reloads with lockMedia true, the same request as connect; a successful
                        // reload calls onConnected and start again with the new MediaState.
                        loadState(true);
                    }
                });
    }

    public MediaComponent(String accessKey, BootstrapInfo.ComponentInfo componentInfo,
                          @NonNull IMediaCallback componentCallback, ClassControllable classControllable) {
        super(accessKey, componentInfo, componentCallback);
        this.mediaCallback = componentCallback;
        this.classControllable = classControllable;
    }

    @Override
    public void connect() {
        loadState(true);
    }

    @Override
    protected void loadState() {
        loadState(true);
    }

    /**
     * lockMedia is passed through into the LoadStateRequest; every caller in this class passes
     * true.
     */
    protected void loadState(boolean lockMedia) {
        RetrofitManager.build(Utils.fixBaseUrl(componentInfo.endpoints.webApiUrl)).create(MediaApi.class)
                .loadState(accessKey, new LoadStateRequest(componentInfo.componentToken,
                        componentInfo.attendanceToken, lockMedia))
                .subscribeOn(SchedulerProvider.io()).observeOn(SchedulerProvider.ui())
                .subscribe(new Consumer<Response<Map<Object, Object>>>() {
                               @Override
                               public void accept(final Response<Map<Object, Object>> response) throws Exception {
                                   // There are two failure paths. A non-2xx HTTP response arrives
                                   // here with isSuccessful false, while network or conversion
                                   // errors go to the Throwable consumer below; both report
                                   // LoadStateFailure.
                                   if (response.isSuccessful()) {
                                       EvcLogger.getLogger().i(TAG, "loadState success");
                                       // The body is a loose map, and its mediaServerOptions entry
                                       // is cast to a map before conversion. onConnected runs
                                       // before startPlayback, so the callback sees the state
                                       // before playback begins.
                                       MediaState mediaState = MediaState.toMediaState((Map<Object, Object>) response.body().get("mediaServerOptions"));
                                       mediaCallback.onConnected(mediaState);
                                       startPlayback(mediaState);
                                   } else {
                                       EvcLogger.getLogger().e(TAG, "loadState failed: " + response.message());
                                       mediaCallback.onError(ComponentErrorType.LoadStateFailure, response.message());
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable error){
                                EvcLogger.getLogger().e(TAG, "loadState failed", error);
                                mediaCallback.onError(ComponentErrorType.LoadStateFailure, error.getMessage());
                            }
                        });
    }

    @Override
    protected void handleOnReceivedData(String jsonMessage) {
        //no implement
    }

    private void startPlayback(MediaState mediaState) {
        // classControllable must be non-null here; with the four-argument constructor it is
        // whatever the caller passed.
        classControllable.start(mediaState);
    }

    public ClassControllable getClassControllable() {
        return classControllable;
    }
}
