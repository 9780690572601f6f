/*
 * Request body for the login-by-token call, pairing the emailed token with this device's ID.
 */
package com.ef.evc2015.login.loginByEmail.web

import android.support.annotation.Keep

@Keep
data class LoginViaEmailTokenRequest(val token: String, val deviceId: String)
