/*
 * Retrofit interface for the email login flow: each call POSTs a request body to a full URL given
 * at call time, which callers build by putting a login host in front of one of the companion
 * paths.
 */
package com.ef.evc2015.login.loginByEmail.web

import com.ef.evc2015.retrofit.BaseWebResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface LoginByEmailWebApi {

    @POST
    fun sendAuthenticationEmail(@Url url: String, @Body request: SendAuthenticationEmailRequest): Call<BaseWebResponse>

    @POST
    fun loginViaEmailToken(@Url url: String, @Body request: LoginViaEmailTokenRequest): Call<LoginViaEmailTokenResponse>

    companion object {
        val PATH_SEND_AUTHENTICATION_EMAIL = "/services/api/evcmobile/common/authenticationemail"

        val PATH_LOGIN_VIA_EMAIL_TOKEN = "/services/api/evcmobile/common/loginviatoken"
    }
}
