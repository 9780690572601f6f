package com.ef.evc2015.utils;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of the login data the app keeps in its preferences (AppPreference user login
 * info): desEncrypt gives Base64 text, desDecrypt reads it back into an object from its JSON.
 */
public class DesTools {

    private static final String ALGORITHM = "DES";
    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
    private static final byte[] KEY = "evcK1dsL".getBytes(StandardCharsets.US_ASCII);

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESKeySpec(KEY)));
        return cipher;
    }

    public static String desEncrypt(String plainText) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // DES/ECB/PKCS5Padding is on every Java platform
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param encryptedText text made by desEncrypt from the JSON of a clazz object
     */
    public static <T> T desDecrypt(String encryptedText, Class<T> clazz) throws GeneralSecurityException {
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encryptedText, Base64.NO_WRAP));
        return new Gson().fromJson(new String(plain, StandardCharsets.UTF_8), clazz);
    }
}
