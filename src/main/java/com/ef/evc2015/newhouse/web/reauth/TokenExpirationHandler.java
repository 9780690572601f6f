/*
 * Recovers from an expired-token response by refreshing the access token, exchanging it for a new
 * school token and replaying the original request once with both tokens swapped into its headers.
 * handleTokenExpiration drives the chain. It first turns away requests to the authentication host
 * and re-entrant attempts for the same URL. It then calls refreshAccessToken,
 * replaceAuthorizationToken, obtainSchoolToken and rebuildHeaders in that order, each feeding the
 * next. Any failed step yields a synthetic invalid-token response built from the original one. The
 * static RetrofitManager.lastRequestForAuth is shared state: it is set when a refresh starts and
 * cleared on every exit of handleTokenExpiration.
 */
package com.ef.evc2015.newhouse.web.reauth;

import android.text.TextUtils;

import com.ef.authwrapper.exception.NotInitialiseException;
import com.ef.authwrapper.implement.AuthWrapper;
import com.ef.authwrapper.interfaces.IRefreshTokenListener;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc2015.BaseWebService;
import com.ef.evc2015.EFApplication;
import com.ef.evc2015.login.LoginService;
import com.ef.evc2015.newhouse.NewHouseAuthenticationBuilder;
import com.ef.evc2015.newhouse.web.ObtainSchoolTokenResponse;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Logger;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TokenExpirationHandler implements ITokenExpirationHandler {

	private static final String TAG = TokenExpirationHandler.class.toString();

	private static final int HTTP_OK = 200;
	public static final int HTTP_TOKEN_EXPIRED = 401;

	private LoginService loginService;

	private OkHttpClient httpClient;

	public TokenExpirationHandler(OkHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/**
	 * Compared for exact equality with the request host; while it is null no host matches, so
	 * every request is eligible for a refresh.
	 */
	private String authenticationHost;

	// requests to this host are never retried after a token refresh
	@Override
	public void setAuthenticationHost(String authenticationHost) {
		this.authenticationHost = authenticationHost;
	}

	private boolean isAuthenticationRequest(Request request) {

		String host = request.url().host();

		return host.equals(authenticationHost);
	}

	/**
	 * Keeps the word before the first space of the existing Authorization value and appends the
	 * new token, so "Bearer old" becomes "Bearer new", and a value with no space such as "abc"
	 * becomes "abc new". Returns null when the request has no Authorization header, which the
	 * caller treats as failure.
	 */
	private String replaceAuthorizationToken(Request request, String accessToken) {
		String newAuthCredential = null;
		Headers originalHeaders = request.headers();

		for (String name : originalHeaders.names()) {

			if (name.equals("Authorization")) {
				String oldAuthCredential = originalHeaders.get(name);
				String[] parts = oldAuthCredential.split(" ");
				String prefix = parts[0];
				newAuthCredential = prefix + " " + accessToken;
			}
		}
		return newAuthCredential;
	}

	/**
	 * Walks the distinct header names, replacing X-EF-ACCESS with the school token and
	 * Authorization with the rebuilt credential; neither is added if the original lacks it, and
	 * for any other name only the value returned by get, the last one, is copied.
	 */
	private Headers rebuildHeaders(Headers originalHeaders, String newAccessToken,
			String newHeaderAuth) {
		Headers.Builder newHeaderBuilder = new Headers.Builder();
		for (String name : originalHeaders.names()) {
			if (name.equals("X-EF-ACCESS")) {
				newHeaderBuilder.add("X-EF-ACCESS", newAccessToken);
			} else if ("Authorization".equals(name)) {
				newHeaderBuilder.add("Authorization", newHeaderAuth);
			} else {
				String value = originalHeaders.get(name);
				newHeaderBuilder.add(name, value);
			}
		}
		return newHeaderBuilder.build();
	}

	/**
	 * Returns true when the same URL already triggered the previous refresh,
	 * otherwise remembers the URL and returns false.
	 */
	private boolean isRepeatedAuthRequest(Request request) {

		// Every exit of handleTokenExpiration clears the field, so a match means the same URL came
		// back here while an earlier call for it was still running.
		String urlString = request.url().toString();
		if (!TextUtils.isEmpty(RetrofitManager.lastRequestForAuth) //
				&& RetrofitManager.lastRequestForAuth.equals(urlString)) {
			RetrofitManager.lastRequestForAuth = null;
			return true;
		} else {
			RetrofitManager.lastRequestForAuth = urlString;
			return false;
		}
	}

	private Response buildForcedForbiddenResponse(Response currentResponse, Request request) {
		// Clearing here lets the next expiry for the same URL start a fresh refresh; headers, body
		// and protocol come from the original response and only the code and message change.
		RetrofitManager.lastRequestForAuth = null;

		return new Response.Builder().request(request)
				.code(BaseWebService.INVALID_TOKEN)
				.headers(currentResponse.headers())
				.body(currentResponse.body())
				.protocol(currentResponse.protocol())
				.message("Force 403")
				.build();
	}

	/**
	 * Blocks the calling thread until the auth wrapper answers; the latch is counted down on both
	 * success and failure, so either outcome releases the wait. A failure leaves
	 * holder.accessToken null, as does an uninitialised wrapper or an interrupt, and the caller
	 * treats null or empty as failure.
	 */
	private String refreshAccessToken() {
		final TokenHolder holder = new TokenHolder();

		final CountDownLatch latch = new CountDownLatch(1);
		try {
			AuthWrapper.getAuthInterface().refreshToken(EFApplication.getContext(),
					new IRefreshTokenListener() {

						@Override
						public void onSuccess(String accessToken, String rToken) {
							holder.setRefreshToken(rToken);
							holder.setAccessToken(accessToken);
							latch.countDown();
						}

						@Override
						public void onFailure(int code, int subCode, String message) {
							latch.countDown();
						}
					});
		} catch (NotInitialiseException e1) {
			e1.printStackTrace();
			return null;
		}

		try {
			// The countDown/await pair also makes the holder fields written on the callback thread
			// visible here.
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}

		return holder.accessToken;
	}

	/**
	 * Refreshes the tokens and retries the request once; on any failure a forced
	 * invalid-token response is returned.
	 */
	@Override
	public Response handleTokenExpiration(Request currentRequest, Response currentResponse) {

		if (isAuthenticationRequest(currentRequest)) {
			return buildForcedForbiddenResponse(currentResponse, currentRequest);
		}

		if (isRepeatedAuthRequest(currentRequest)) {
			return buildForcedForbiddenResponse(currentResponse, currentRequest);
		}

		String refreshedAccessToken = refreshAccessToken();
		if (TextUtils.isEmpty(refreshedAccessToken)) {
			return buildForcedForbiddenResponse(currentResponse, currentRequest);
		}

		// Must run before obtainSchoolToken, which sends this rebuilt credential.
		String replacedAuth = replaceAuthorizationToken(currentRequest, refreshedAccessToken);
		if (TextUtils.isEmpty(replacedAuth)) {
			return buildForcedForbiddenResponse(currentResponse, currentRequest);
		}

		String refreshedSchoolAccessToken = obtainSchoolToken(replacedAuth, refreshedAccessToken);
		if (TextUtils.isEmpty(refreshedSchoolAccessToken)) {
			return buildForcedForbiddenResponse(currentResponse, currentRequest);
		}

		// The replay keeps the original URL, method and body and only swaps the two token headers.
		Request.Builder builder = new Request.Builder();
		HttpUrl url = currentRequest.url();
		Headers headers = rebuildHeaders(currentRequest.headers(), refreshedSchoolAccessToken,
				replacedAuth);

		Request requestWithRightAccessToken = builder.url(url)
				.headers(headers)
				.method(currentRequest.method(), currentRequest.body())
				.build();

		try {
			Response newResponse = httpClient.newCall(requestWithRightAccessToken).execute();
			// Only exactly 200 counts as success; any other code, such as 204 or a second 401,
			// falls through to the forced invalid-token response.
			if (newResponse.code() == HTTP_OK) {
				RetrofitManager.lastRequestForAuth = null;
				return newResponse;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buildForcedForbiddenResponse(currentResponse, currentRequest);
	}

	/**
	 * Carries the listener's tokens out of the callback; refreshAccessToken returns only
	 * accessToken.
	 */
	private static class TokenHolder {
		String refreshToken;
		String accessToken;

		public void setRefreshToken(String refreshToken) {
			this.refreshToken = refreshToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}
	}

	/**
	 * authorization is the full rebuilt Authorization value. A missing stored school token is sent as
	 * an empty string. On success the new school token is saved and the access token is stored as
	 * EFID. Returns null on an unsuccessful response or an IOException.
	 */
	private String obtainSchoolToken(String authorization, String accessToken) {

		// Created on the first school-token request and reused by later ones on this handler.
		if (loginService == null) {
			loginService = new LoginService();
		}

		try {

			String schoolAccessToken = User.getCurrentUser().getSchoolAccessToken();
			if (schoolAccessToken == null) {
				schoolAccessToken = "";
			}

			retrofit2.Call<ObtainSchoolTokenResponse> call = loginService.createObtainSchoolTokenCall(
					NewHouseAuthenticationBuilder.buildAuthHeader(authorization,
							schoolAccessToken));

			retrofit2.Response<ObtainSchoolTokenResponse> response = call.execute();
			if (response != null && response.isSuccessful()) {
				String schoolToken = loginService.getSchoolAccessToken(response.headers());
				loginService.saveNewHouseAuthInfo(schoolToken, authorization);

				AppPreference.getInstance().setEFID(accessToken);

				return schoolToken;
			}
		} catch (IOException e) {
			e.printStackTrace();
			String msg = e.getMessage();
			if (msg != null) {
				Logger.e(TAG, msg);
			}
		}
		return null;
	}

}
