/*
 * Signs a user in by one of two paths and keeps the outcome on the current User and in
 * AppPreference. The first path is login. It posts credentials with a 30-second timeout, checks
 * the returned idToken as a signed JWT against a bundled public key through extractLoginResponse,
 * and marks the account SCHOOL. The second path is obtainSchoolToken. It sends an Authorization
 * header to the new-house host, reads the school access token from the response headers and marks
 * the account NEW_HOUSE. Both return the enqueued Retrofit Call and report through a SingleAction
 * callback, and logout clears what either path stored.
 */
package com.ef.evc2015.login;

import android.util.Log;

import com.ef.authwrapper.implement.AuthWrapper;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc2015.AppConfig;
import com.ef.evc2015.BaseWebService;
import com.ef.evc2015.R;
import com.ef.evc2015.newhouse.web.NewHouseWebService;
import com.ef.evc2015.newhouse.web.ObtainSchoolTokenResponse;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.retrofit.WebService;
import com.ef.evc2015.retrofit.model.LoginRequest;
import com.ef.evc2015.retrofit.model.LoginResponse;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.SecurityHelperKt;
import com.ef.evc2015.utils.Utils;
import com.google.gson.Gson;

import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginService extends BaseWebService {
    private static final String TAG = "LoginService";
    private static final int LOGIN_REQUEST_TIMEOUT = 30; // 30 seconds

    /**
     * Builds a new Retrofit client for the given base url on every call. A non-successful 400 or
     * 401 gives the callback INVALID_USERNAME_PASSWORD. Every other outcome goes to
     * handleServiceRequestErrorWithResponse, which gets the response, or null when the request
     * fails or the token cannot be checked.
     */
    public Call<LoginResponse> login(LoginRequest request, String url, final SingleAction<Integer> callback) {
        Logger.d(TAG, "start login with:" + url);

        Retrofit retrofit = RetrofitManager.build(url, LOGIN_REQUEST_TIMEOUT);
        WebService webService = retrofit.create(WebService.class);
        Call<LoginResponse> call = webService.login(request);
        call.enqueue(new retrofit2.Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Only an exact 200 updates the user. Any other 2xx, such as 204, skips this block
                // but still reaches handleServiceRequestErrorWithResponse below with the response.
                if (response.isSuccessful() && response.code() == 200) {
                    LoginResponse loginResponse = response.body();
                    Logger.d(TAG, "end login: " + loginResponse.toString());

                    // extractLoginResponse never throws. A token that cannot be verified leaves
                    // memberId null, and the login then fails as a server error.
                    LoginResponse extracted = extractLoginResponse(loginResponse.idToken);
                    if (extracted.memberId == null) {
                        handleServiceRequestErrorWithResponse(null, callback);
                        return;
                    }
                    // The checked response is stored and the account type set before the branch
                    // below runs, so both are in place when the callback is reached.
                    User.getCurrentUser().loginResponse = extracted;
                    User.getCurrentUser().setAccountType(User.AccountType.SCHOOL);

                }
                // A 200 that got this far takes the else branch too, so
                // handleServiceRequestErrorWithResponse receives every response except a rejected
                // 400 or 401.
                if (!response.isSuccessful() && (response.code() == 400 || response.code() == 401)) {
                    if (callback != null) {
                        callback.invoke(BaseWebService.INVALID_USERNAME_PASSWORD);
                    }
                } else {
                    handleServiceRequestErrorWithResponse(response, callback);
                }

            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Logger.d(TAG, "failure end login: " + t.getMessage());
                t.printStackTrace();
                handleServiceRequestErrorWithResponse(null, callback);
            }
        });
        return call;
    }

    public Call<ObtainSchoolTokenResponse> obtainSchoolToken(String tokenType, String accessToken, final SingleAction<Boolean> callback) {
        // The header is the two parts joined by one space. For example, tokenType "Bearer" and
        // accessToken "abc" give "Bearer abc".
        final String authorization = tokenType + " " + accessToken;
        final Call<ObtainSchoolTokenResponse> call = createObtainSchoolTokenCall(authorization);
        call.enqueue(new Callback<ObtainSchoolTokenResponse>() {

            @Override
            public void onResponse(Call<ObtainSchoolTokenResponse> call, Response<ObtainSchoolTokenResponse> response) {
                // Before the callback sees true, state is written in this order: the school token
                // and authorization, the access token as EFID, and the NEW_HOUSE account type.
                // Last comes a new LoginResponse whose only field set here is memberId, taken from
                // the student id in the body.
                if (response.isSuccessful()) {
                    String schoolAccessToken = getSchoolAccessToken(response.headers());
                    saveNewHouseAuthInfo(schoolAccessToken, authorization);
                    AppPreference.getInstance().setEFID(accessToken);
                    User.getCurrentUser().setAccountType(User.AccountType.NEW_HOUSE);
                    User.getCurrentUser().loginResponse = new LoginResponse();
                    User.getCurrentUser().loginResponse.memberId = response.body().getStudent().getId();
                    if (null != callback) {
                        callback.invoke(true);
                    }
                } else {
                    // A non-2xx status, like a transport failure below, reports false and leaves
                    // the stored user state as it was.
                    if (null != callback) {
                        callback.invoke(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ObtainSchoolTokenResponse> call, Throwable t) {
                Logger.d(TAG, "failure end login: " + t.getMessage());
                t.printStackTrace();
                if (null != callback) {
                    callback.invoke(false);
                }
            }
        });
        return call;
    }

    /**
     * Writes the same pair to the in-memory user and to preferences. schoolAccessToken is null
     * when the response had no such header.
     */
    public void saveNewHouseAuthInfo(String schoolAccessToken, String authorization) {
        User.getCurrentUser().setNewHouseAuthInfo(authorization, schoolAccessToken);
        AppPreference.getInstance().setNewHouseAuthInfo(authorization, schoolAccessToken);
    }

    public Call<ObtainSchoolTokenResponse> createObtainSchoolTokenCall(String authorization) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authorization);
        return createObtainSchoolTokenCall(headers);
    }

    public Call<ObtainSchoolTokenResponse> createObtainSchoolTokenCall(Map<String, String> headers) {
        // The request path is read from the current user at call time, and the client targets the
        // new-house host rather than the url given to login.
        Retrofit retrofit = RetrofitManager.build(AppConfig.getNewHouseHost());
        NewHouseWebService newHouseWebService = retrofit.create(NewHouseWebService.class);
        return newHouseWebService.obtainSchoolToken(User.getCurrentUser().getNewHouseObtainSchoolTokenUrl(), headers);
    }

    public void logout() {
        // clear stored the account info in share preference
        AppPreference.getInstance().setAccountType(null);
        AppPreference.getInstance().setUserLoginInfo(null);
        AppPreference.getInstance().clearNewHouseAuthInfo();

        // clear refresh Token and auth token
        AuthWrapper.getAuthInterface().clearAuthorizationState();

        // clear memory info
        User.getCurrentUser().logout();
    }

    /**
     * Header names are compared with equalsIgnoreCase, so "x-ef-access" also matches. The first
     * match wins, and null is returned when no such header exists.
     */
    public String getSchoolAccessToken(Headers headers){
        String accessToken = null;

        final String HEADER_ACCESS_TOKEN = "X-EF-ACCESS";

        final Set<String> names = headers.names();
        for (String name : names){
            if (name.equalsIgnoreCase(HEADER_ACCESS_TOKEN)) {
                accessToken = headers.get(name);
                break;
            }
        }
        return accessToken;
    }

    /**
     * Never throws. On any error it returns what was filled so far, always with sessionId set to
     * an empty string and idToken passed back unchanged.
     */
    public LoginResponse extractLoginResponse(String idToken) {
        // Constructs the login response from the idToken.
        LoginResponse result = new LoginResponse();
        result.sessionId = "";
        result.idToken = idToken;
        try {
            // The key is read from a raw resource on every call. parseClaimsJws throws into the
            // catch below when the token's signature does not match it.
            PublicKey publicKey = SecurityHelperKt.getPublicKeyFromString(Utils.readRawFile(R.raw.login_public_key));
            Jwt jwt = Jwts.parser()
                    .setSigningKey(publicKey)
                    .parseClaimsJws(idToken);

            // The claims body is written to JSON and read back as LoginPayload, which maps claim
            // names such as sub onto its fields.
            Gson gson = new Gson();
            String json = gson.toJson(jwt.getBody());
            LoginResponse.LoginPayload payload = gson.fromJson(json, LoginResponse.LoginPayload.class);
            // An exception before this assignment leaves memberId null, and that null is the
            // failure signal login checks.
            result.memberId = payload.sub;

            // Only the first token with version 3 is kept. For tokens with versions [2, 3, 3], the
            // middle one's value is used. If none is at version 3, token stays null while memberId
            // is still set.
            if (payload != null && payload.tokens != null && payload.tokens.size() > 0) {
                int size = payload.tokens.size();
                for (int i = 0; i < size; i++) {
                    LoginResponse.LoginToken loginToken = payload.tokens.get(i);
                    if (loginToken.version == 3) {
                        result.token = loginToken.value;
                        break;
                    }
                }
            }
            Log.i(TAG, "extractLoginResponse Token: " + (result.token != null ? "present" : "missing"));
        } catch (Exception e) {
            Log.e(TAG, "extractLoginResponse: " + e.getMessage(), e);
        }

        return result;
    }
}
