/*
 * Fetches the class technical survey and submits its answers through RxJava Retrofit calls built
 * against the current user's domain, reporting results through SingleAction callbacks. Both calls
 * read the current user, its authentication header and URLs from its bootstrap response, so a user
 * must be signed in with bootstrap data loaded before either is called. Server error codes are
 * collapsed to SUCCESS_CODE or INNER_SERVER_ERROR before reaching callers. Transport and handler
 * failures go to the inherited error handler, and a Firebase event records the device name and the
 * failure message.
 */
package com.ef.evc2015.techsurvey;

import android.content.Context;
import android.os.Bundle;

import com.ef.evc2015.BaseWebService;
import com.ef.evc2015.blurb.CultureCodeMapper;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.retrofit.WebService;
import com.ef.evc2015.retrofit.model.response.TechSurvey;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.DeviceSupport;
import com.ef.evc2015.utils.FirebaseHelper;

import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TechnicalSurveyService extends BaseWebService {
    private static String TAG = "TechnicalSurveyService";

    private String getCultureCode(Context context) {
        return CultureCodeMapper.getCultureCode(context);
    }

    public void getTechSurvey(final SingleAction<TechSurvey> successAction, final SingleAction<Integer> errorAction, Context context) {
        // The request runs on an io thread, and observeOn places everything after it, including
        // the map below, on the main thread, so both actions are invoked on the main thread.
        // retry(retryTimes) resubscribes to the whole upstream request, so it is re-sent up to
        // retryTimes more times before the error handler sees the failure.
        RetrofitManager.build(User.getCurrentUser().getEtownDomain())
                .create(WebService.class)
                .getTechSurvey(User.getCurrentUser().getAuthenticationHeader(), getSurveyUrl(), getSurveyClassName(), getCultureCode(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(retryTimes)
                .map(new Func1<TechSurvey, Object>() {
                    @Override
                    public Object call(TechSurvey techSurvey) {
                        return handleSurveyResponse(techSurvey);
                    }

                    // Success is decided only by errorCode equal to SUCCESS_CODE. Any other server
                    // code reaches errorAction as INNER_SERVER_ERROR rather than as the server's
                    // own value, and a null action is skipped. The survey is returned unchanged,
                    // but nothing downstream uses it.
                    public Object handleSurveyResponse(TechSurvey techSurvey) {
                        if (techSurvey.errorCode == SUCCESS_CODE) {
                            if (successAction != null) {
                                successAction.invoke(techSurvey);
                            }
                        } else {
                            if (errorAction != null) {
                                errorAction.invoke(BaseWebService.INNER_SERVER_ERROR);
                            }
                        }
                        return techSurvey;
                    }
                })
                .subscribe(new Action1<Object>() {
                    // Empty because all result handling already happened inside map.
                    @Override
                    public void call(Object response) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleSurveyFailure(throwable);
                    }

                    // Receives network errors left after the retries and any exception thrown
                    // inside map, including one from successAction, since map turns exceptions
                    // into onError.
                    public void handleSurveyFailure(Throwable throwable) {
                        handleServiceRequestErrorWithException(throwable, errorAction);

                        Bundle params = new Bundle();
                        params.putString("deviceName", DeviceSupport.getDeviceName());
                        params.putString("reason", throwable.getMessage());
                        FirebaseHelper.logEvent("TechSurvey_getSurveyData_Failure", params);
                    }
                }, new Action0() {
                    @Override
                    public void call() {

                    }
                });
    }


    /**
     * Unlike getTechSurvey there is no retry here, so a single failed request goes straight to the
     * error handler.
     */
    public void saveTechSurvey(TechSurveySaveModel model, final SingleAction<Integer> resultAction) {
        RetrofitManager.build(User.getCurrentUser().getEtownDomain())
                .create(WebService.class)
                .saveTechSurvey(User.getCurrentUser().getAuthenticationHeader(), getSendSurveyUrl(), model)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Map<String, Integer>, Object>() {
                    public Object call(Map<String, Integer> response) {
                        return handleSaveResponse(response);
                    }

                    // The server code is copied into the inherited errorCode field, and a null
                    // response leaves that field's earlier value in place. Anything other than
                    // SUCCESS_CODE becomes INNER_SERVER_ERROR, so resultAction only ever receives
                    // one of those two values.
                    public Object handleSaveResponse(Map<String, Integer> response) {
                        if (response != null) {
                            errorCode = response.get("errorCode");
                        }

                        if (errorCode != SUCCESS_CODE) {
                            errorCode = BaseWebService.INNER_SERVER_ERROR;
                        }

                        if (resultAction != null) {
                            resultAction.invoke(errorCode);
                        }
                        return errorCode;
                    }
                })
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object result) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleSaveFailure(throwable);
                    }

                    // resultAction serves as both success and error callback, so on failure it is
                    // handed to the inherited error handler.
                    public void handleSaveFailure(Throwable throwable) {
                        handleServiceRequestErrorWithException(throwable, resultAction);

                        Bundle params = new Bundle();
                        params.putString("deviceName", DeviceSupport.getDeviceName());
                        params.putString("reason", throwable.getMessage());
                        FirebaseHelper.logEvent("TechSurvey_sendSurveyData_Failure", params);
                    }
                }, new Action0() {
                    @Override
                    public void call() {

                    }
                });

    }

    /**
     * Both URLs assume the current user has a bootstrap response with etownApi filled in.
     */
    private String getSurveyUrl() {
        return User.getCurrentUser().bootstrapResponse.etownApi.getSurveyUrl;
    }

    private String getSendSurveyUrl() {
        return User.getCurrentUser().bootstrapResponse.etownApi.sendSurveyUrl;
    }

    /**
     * Fixed class name sent with every survey fetch.
     */
    private String getSurveyClassName() {
        return "ClassTechnicalSurvey";
    }
}
