/*
 * Persists an AppAuth AuthState as a JSON string under one key in a private SharedPreferences
 * file. The static read, write and clear operations all open that same file.
 */
package com.ef.authwrapper.statemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * Store auth state in shared preferences.
 */

public class AuthStateManager {

    private static final String AUTH_STATE_FILE_NAME = "auth_file";
    private static final String AUTH_STATE_KEY = "stateJson";

    /**
     * Never returns null. A missing key and a JSON parse failure both yield a new empty AuthState,
     * so a corrupt stored value behaves as if nothing had been stored.
     */
    @NonNull
    public static AuthState readAuthState(Context context) {
        SharedPreferences stateSharedPreferences = context.getSharedPreferences(AUTH_STATE_FILE_NAME, Context.MODE_PRIVATE);

        String currentState = stateSharedPreferences.getString(AUTH_STATE_KEY, null);
        if (currentState != null) {
            try {
                return AuthState.jsonDeserialize(currentState);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return new AuthState();
    }

    public static void writeAuthState(@NonNull AuthState state, Context context) {
        SharedPreferences stateSharedPreferences = context.getSharedPreferences(AUTH_STATE_FILE_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a readAuthState call that follows in the same process already sees the new value.
        stateSharedPreferences.edit().putString(AUTH_STATE_KEY, state.jsonSerializeString()).apply();
    }

    public static void clearAuthState(Context context) {
        SharedPreferences stateSharedPreferences = context.getSharedPreferences(AUTH_STATE_FILE_NAME, Context.MODE_PRIVATE);
        // clear() removes every key in the file, not only the state key. commit() writes
        // synchronously and blocks until done, unlike the apply() used when writing.
        stateSharedPreferences.edit().clear().commit();
    }
}
