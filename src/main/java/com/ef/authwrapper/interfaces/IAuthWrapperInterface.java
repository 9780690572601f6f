package com.ef.authwrapper.interfaces;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ef.authwrapper.exception.NoAuthorizationResultException;
import com.ef.authwrapper.exception.NotInitialiseException;
import com.ef.authwrapper.exception.NotLegalUrlException;
import com.ef.authwrapper.exception.WrongContextException;
import com.ef.authwrapper.model.AuthConfig;
import com.ef.authwrapper.model.SendAuthEmailRequestBody;

/**
 * Base interface for AuthWrapper instance.
 */

public interface IAuthWrapperInterface {

    /**
     * OAuth procedure's first step. This method will do authorization request.
     *
     * @param  baseUrl        current environment's url; the authorization and token paths are
     *                        appended to it.
     * @param  context        Application context
     * @param  action         intent action started when the authorization completes
     * @param  locale         locale, sent only together with a client secret
     */
    void makeAuthorizationRequest(@NonNull String baseUrl, @NonNull Context context,
                                  @NonNull String action, @NonNull String locale)
                                  throws NotInitialiseException, WrongContextException, NotLegalUrlException;

    /**
     * OAuth procedure's second step. This method will handle authorization response with code.
     *
     * @param  context                 Application context
     * @param  intent                  intent with uri, uri has code.
     * @param  tokenRequestListener    will callback while getting tokens by code.
     */
    void handleAuthorizationResponse(@NonNull Context context, @NonNull Intent intent,
                                     @Nullable ITokenRequestListener tokenRequestListener)
                                     throws NotInitialiseException, NoAuthorizationResultException;

    /**
     * Initialise AuthWrapper instance.
     *
     * @param context Application context
     * @param authConfig info need to be initialised
     */
    void initialiseWithConfig(@NonNull Context context, @NonNull AuthConfig authConfig)
            throws WrongContextException;

    /**
     * Get refresh token when access token expired.
     *
     * @param  context                      Application context
     * @param  refreshTokenRequestListener  will callback while getting tokens after refreshing
     */
    void refreshToken(@NonNull Context context,  @Nullable IRefreshTokenListener refreshTokenRequestListener)
        throws NotInitialiseException;

    /**
     * Release AuthWrapper instance.
     */
    void disposeService();

    /**
     * Check authorize or not.
     *
     * @return  return true if authorized. otherwise, return false.
     */
    boolean isAuthorized();

    /**
     * Clear auth state while going to logout.
     */
    void clearAuthorizationState();

    /**
     * Make email request to get code for web authorization.
     *
     * @param  emailServiceDomain   Domain(Url) of the service which send email.
     * @param  path                 Path of the email request.
     * @param  packageName          Package name of the application.
     * @param  body                 The json body of http request.
     * @param  sendEmailListener    will callback when the email request finishes.
     * @throws NotLegalUrlException if the domain or path is not legal
     */
    void makeEmailAuthorizationRequest(@NonNull String emailServiceDomain, @NonNull String path,
                                       @NonNull String packageName, @NonNull SendAuthEmailRequestBody body,
                                       ISendEmailListener sendEmailListener) throws NotLegalUrlException, NotInitialiseException;
}
