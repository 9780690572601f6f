/*
 * Runs the bootstrap request after login and acts on its outcome for the given activity. bootstrap
 * picks the endpoint by account type, enqueues the call, and on success stores the body on the
 * current user and initializes the classroom adapter. Either way, the base class's error handler
 * is handed the response, or null on failure, together with responseAction. responseAction then
 * receives an Integer result code. If the activity is still alive, it navigates to my-booking on
 * success or logs out on token errors, and only then passes the code on to the caller's callback.
 */
package com.ef.evc2015.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ef.evc2015.AppConfig;
import com.ef.evc2015.AppViewModel;
import com.ef.evc2015.BaseWebService;
import com.ef.evc2015.adapter.ClassroomAdapter;
import com.ef.evc2015.newhouse.web.NewHouseWebService;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.retrofit.WebService;
import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.DeviceSupport;
import com.ef.evc2015.utils.FirebaseHelper;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BootstrapService extends BaseWebService {
	private static final String TAG = "BootstrapService";
	/**
	 * Set at the start of each bootstrap call and invoked last, after navigation or logout; when
	 * null, that step is skipped.
	 */
	private SingleAction<Integer> resultCallback;
	private Activity activity;
	/**
	 * Static, so the count covers every instance for the life of the process: the second bootstrap
	 * in a process logs totalNum 2.
	 */
	private static int bootstrapCount;

	public BootstrapService(Activity activity) {
		this.activity = activity;
	}

	/**
	 * For NEW_HOUSE accounts the host argument is ignored; the call goes to the configured
	 * new-house host with the user's own bootstrap URL. Every other account type uses the given
	 * host.
	 */
	private Call<BootstrapResponse> createBootstrapCall(String host) {
		if (User.getCurrentUser().getAccountType() == User.AccountType.NEW_HOUSE) {
			// use new house
			NewHouseWebService wsApi = RetrofitManager.build(AppConfig.getNewHouseHost()).create(NewHouseWebService.class);
			return wsApi.bootStrap(User.getCurrentUser().getNewHouseBootstrapUrl(),
					User.getCurrentUser().getAuthenticationHeader(), "android");
		}
		// use old bootstrap
		WebService wsApi = RetrofitManager.build(host).create(WebService.class);
		return wsApi.bootStrap(User.getCurrentUser().getAuthenticationHeader(), "android");
	}

	/**
	 * Starts the bootstrap request.
	 *
	 * @return the enqueued bootstrap call
	 */
	public Call<BootstrapResponse> bootstrap(String host, SingleAction<Integer> singleAction) {
		Logger.d(TAG, "start bootstrap ");
		this.resultCallback = singleAction;
		logBootstrapTriggered();
		Call<BootstrapResponse> bootstrapCall = createBootstrapCall(host);
		bootstrapCall.enqueue(new Callback<BootstrapResponse>() {
			@Override
			public void onResponse(Call<BootstrapResponse> call, Response<BootstrapResponse> response) {
				if (response.isSuccessful()) {
					Logger.d(TAG, "end bootstrap: " + response.body().toString());

					// The body is stored on the current user before the result code is reported,
					// so the caller's callback can read it; LoginActivity's result handler does
					// this when persisting bootstrap info.
					User.getCurrentUser().bootstrapResponse = response.body();

					Logger.d(TAG, "begin initialize evc classroom module");
					ClassroomAdapter.getInstance().initialize();
				}

				handleServiceRequestErrorWithResponse(response, responseAction);
			}

			@Override
			public void onFailure(Call<BootstrapResponse> call, Throwable t) {
				Logger.d(TAG, "failure end bootstrap: " + t.getMessage());
				t.printStackTrace();
				// A transport failure passes a null response, leaving the base handler to derive a
				// non-success code.
				handleServiceRequestErrorWithResponse(null, responseAction);
			}
		});
		return bootstrapCall;
	}

	private SingleAction responseAction = new SingleAction() {
		@Override
		public void invoke(Object parameter) {
			Integer resultCode = (Integer) parameter;
			handleResult(resultCode);
		}

		public void handleResult(Integer resultCode) {
			// This early return also skips resultCallback, so the caller hears nothing once its
			// activity is finishing or destroyed.
			if (activity.isFinishing() || activity.isDestroyed()) {
				Logger.w(TAG, "activity is destroyed upon bootstrap response ");
				return;
			}

			// On success the activity is already finished and replaced by my-booking before
			// resultCallback runs, so the caller's handler runs on a finishing activity.
			if (resultCode.equals(SUCCESS_CODE)) {
				finishToMyBooking();

				AppViewModel.getInstance(activity).onUserLoginSucceed();

			} else if (resultCode.equals(INVALID_TOKEN) || resultCode.equals(NOT_LOGIN)) {
				Utils.logoutAndGoLogin(activity, true);
			}

			if (resultCallback != null) {
				resultCallback.invoke(resultCode);
			}
		}
	};

	private void finishToMyBooking() {
		Utils.gotoMyBookingActivity(activity, null);
		activity.finish();
	}

	private void logBootstrapTriggered() {
		bootstrapCount++;
		Log.d(TAG, "bootstrap found: " + bootstrapCount);

		Bundle params = new Bundle();
		params.putString("deviceName", DeviceSupport.getDeviceName());
		params.putString("userId", User.getCurrentUser().getMemberId());
		params.putInt("totalNum", bootstrapCount);
		FirebaseHelper.logEvent("Bootstrap_Triggered", params);
	}

}
