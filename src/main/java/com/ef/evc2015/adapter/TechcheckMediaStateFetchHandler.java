/*
 * Loads the tech-check media state in two asynchronous steps: it first requests a tech-check token
 * through RtcCheckWebService, then, on success, calls the media-state endpoint for the config's
 * EVC server with those tokens. The token response is stored in a field that both steps share and
 * that the later callbacks read again. A failure in either step ends in callback.onFailure. A
 * non-null media state ends in callback.onSuccess.
 */
package com.ef.evc2015.adapter;

import android.app.Activity;
import android.util.Log;

import com.ef.evc.classroom.rtccheck.ILoadTechcheckMediaStateHandler;
import com.ef.evc.classroom.rtccheck.TechCheckConfigBase;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.retrofit.WebService;
import com.ef.evc2015.rtccheck.LoadStateResponse;
import com.ef.evc2015.rtccheck.TechCheckConfig;
import com.ef.evc2015.rtccheck.web.GetTechCheckTokenResponse;
import com.ef.evc2015.rtccheck.web.RtcCheckWebService;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Utils;
import com.ef.fmwrapper.model.MediaState;

import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TechcheckMediaStateFetchHandler implements ILoadTechcheckMediaStateHandler {
    private static final String TAG = "RTCMediaStateHandler";

    /**
     * Holds the latest successful token response; fetchMediaState and its callbacks read
     * accessKey, attendanceToken and mediaToken from it.
     */
    private GetTechCheckTokenResponse tokenResponse;

    @Override
    public void loadMediaStateInfo(Activity context, TechCheckConfigBase configBase, final ILoadMediaStateCallback callback) {
        // The config must actually be a TechCheckConfig, otherwise the cast throws
        // ClassCastException before any request is made.
        final TechCheckConfig config = toTechCheckConfig(configBase);
        new RtcCheckWebService().getTechCheckToken(context, config, new RtcCheckWebService.GetTechCheckTokenCallback() {
            @Override
            public void onGetTechCheckTokenComplete(boolean success, GetTechCheckTokenResponse response, String error) {
                Log.d(TAG, "get tech check token complete, success=" + success + ", error=" + error);
                if (success) {
                    tokenResponse = response;
                    fetchMediaState(config, callback);
                }
                else {
                    Log.e(TAG, "onGetTechCheckTokenComplete: " + error);
                    // No tokens exist yet, so accessKey and attendanceToken are passed as null.
                    callback.onFailure(null, null, "getTechCheckToken failed, " + error);
                }
            }
        });

    }

    private TechCheckConfig toTechCheckConfig(TechCheckConfigBase configBase) {
        return (TechCheckConfig) configBase;
    }


    private void fetchMediaState(TechCheckConfigBase config, final ILoadMediaStateCallback callback) {
        // The media and attendance tokens go into the query map, while accessKey is passed as its
        // own argument.
        HashMap<String, String> techCheckQueryMap = new HashMap<>();
        techCheckQueryMap.put("componentToken", tokenResponse.mediaToken);
        techCheckQueryMap.put("attendanceToken", tokenResponse.attendanceToken);
        final String loadMediaStateUrl = User.getCurrentUser().getLoadMediaStateUrl(config.evcServerCode);
        // The base URL is derived from the full media-state URL through Utils.fixBaseUrl, and the
        // full URL is still passed to the call itself.
        RetrofitManager.build(Utils.fixBaseUrl(loadMediaStateUrl))
                .create(WebService.class).getTechCheckMediaStateWithUrl(loadMediaStateUrl, tokenResponse.accessKey, techCheckQueryMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LoadStateResponse>() {
                    @Override
                    public void call(LoadStateResponse loadStateResponse) {
                        // The request runs on the IO scheduler and this result arrives on the
                        // Android main thread, so the callback runs there; a response without
                        // mediaState counts as failure, and a present one is post-processed before
                        // onSuccess.
                        if (loadStateResponse.mediaState != null) {
                            Log.d(TAG, "loadMediaState success, set MediaState");
                            callback.onSuccess(tokenResponse.accessKey, tokenResponse.attendanceToken, MediaState.postProcess(loadStateResponse.mediaState));
                        }
                        else {
                            Log.e(TAG, "loadMediaState error, mediaState is null");

                            callback.onFailure(tokenResponse.accessKey, tokenResponse.attendanceToken, "loadMediaState failed, mediaState is null");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Network and parsing errors end here; the message carries the URL and the
                        // throwable's text so the failure can be traced.
                        String msg = "load media state failed:" + loadMediaStateUrl + "," + throwable.toString();
                        Log.e(TAG, msg);

                        callback.onFailure(tokenResponse.accessKey, tokenResponse.attendanceToken, msg);
                    }
                });
    }
}
