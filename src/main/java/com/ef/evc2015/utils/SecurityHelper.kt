package com.ef.evc2015.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

/**
 * Reads an RSA public key given as PEM ("-----BEGIN PUBLIC KEY-----" ...) or as the bare Base64 of
 * its X.509 encoding, e.g. the text of res/raw/login_public_key.
 */
fun getPublicKeyFromString(key: String): PublicKey {
    val base64 = key.replace(Regex("-----[A-Z ]+-----"), "").replace(Regex("\\s"), "")
    val spec = X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT))
    return KeyFactory.getInstance("RSA").generatePublic(spec)
}
