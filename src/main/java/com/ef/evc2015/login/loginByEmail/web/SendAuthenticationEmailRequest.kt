/*
 * Request body sent to each login host when asking for an authentication email for this address
 * and device.
 */
package com.ef.evc2015.login.loginByEmail.web

import android.support.annotation.Keep

@Keep
data class SendAuthenticationEmailRequest(val email: String, val deviceId: String)
