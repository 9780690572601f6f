/*
 * Implements the wrapper's OAuth flows on top of AppAuth: a browser authorization-code flow, an
 * email flow where a server sends the login link, code-for-token exchange and token refresh.
 * initialiseWithConfig must run first with an Application context; it stores the config and loads
 * the persisted AuthState, and the request, response and refresh calls throw
 * NotInitialiseException until then. One AuthorizationService is created on demand and shared
 * until a callback or the cancel activity disposes it, and the in-progress flag decides whether
 * that disposal also releases it. Successful token results are written back through
 * AuthStateManager using the stored context.
 */
package com.ef.authwrapper.implement;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ef.authwrapper.exception.NoAuthorizationResultException;
import com.ef.authwrapper.exception.NotInitialiseException;
import com.ef.authwrapper.exception.NotLegalUrlException;
import com.ef.authwrapper.exception.WrongContextException;
import com.ef.authwrapper.interfaces.IAuthWrapperInterface;
import com.ef.authwrapper.interfaces.IRefreshTokenListener;
import com.ef.authwrapper.interfaces.ISendEmailListener;
import com.ef.authwrapper.interfaces.ITokenRequestListener;
import com.ef.authwrapper.model.AuthConfig;
import com.ef.authwrapper.model.SendAuthEmailRequestBody;
import com.ef.authwrapper.serialize.UriSerializer;
import com.ef.authwrapper.statemanager.AuthStateManager;
import com.ef.authwrapper.utils.UrlUtilities;
import com.ef.authwrapper.webservices.EmailService;
import com.ef.authwrapper.webservices.HttpConnectionBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

/**
 * <p>
 * implementation of IAuthWrapperInterface
 * </p>
 */
public class AuthorizationImpl implements IAuthWrapperInterface {
    /**
     * Set true once a browser authorization is started and false on cancel or after an email
     * request is sent; the redirect activity reads it to choose a route, and disposeService
     * releases the service only while it is true.
     */
    private boolean isAuthorizationInProgress;
    /**
     * Created on first need and set back to null by disposeAuthService, so the next call builds a
     * fresh service.
     */
    private AuthorizationService authService;
    private AuthState authState;
    /**
     * Opened lazily by saveEmailRequest on the first email request.
     */
    private SharedPreferences preferences;
    private AuthConfig config;
    /**
     * Application context from initialiseWithConfig; token callbacks and clearAuthorizationState
     * use it instead of the caller's context.
     */
    private Context context;

    void setAuthorizationInProgress(boolean authorizationInProgress) {
        isAuthorizationInProgress = authorizationInProgress;
    }

    boolean isAuthorizationInProgress() {
        return isAuthorizationInProgress;
    }

    /**
     * Adds the locale as an extra authorization parameter; buildAuthorizationRequest sends these
     * only when a client secret is configured.
     */
    private Map<String,String> buildClientParams(String locale) {
        Map<String, String> params = new HashMap<>();
        params.put("client_secret", config.getClientSecret());
        params.put("locale", locale);
        return params;
    }

    /**
     * Extra parameters sent with both the code exchange and the refresh request.
     */
    private Map<String, String> buildTokenParams(){
        Map<String, String> params = new HashMap<>();
        params.put("client_secret", config.getClientSecret());
        return params;
    }

    private void checkInitialised() throws NotInitialiseException {
        if (config == null){
            throw new NotInitialiseException("The wrapper didn't initialise yet.");
        }
    }

    private void checkApplicationContext(Context context) throws WrongContextException {
        if (!(context instanceof Application)){
            throw new WrongContextException("The context is not application context");
        }
    }

    private void checkActivityContext(Context context) throws WrongContextException {
        if (!(context instanceof Activity)){
            throw new WrongContextException("The context is not activity context");
        }
    }

    @Override
    public boolean isAuthorized(){
        // Before initialiseWithConfig there is no state, so this reports false.
        return authState == null ? false : authState.isAuthorized();
    }

    @Override
    public void initialiseWithConfig(@NonNull Context context, @NonNull AuthConfig config) throws WrongContextException {
        // Only an Application context is accepted; it is kept and reused by later callbacks.
        checkApplicationContext(context);
        this.config = config;
        this.context = context;
        authState = AuthStateManager.readAuthState(context);
    }

    @Override
    public void clearAuthorizationState() {
        // Clears the persisted copy and swaps in an empty in-memory state, so isAuthorized reports
        // false afterwards.
        AuthStateManager.clearAuthState(context);
        authState = new AuthState();
    }

    @Override
    public void makeAuthorizationRequest(@NonNull String baseUrl, @NonNull Context context, @NonNull String action, @NonNull String locale)
            throws  NotInitialiseException, WrongContextException, NotLegalUrlException {
        checkInitialised();
        // PendingIntent.getActivity and the browser launch below need an Activity context here.
        checkActivityContext(context);
        AuthorizationRequest request = buildAuthorizationRequest(baseUrl, locale, config);
        // AppAuth fires this intent with the response once the redirect arrives; the caller passes
        // it to handleAuthorizationResponse.
        Intent completionIntent = new Intent(action);
        completionIntent.setPackage(context.getPackageName());
        // Both pending intents use the request's hash code as request code; they stay distinct
        // because their intents differ.
        PendingIntent completionPendingIntent = PendingIntent.getActivity(
                context, request.hashCode(), completionIntent, 0);
        // Opens AuthorizationCancelActivity, which disposes the service and clears the in-progress
        // flag.
        Intent cancelIntent = new Intent(context, AuthorizationCancelActivity.class);
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(context, request.hashCode(), cancelIntent, 0);
        ensureAuthService(context);
        authService.performAuthorizationRequest(request, completionPendingIntent, cancelPendingIntent);
        // The flag is raised only after the request has been handed to the service.
        setAuthorizationInProgress(true);
    }

    private AuthorizationService createAuthService(Context context) {
        // With HTTPS required, AppAuth's default connection builder is kept; otherwise the service
        // is configured with HttpConnectionBuilder.INSTANCE.
        if (config.isHttpsRequired()) {
            return new AuthorizationService(context);
        }
        return new AuthorizationService(context,
                new AppAuthConfiguration.Builder().setConnectionBuilder(HttpConnectionBuilder.INSTANCE).build());
    }

    private void ensureAuthService(Context context) {
        if (authService == null) {
            authService = createAuthService(context);
        }
    }


    @Override
    public void handleAuthorizationResponse(@NonNull Context context,
                                            @NonNull Intent intent,                         @Nullable final ITokenRequestListener tokenListener
    ) throws NotInitialiseException, NoAuthorizationResultException {
        checkInitialised();
        // fromIntent yields null when the intent carries no authorization response, which is
        // reported as NoAuthorizationResultException.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        if (response == null) {
            throw new NoAuthorizationResultException("The wrapper didn't initialise yet.");
        }
        // The authorization response is recorded first so the tokens below are added to the same
        // state.
        authState.update(response, null);
        //There is just one scenario to make token request, Authorization code request. (Not implicit code request)
        ensureAuthService(context);
        // createTokenExchangeRequest takes the code and PKCE verifier from the response and adds
        // the client secret parameters.
        authService.performTokenRequest(
                response.createTokenExchangeRequest(buildTokenParams()),
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                        // Success needs a token response and no exception; the state is saved
                        // before the listener is told.
                        if (tokenResponse != null && ex == null) {
                            authState.update(tokenResponse, ex);
                            AuthStateManager.writeAuthState(authState, AuthorizationImpl.this.context);
                            if (tokenListener != null){
                                tokenListener.onSuccess(tokenResponse.tokenType, tokenResponse.accessToken, tokenResponse.idToken);
                            }
                        } else{
                            if (ex != null){
                                if (tokenListener != null){
                                    tokenListener.onFailure(ex.type, ex.code, ex.errorDescription);
                                }
                            } else {
                                if (tokenListener != null){
                                    // With neither a response nor an exception the listener gets
                                    // the fixed codes -1 and -100.
                                    tokenListener.onFailure(-1, -100, "There's an unknown error occur during authorization time");
                                }
                            }
                        }
                        // Runs on both outcomes; disposeService releases the service only while
                        // the in-progress flag is set, and clears the field either way.
                        disposeService();
                    }
                });
    }

    @Override
    public void refreshToken(@NonNull Context context, @Nullable final IRefreshTokenListener refreshListener) throws NotInitialiseException {
        checkInitialised();
        // Same lazy creation as ensureAuthService.
        if (authService == null) {
            authService = createAuthService(context);
        }
        // Forcing the refresh flag makes performActionWithFreshTokens use the refresh token even
        // when the current access token has not expired.
        authState.setNeedsTokenRefresh(true);
        authState.performActionWithFreshTokens(authService, buildTokenParams(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex == null) {
                    AuthStateManager.writeAuthState(authState, AuthorizationImpl.this.context);
                    if (refreshListener != null) {
                        refreshListener.onSuccess(accessToken, idToken);
                    }
                } else{
                    if (refreshListener != null) {
                        refreshListener.onFailure(ex.type, ex.code, ex.errorDescription);
                    }
                }
                // false skips the in-progress check, so the service is always released here.
                disposeAuthService(false);
            }
        });
    }

    /**
     * The request is stored as JSON together with the action; the redirect activity reads both
     * back from the same keys.
     */
    private void saveEmailRequest(AuthorizationRequest request, @NonNull String action){
        if (preferences == null){
            preferences = context.getSharedPreferences("sp_name_authorization_email_request", Context.MODE_PRIVATE);
        }
        Gson gson = new GsonBuilder().registerTypeAdapter(Uri.class, new UriSerializer()).create();
        String json= gson.toJson(request);
        preferences.edit().putString("email_auth_request_json", json)
                .putString("action_code", action).apply();
    }

    @Override
    public void makeEmailAuthorizationRequest(@NonNull String baseUrl,
                                              @NonNull String redirectUrl,
                                              @NonNull final String action,
                                              @NonNull final SendAuthEmailRequestBody body,
                                              @Nullable final ISendEmailListener listener
    ) throws NotLegalUrlException, NotInitialiseException {
        checkInitialised();
        // redirectUrl serves as the base for the authorization and token endpoints; the request's
        // own redirect URI still comes from the config.
        final AuthorizationRequest request = buildAuthorizationRequest(redirectUrl, body.getLocale(), config);
        // The email body copies client id, PKCE challenge, redirect URI, state and scope from the
        // generated request, so the emailed link produces a redirect whose state matches the saved
        // request.
        body.setClient_id(config.getClientId());
        body.setCode_challenge(request.codeVerifierChallenge);
        body.setCode_challenge_method(request.codeVerifierChallengeMethod);
        body.setRedirect_uri(request.redirectUri.toString());
        body.setState(request.state);
        body.setScope(request.scope);
        // The email path is appended to baseUrl as is, with no separator added.
        String sendingUrl = baseUrl + config.getEmailPath();
        EmailService service = new EmailService();
        service.sendAuthorizationEmail(body, sendingUrl, new ISendEmailListener() {
            @Override
            public void onSendEmailSuccess() {
                // The request is saved only after a successful send, so a failed send leaves any
                // earlier saved request in place.
                saveEmailRequest(request, action);
                if (listener != null){
                    listener.onSendEmailSuccess();
                }
            }

            @Override
            public void onSendEmailFailed(String errorDescription) {
                if (listener != null){
                    listener.onSendEmailFailed(errorDescription);
                }
            }
        });
        // Runs as soon as the send is started, not in a callback; with the flag false, the
        // redirect activity does not pass a non-matching state on to AppAuth's receiver.
        setAuthorizationInProgress(false);
    }

    private AuthorizationRequest buildAuthorizationRequest(@NonNull String baseUrl, @NonNull String locale, @NonNull AuthConfig config) throws NotLegalUrlException {
        // makeCompletedUrl raises NotLegalUrlException for a base URL it rejects.
        Uri authUri = UrlUtilities.makeCompletedUrl(baseUrl, config.getAuthorizationPath());
        Uri tokenUri = UrlUtilities.makeCompletedUrl(baseUrl, config.getTokenPath());
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(authUri, tokenUri);
        // Response type "code" selects the authorization-code flow; AppAuth's builder generates
        // state and the PKCE verifier by default.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfiguration,
                config.getClientId(),
                "code",
                Uri.parse(config.getRedirectUri())
        );
        builder.setScopes(config.getAuthorizationScope());
        // The client secret and locale are sent only when a secret is configured.
        if (!TextUtils.isEmpty(config.getClientSecret())) {
            builder.setAdditionalParameters(buildClientParams(locale));
        }
        return builder.build();
    }

    @Override
    public void disposeService(){
        disposeAuthService(true);
    }

    private void disposeAuthService(boolean checkAuthorizationState){
        // The field is nulled after disposal, so a second call does nothing.
        if (authService != null) {
            if (!checkAuthorizationState || isAuthorizationInProgress()) {
                authService.dispose();
            }
            authService = null;
        }
    }
}
