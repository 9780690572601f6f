package com.ef.evc2015.web;

import android.app.Activity;

import com.ef.evc2015.BaseWebService;
import com.ef.evc2015.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback of the screens' web calls with the handling every screen shares: a response whose
 * token is invalid or who is not signed in (also the answer of a failed token refresh) signs the
 * user out, as BootstrapService does.
 */
public abstract class BaseWebCallBack<T> implements Callback<T> {

    private final Activity activity;

    public BaseWebCallBack(Activity activity) {
        this.activity = activity;
    }

    /**
     * @return true when the response was handled here and the caller should ignore it
     */
    protected boolean handleCommonScene(Call<T> call, Response<T> response) {
        if (response.code() == BaseWebService.INVALID_TOKEN || response.code() == BaseWebService.NOT_LOGIN) {
            if (activity != null && !activity.isFinishing()) {
                Utils.logoutAndGoLogin(activity, true);
            }
            return true;
        }
        return false;
    }
}
