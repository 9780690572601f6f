/*
 * Sends an authentication email request for an address, trying each configured login host in turn
 * until one reports success or all have failed. trySendAuthenticationEmail stores the email and
 * the caller's callback, resets the host index, and starts with host 0. The shared Retrofit
 * callback sends each reply either to the success path or to onSendAuthEmailFailure, which moves
 * on to the next host. isSendingAuthEmail blocks overlapping sends and is cleared only when the
 * final outcome is reported. checkEmail is a separate one-shot request that uses none of this
 * state.
 */
package com.ef.evc2015.login.loginByEmail

import android.app.Activity
import com.ef.evc.classroom.base.ICallback
import com.ef.evc2015.AppConfig
import com.ef.evc2015.login.loginByEmail.web.LoginByEmailWebApi
import com.ef.evc2015.login.loginByEmail.web.SendAuthenticationEmailRequest
import com.ef.evc2015.newhouse.web.NewHouseWebService
import com.ef.evc2015.retrofit.BaseWebResponse
import com.ef.evc2015.retrofit.RetrofitManager
import com.ef.evc2015.user.User
import com.ef.evc2015.utils.Logger
import com.ef.evc2015.utils.Utils
import com.ef.evc2015.utils.getDeviceID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendAuthEmailController(val activity: Activity) {
    private val tag = SendAuthEmailController::class.java.simpleName
    /**
     * Set when a send starts and cleared only after the caller's callback has been given the final
     * result; while it is true, new send requests are dropped with a warning.
     */
    var isSendingAuthEmail = false
    lateinit var email: String
    var sendAuthEmailCallback: ICallback<String>? = null
    /**
     * Hosts are tried in array order: with two hosts, a failure on index 0 retries on index 1, and
     * a failure there reports failure to the caller.
     */
    var loginHosts: Array<String> = AppConfig.getLoginHosts()
    var loginServerIndex = 0

    fun getSendAuthenticationEmailUrl(serverIndex: Int): String = loginHosts[serverIndex] + LoginByEmailWebApi.PATH_SEND_AUTHENTICATION_EMAIL

    fun trySendAuthenticationEmail(email: String, callback: ICallback<String>) {
        if (this.isSendingAuthEmail) {
            Logger.w(tag, "isSendingAuthEmail")
            return
        }

        this.isSendingAuthEmail = true
        Logger.i(tag, "send auth email")

        this.email = email
        this.sendAuthEmailCallback = callback
        // Reset so that every new send starts again from the first host.
        this.loginServerIndex = 0

        trySendAuthenticationEmailOnServer(this.loginServerIndex)
    }

    fun trySendAuthenticationEmailOnServer(serverIndex: Int) {
        require(serverIndex <= loginHosts.size) { "Server index larger than available login hosts!" }

        Logger.i(tag, "try send auth email on server:" + serverIndex)

        val deviceId = getDeviceID(activity)
        val url = getSendAuthenticationEmailUrl(serverIndex)
        // A Retrofit instance is built for each attempt because each host needs its own base URL,
        // taken from the full URL.
        val retrofit = RetrofitManager.build(Utils.fixBaseUrl(url))
        retrofit.create(LoginByEmailWebApi::class.java).sendAuthenticationEmail(
                url,
                SendAuthenticationEmailRequest(email, deviceId)
        ).enqueue(sendAuthEmailCallbackInner)
    }

    val sendAuthEmailCallbackInner = object : Callback<BaseWebResponse> {
        override fun onResponse(call: Call<BaseWebResponse>?, response: Response<BaseWebResponse>?) {
            // Both HTTP success and CODE_SUCCESS in the body are required; a successful reply with
            // another code or no body counts as a failure and moves on to the next host.
            if (response != null && response.isSuccessful && (response.body()?.errorCode == BaseWebResponse.CODE_SUCCESS)) {
                onSendAuthEmailSuccess()
            } else {
                Logger.e(tag, "sendAuthEmail failed, response.isSuccessful=" + response?.isSuccessful + ", errorCode=" + response?.body()?.errorCode)
                onSendAuthEmailFailure()
            }
        }

        override fun onFailure(call: Call<BaseWebResponse>?, t: Throwable?) {
            Logger.e(tag, "sendAuthEmail failed", t)
            onSendAuthEmailFailure()
        }
    }

    fun onSendAuthEmailSuccess() {
        // The flag is still true while this callback runs, so a new send started from inside the
        // callback is dropped; the callback receives null.
        sendAuthEmailCallback?.onSuccess(null)
        isSendingAuthEmail = false
    }

    // Falls back to the next login host until all hosts have been tried
    fun onSendAuthEmailFailure() {
        loginServerIndex++
        if (loginServerIndex < loginHosts.size) {
            trySendAuthenticationEmailOnServer(loginServerIndex)
        } else {
            // Reached only after every host has failed, and the caller gets null as the failure
            // value.
            sendAuthEmailCallback?.onFailure(null)
            isSendingAuthEmail = false
        }
    }

    /**
     * The caller supplies the base URL, while the request URL comes from the current user's
     * newHouseCheckEmailUrl.
     */
    fun checkEmail(baseUrl: String, email: String, callback: Callback<Boolean>) {
        RetrofitManager
                .build(baseUrl)
                .create(NewHouseWebService::class.java)
                .checkEmail(User.getCurrentUser().newHouseCheckEmailUrl, email)
                .enqueue(callback)
    }
}
