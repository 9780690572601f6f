/*
 * Static helpers. fixBaseUrl appends a slash only when one is missing, so "a/b" becomes "a/b/" and
 * "a/" stays unchanged. deleteRecursively delegates to Kotlin's File extension.
 */
package com.ef.evc.sdk.utils

import java.io.File

object Utils {
    @JvmStatic
    fun fixBaseUrl(urlStr: String): String {
        return if (urlStr.endsWith("/")) {
            urlStr
        } else {
            "$urlStr/"
        }
    }

    @JvmStatic
    fun deleteRecursively(f: File): Boolean {
        return f.deleteRecursively()
    }
}
