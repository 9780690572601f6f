/*
 * Logs a user in by sending a token to the server, then bootstraps the session before reporting
 * one result code. tryLogin ends any prior session and posts the token with the device ID. On
 * success it stores the response on the current user and calls doBootstrap, whose callback saves
 * login and bootstrap info and reports success. Every path ends by invoking loginViaTokenCallback,
 * so tryLogin must run before doBootstrap for a result to reach anyone.
 */
package com.ef.evc2015.login.loginByEmail

import android.app.Activity

import com.ef.evc.classroom.preference.AppPreference
import com.ef.evc2015.AppConfig
import com.ef.evc2015.BaseWebService
import com.ef.evc2015.login.BootstrapService
import com.ef.evc2015.login.LoginService
import com.ef.evc2015.login.loginByEmail.web.LoginByEmailWebApi
import com.ef.evc2015.login.loginByEmail.web.LoginViaEmailTokenRequest
import com.ef.evc2015.login.loginByEmail.web.LoginViaEmailTokenResponse
import com.ef.evc2015.retrofit.RetrofitManager
import com.ef.evc2015.user.User
import com.ef.evc2015.utils.DesTools
import com.ef.evc2015.utils.Logger
import com.ef.evc2015.utils.Utils
import com.ef.evc2015.utils.getDeviceID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Login via token controller
 */
class LoginViaTokenController(val activity: Activity) {
    private val logTag = LoginViaTokenController::class.java.simpleName
    /**
     * Kept as a field because the network and bootstrap callbacks run later; a new tryLogin
     * replaces it, so only the latest caller hears results.
     */
    var loginViaTokenCallback: BaseWebService.SingleAction<Int>? = null
    fun getLoginViaTokenUrl(source: String): String {
        return AppConfig.getKsdDomain() + LoginByEmailWebApi.PATH_LOGIN_VIA_EMAIL_TOKEN
    }
    fun tryLogin(token: String, source: String, callback: BaseWebService.SingleAction<Int>) {
        loginViaTokenCallback = callback

        // Ends any existing session before the new login is attempted.
        LoginService().logout()

        Logger.i(logTag, "try logging in")

        val loginViaTokenUrl = getLoginViaTokenUrl(source)
        // The full URL goes to the call itself, while the Retrofit base URL is derived from it by
        // Utils.fixBaseUrl.
        RetrofitManager.build(Utils.fixBaseUrl(loginViaTokenUrl)).create(LoginByEmailWebApi::class.java)
                .loginViaEmailToken(loginViaTokenUrl, LoginViaEmailTokenRequest(token, getDeviceID(activity)))
                .enqueue(object : Callback<LoginViaEmailTokenResponse> {
            override fun onResponse(call: Call<LoginViaEmailTokenResponse>?, response: Response<LoginViaEmailTokenResponse>?) {
                if (response != null && response.isSuccessful) {
                    val errorCode = response.body()?.errorCode
                    // A successful HTTP response can still carry a failing errorCode, which is
                    // passed on unchanged; a missing body yields null here.
                    if (errorCode != BaseWebService.SUCCESS_CODE) {
                        loginViaTokenCallback?.invoke(errorCode)
                        return
                    }

                    Logger.d(logTag, "login success: ${response.body()}")
                    // doBootstrap reads bootstrapDomain from the current user, so the user is
                    // updated first.
                    User.getCurrentUser().loginResponse = response.body()
                    User.getCurrentUser().setAccountType(User.AccountType.SCHOOL)

                    doBootstrap()
                } else {
                    // HTTP errors and transport failures are both reported as INNER_SERVER_ERROR.
                    loginViaTokenCallback?.invoke(BaseWebService.INNER_SERVER_ERROR)
                }
            }

            override fun onFailure(call: Call<LoginViaEmailTokenResponse>?, t: Throwable?) {
                loginViaTokenCallback?.invoke(BaseWebService.INNER_SERVER_ERROR)
            }
        })
    }

    /**
     * Do bootstrap after login.
     */
    fun doBootstrap() {
        BootstrapService(activity).bootstrap(User.getCurrentUser().bootstrapDomain, bootstrapCallback)
    }


    /**
     * Any bootstrap result other than SUCCESS_CODE, including null, becomes INNER_SERVER_ERROR for
     * the caller.
     */
    private val bootstrapCallback: BaseWebService.SingleAction<Int> = object : BaseWebService.SingleAction<Int> {

        override fun invoke(param: Int?) {
            handleLoginResult(param)
        }

        fun handleLoginResult(errorCode: Int?) {
            // save the preference when the user is logged in successfully.
            if (errorCode == null || errorCode != BaseWebService.SUCCESS_CODE) {
                loginViaTokenCallback?.invoke(BaseWebService.INNER_SERVER_ERROR)
            } else {
                // Login and bootstrap info are saved only after bootstrap succeeds, and before the
                // caller is told of success.
                AppPreference.getInstance().setUserLoginInfo(DesTools.desEncrypt(User.getCurrentUser().loginResponse.toString()))
                AppPreference.getInstance().setLastBootstrapInfo(User.getCurrentUser().bootstrapResponse.toString())
                loginViaTokenCallback?.invoke(BaseWebService.SUCCESS_CODE)
            }
        }
    }
}
