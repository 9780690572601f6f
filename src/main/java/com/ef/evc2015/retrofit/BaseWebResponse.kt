/*
 * Wraps a server error code; CODE_SUCCESS is zero.
 */
package com.ef.evc2015.retrofit

data class BaseWebResponse(val errorCode: Int) {

    companion object {
        val CODE_SUCCESS = 0
    }
}
