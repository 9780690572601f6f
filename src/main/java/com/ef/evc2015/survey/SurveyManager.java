/*
 * Sends survey results to the server through an event queue instead of posting them directly.
 * submitSurveyResult publishes a result to the EventQueue on an IO thread, and subscribe registers
 * the listener that receives queued SurveyResult events. The listener checks network state, the
 * current user's bootstrap and login data, and the member id, in that order. It then normalises
 * the answer values and submits through either the new-house client or SurveyWebApiClient. Its int
 * result tells the queue whether to drop the event, postpone it, or mark it as failed.
 */
package com.ef.evc2015.survey;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ef.evc2015.EFApplication;
import com.ef.evc2015.eventqueue.EventListener;
import com.ef.evc2015.eventqueue.EventQueue;
import com.ef.evc2015.newhouse.web.NewHouseSurveyWebApiClient;
import com.ef.evc2015.user.User;

import java.io.Serializable;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * responsible for sending survey results to server
 */
public class SurveyManager {
    private static final String TAG = SurveyManager.class.getSimpleName();

    static boolean isOnline() {
        return isNetworkAvailable();
    }

    /**
     * The network counts as available only when an active network exists and reports itself
     * available; no active network yields false.
     */
    private static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                EFApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();
        return ni != null && ni.isAvailable();
    }

    public static void subscribe() {
        EventQueue.getInstance().subscribe(new SurveyEventListener());
    }

    /**
     * publish runs on an IO scheduler and the empty subscriber runs on the main thread. The caller
     * therefore returns at once and never learns whether the submit succeeded.
     */
    public static void submitSurveyResult(final SurveyWebApiClient.SurveyResult result) {
        Observable.just(result)
                .map(new Func1<SurveyWebApiClient.SurveyResult, Void>() {
                    @Override
                    public Void call(SurveyWebApiClient.SurveyResult result) {
                        EventQueue.getInstance().publish(result);
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        onPublished(aVoid);
                    }

                    public void onPublished(Void aVoid) {
                    }
                });
    }

    private static class SurveyEventListener implements EventListener<SurveyWebApiClient.SurveyResult> {
        @Override
        public int onTriggerEvent(SurveyWebApiClient.SurveyResult obj) {
            return submitResult(obj);
        }

        // returns 2 to postpone the event, 1 when submitting failed, 0 otherwise
        public int submitResult(SurveyWebApiClient.SurveyResult result) {
            if (!isOnline()) {
                Log.d(TAG, "Network unavailable, postpone current event.");
                return 2;
            }
            // All three pieces of user state are needed below for the URL, session id and token,
            // so a missing one postpones the event instead of failing it.
            if (User.getCurrentUser() == null || User.getCurrentUser().bootstrapResponse == null
                    || User.getCurrentUser().loginResponse == null) {
                Log.d(TAG, "Missing bootstrap or login info, postpone current event.");
                return 2;
            }
            // if member id does not match then drop the current event
            if (!User.getCurrentUser().getMemberId().equals(result.memberId)) {
                Log.w(TAG, "Member id does not match, ignore current event.");
                return 0;
            }

            Log.d(TAG, "Network available, submitting survey data to server.");
            String surveyApiAddress = User.getCurrentUser().bootstrapResponse.etownApi.sendSurveyUrl;
            String baseUrl = User.getCurrentUser().getEtownDomain();
            String sessionId = User.getCurrentUser().loginResponse.sessionId;
            String token = User.getCurrentUser().loginResponse.token;

            // whole-number double answers are sent as integers
            convertIntegralDoubles(result.answers);

            // New-house accounts pass the result to NewHouseSurveyWebApiClient and return its int
            // code as is, without the token or session id.
            if (User.getCurrentUser().getAccountType() == User.AccountType.NEW_HOUSE) {
                return NewHouseSurveyWebApiClient.submitSurveyResult(baseUrl, surveyApiAddress, result);
            }
            boolean submitted;
            // Any exception from the request, including an IOException, is reported as 1. A false
            // return, meaning a non-200 status or a nonzero errorCode, also maps to 1.
            try {
                submitted = SurveyWebApiClient.submitSurveyResult(
                        baseUrl, surveyApiAddress, token, sessionId, result);
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
            return submitted ? 0 : 1;
        }

        /**
         * Replaces whole-number Double values in the answer map with Integer values.
         *
         * @param map the answer map
         */
        private void convertIntegralDoubles(Map<String, Object> map) {
            // The map is changed in place, so the SurveyResult passed in carries the converted
            // values when it is submitted. Example: 4.0 becomes Integer 4, while 4.5 and
            // non-Double values are left alone. A whole value outside int range, such as 1e10,
            // becomes Integer.MAX_VALUE under Java's narrowing cast.
            if(map == null || map.size() == 0) {
                return;
            }
            for(String key : map.keySet()) {
                Object value = map.get(key);
                if((value instanceof Double) && ((double)value == Math.floor((double)value))) {
                    map.put(key, (int)(double) value);
                }
            }
        }
    }
}
