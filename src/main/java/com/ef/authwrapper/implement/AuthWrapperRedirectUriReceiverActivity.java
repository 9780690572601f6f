/*
 * Receives a login redirect deep link, reloads the authorization request and completion action
 * saved by the email login flow, and routes the link. A link that carries an error, or whose state
 * matches the saved request, becomes an AuthorizationResponse intent aimed at the saved action
 * inside this app. A link with a different state goes to AppAuth's own receiver while the shared
 * wrapper reports an authorization in progress; otherwise an error is shown or forwarded. Every
 * path through onCreate ends by finishing the activity.
 */
package com.ef.authwrapper.implement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.ef.authwrapper.serialize.UriDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.RedirectUriReceiverActivity;
import net.openid.appauth.internal.Logger;

/**
 * <p>
 * the redirect activity class for null or unrecognized redirect uri
 * to redirect the deep link to the correct destination activity.
 * </p>
 */
public class AuthWrapperRedirectUriReceiverActivity extends Activity {

    /**
     * Completion action filled in by loadAuthorizationRequest; it must run before sendErrorResult
     * or buildResponseIntent, which use it as the target intent action.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri == null){
            Logger.error("uri is empty");
            finish();
            return;
        }
        // Loaded before the error check so that an error redirect can still be forwarded to the
        // saved action with the saved request.
        AuthorizationRequest request = loadAuthorizationRequest();
        String errorCode = uri.getQueryParameter("error");
        String errorDescription;
        if (!TextUtils.isEmpty(errorCode)){
            errorDescription = uri.getQueryParameter("error_description");
            sendErrorResult(uri, request, errorCode, errorDescription);
            finish();
            return;
        }
        String state = uri.getQueryParameter("state");
        if (TextUtils.isEmpty(state)){
            Logger.error("state is empty");
            finish();
            return;
        }
        // A null request means nothing was saved, so this branch is skipped and the redirect
        // cannot count as an answer to the email request.
        if (request != null && state.equals(request.state)) {
            sendResponse(uri, request);
        } else if (AuthWrapper.getAuthorizationImpl().isAuthorizationInProgress()) {
            redirectToLogin(uri);
        } else {
            errorCode = "error";
            errorDescription = "Login by email failed.";
            sendErrorResult(uri, request, errorCode, errorDescription);
        }
        finish();
    }

    private void sendErrorResult(Uri uri, AuthorizationRequest request, String errorCode, String errorDescription) {
        // Without a saved request or action there is no destination for the error, so it is only
        // shown as a toast.
        if (request == null || action == null) {
            Toast.makeText(this, errorDescription, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = buildResponseIntent(uri, request);
        intent.putExtra("error", errorCode);
        intent.putExtra("error_description", errorDescription);
        intent.setData(uri);
        startActivity(intent);
    }

    private void redirectToLogin(Uri uri){
        Intent intent = new Intent(this, RedirectUriReceiverActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    private void sendResponse(Uri uri, AuthorizationRequest request){
        Intent responseIntent = buildResponseIntent(uri, request);
        responseIntent.setData(uri);
        startActivity(responseIntent);
    }

    @NonNull
    private Intent buildResponseIntent(Uri uri, AuthorizationRequest request) {
        // fromUri fills the response (state, code and so on) from the redirect's query; setPackage
        // limits delivery to an activity of this app that handles the action.
        Intent responseIntent = new AuthorizationResponse.Builder(request).fromUri(uri)
                    .build().toIntent();
        responseIntent.setAction(action);
        responseIntent.setPackage(getPackageName());
        return responseIntent;
    }

    private AuthorizationRequest loadAuthorizationRequest(){
        // Same preference file and keys that AuthorizationImpl.saveEmailRequest writes.
        SharedPreferences sp = getSharedPreferences("sp_name_authorization_email_request", Context.MODE_PRIVATE);
        String requestJson = sp.getString("email_auth_request_json", null);
        action = sp.getString("action_code", null);
        if (requestJson == null || action == null){
            return null;
        }
        // UriDeserializer restores the Uri fields that UriSerializer wrote when the request was
        // saved.
        Gson gson = new GsonBuilder().registerTypeAdapter(Uri.class, new UriDeserializer()).create();
        return gson.fromJson(requestJson, AuthorizationRequest.class);
    }

}
