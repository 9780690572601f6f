package com.ef.evc2015.login.loginByEmail.web

import com.ef.evc2015.retrofit.model.LoginResponse

/**
 * Response of loginviatoken api.
 * Error code mapping: TOKEN_EXPIRED(3000), WRONG_DEVICE(3001)
 */
class LoginViaEmailTokenResponse : LoginResponse() {
    /**
     * Error codes a login-via-token reply may carry instead of success. The send-email reply uses
     * BaseWebResponse codes.
     */
    companion object {
        val CODE_TOKEN_EXPIRED = 3000

        val CODE_WRONG_DEVICE = 3001
    }
}
