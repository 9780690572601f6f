/*
 * Wraps one private SharedPreferences file with overloaded typed get and set helpers that
 * subclasses build on, and caches the user id for login checks. Each helper looks the file up
 * through the application context, and each write is committed synchronously. Subclasses share the
 * same file, so logout and clear remove keys written by any of them.
 */
package com.ef.evc.classroom.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ef.evc.classroom.ClassroomContext;
import com.google.gson.Gson;

public class BaseAppPreference {
    protected Gson gson = new Gson();

    protected static final String PREFERENCE = "app_preference";

    protected static BaseAppPreference INSTANCE;

    /**
     * Lazily creates a plain BaseAppPreference, separate from the object AppPreference.getInstance
     * returns, so each keeps its own cached userId.
     */
    public static BaseAppPreference getInstance() {
        if (INSTANCE == null) {
            synchronized (BaseAppPreference.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BaseAppPreference();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns a fresh editor on each call, so each set commits a single key on its own.
     */
    protected SharedPreferences.Editor editor() {
        return preferences().edit();
    }

    protected SharedPreferences preferences() {
        return ClassroomContext.getApplicationContext().getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * commit writes the change before returning and blocks the calling thread while it does.
     */
    protected void set(String key, String value) {
        editor().putString(key, value).commit();
    }

    protected void set(String key, int value) {
        editor().putInt(key, value).commit();
    }

    protected void set(String key, float value) {
        editor().putFloat(key, value).commit();
    }

    protected void set(String key, long value) {
        editor().putLong(key, value).commit();
    }

    protected void set(String key, boolean value) {
        editor().putBoolean(key, value).commit();
    }

    protected int get(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    protected float get(String key, float defaultValue) {
        return preferences().getFloat(key, defaultValue);
    }

    protected String get(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    protected boolean get(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    protected long get(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }


    protected final static String PREF_userId = "userId";

    /**
     * Loaded once when the object is built; changes made to storage by another instance are not
     * seen by getUserId or isLogin.
     */
    protected String userId = get(PREF_userId, "");

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        set(PREF_userId, userId);
        this.userId = userId;
    }

    /**
     * The user counts as logged in only when the cached user id is non-empty; a null or empty id
     * counts as logged out.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(userId);
    }

    /**
     * Empties the cached id and removes every key in the file, not only login data; clear does
     * exactly the same.
     */
    public void logout() {
        userId = "";
        editor().clear().commit();
    }

    public void clear() {
        userId = "";
        editor().clear().commit();
    }
}
