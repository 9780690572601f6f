/*
 * Stores app settings and session data in the shared preference file through the typed get and set
 * helpers of BaseAppPreference, and is reached through a lazily created singleton. The wifi-only
 * flag, web container version and default video sizes are read once in the constructor and cached
 * in fields; their setters update both the field and the stored value. Every other key in this
 * class is read from storage on each call. The web container version is kept as Gson JSON, and
 * changing the wifi-only flag also raises an event and logs an analytics event.
 */
package com.ef.evc.classroom.preference;

import android.text.TextUtils;

import com.ef.evc.classroom.ClassroomConstants;
import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.R;
import com.ef.evc.classroom.common.DeviceSupport;
import com.ef.evc.classroom.event.EventDispatcher;
import com.ef.evc.classroom.main.WebContainerVersion;
import com.ef.evc.classroom.tracking.CrashlyticWrapper;

import java.util.HashMap;
import java.util.Map;

public class AppPreference extends BaseAppPreference {

    private static final String EVENTS = "events";
    private static final String KEY_DEFAULT_VIDEO_WIDTH = "defaultVideoWidth";
    private static final String KEY_DEFAULT_VIDEO_SIZE_RATIO = "defaultVideoSizeRatio";
    private static final String ACCOUNT_TYPE = "accountType";
    /**
     * Public key that clearNewHouseAuthInfo also removes.
     */
    public static final String EFID = "newHouseAccessToken";


    private static final String LAST_BOOTSTRAP_INFO = "lastbootsrapinfo";

    private static final String USER_LOGIN_INFO = "userlogininfo";

    private static final String USER_NAME = "username";


    private static final String KEY_LAST_APP_DOWNLOADING_TASK_ID = "lastAppDownloadingTaskId";
    private static final String KEY_ONLY_WIFI = "onlyWifi";
    private static final String KEY_WEB_CONTAINER_VERSION = "webContainerVersion";

    /**
     * Hides BaseAppPreference.INSTANCE, so the two getInstance methods keep separate objects over
     * the same preference file.
     */
    protected static AppPreference INSTANCE;

    public static AppPreference getInstance() {
        if (INSTANCE == null) {
            synchronized (AppPreference.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AppPreference();
                }
            }
        }
        return INSTANCE;
    }

    private boolean onlyWifi = true;
    private WebContainerVersion webContainerVersion;

    private int defaultVideoWidth = ClassroomConstants.DEFAULT_VIDEO_WIDTH;
    private float defaultVideoSizeRatio = ClassroomConstants.DEFAULT_VIDEO_SIZE_RATIO;

    /**
     * The base field initializer runs first and loads userId; then this constructor fills the
     * cached fields. With no stored version JSON, the version comes from the
     * default_web_container_version string resource. ClassroomContext must already hold the
     * application context.
     */
    public AppPreference() {
        String webContainerVersionJson = get(KEY_WEB_CONTAINER_VERSION, "");
        if (TextUtils.isEmpty(webContainerVersionJson)) {
            webContainerVersion = new WebContainerVersion();
            webContainerVersion.setVersion(ClassroomContext.getApplicationContext().getString(R.string.default_web_container_version));
        } else {
            webContainerVersion = gson.fromJson(webContainerVersionJson, WebContainerVersion.class);
        }
        onlyWifi = get(KEY_ONLY_WIFI, true);
        defaultVideoWidth = get(KEY_DEFAULT_VIDEO_WIDTH, ClassroomConstants.DEFAULT_VIDEO_WIDTH);
        defaultVideoSizeRatio = get(KEY_DEFAULT_VIDEO_SIZE_RATIO, ClassroomConstants.DEFAULT_VIDEO_SIZE_RATIO);
    }

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    /**
     * The field is set and the value stored before WifiOnlyChanged fires, so listeners that read
     * isOnlyWifi see the update. The analytics event name depends on whether the flag was turned
     * on or off.
     */
    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
        set(KEY_ONLY_WIFI, onlyWifi);
        EventDispatcher.triggerEvent(EventDispatcher.EventEnum.WifiOnlyChanged);

        if (onlyWifi) {
            CrashlyticWrapper.Answers
                    .getInstance()
                    .logCustom(new CrashlyticWrapper.CustomEvent("User_Enable_Use_WiFi_Only")
                            .putCustomAttribute("deviceName", DeviceSupport.getDeviceName()));
        } else {
            CrashlyticWrapper.Answers
                    .getInstance()
                    .logCustom(new CrashlyticWrapper.CustomEvent("User_Disable_Use_WiFi_Only")
                            .putCustomAttribute("deviceName", DeviceSupport.getDeviceName()));
        }
    }

    public void setLastApkDownloadingTaskId(long taskId) {
        set(KEY_LAST_APP_DOWNLOADING_TASK_ID, taskId);
    }

    /**
     * Returns 0 when no download task id has been saved.
     */
    public long getLastApkDownloadingTaskId() {
        return get(KEY_LAST_APP_DOWNLOADING_TASK_ID, 0L);
    }

    public WebContainerVersion getWebContainerVersion() {
        return webContainerVersion;
    }

    /**
     * Parses the JSON into the cached field and stores the same string as given, so the stored
     * form is exactly what the caller passed.
     */
    public void setWebContainerVersion(String webContainerVersionJson) {

        this.webContainerVersion = gson.fromJson(webContainerVersionJson, WebContainerVersion.class);
        set(KEY_WEB_CONTAINER_VERSION, webContainerVersionJson);
    }


    /**
     * Serialises the object with Gson so that the constructor can parse it back on the next start.
     */
    public void setWebContainerVersion(WebContainerVersion webContainerVersion) {
        this.webContainerVersion = webContainerVersion;
        set(KEY_WEB_CONTAINER_VERSION, gson.toJson(webContainerVersion));
    }

    /**
     * Both logout and clear wipe every key in the preference file. The cached wifi-only, version
     * and video fields here keep their values until a new instance is built.
     */
    @Override
    public void logout() {
        super.logout();

    }

    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Cached and persisted; the constructor restores it and falls back to
     * ClassroomConstants.DEFAULT_VIDEO_WIDTH.
     */
    public void setDefaultVideoWidth(int width) {
        this.defaultVideoWidth = width;
        set(KEY_DEFAULT_VIDEO_WIDTH, this.defaultVideoWidth);
    }

    public int getDefaultVideoWidth() {
        return defaultVideoWidth;
    }

    public void setDefaultVideoSizeRatio(float ratio) {
        this.defaultVideoSizeRatio = ratio;
        set(KEY_DEFAULT_VIDEO_SIZE_RATIO, this.defaultVideoSizeRatio);
    }

    public float getDefaultVideoSizeRatio() {
        return defaultVideoSizeRatio;
    }

    /**
     * Returns null when nothing has been stored.
     */
    public String getUserLoginInfo() {
        return get(USER_LOGIN_INFO, null);
    }

    public void setUserLoginInfo(String attendanceInfo) {
        set(USER_LOGIN_INFO, attendanceInfo);
    }


    public String getLastBootstrapInfo() {
        return get(LAST_BOOTSTRAP_INFO, null);
    }

    public void setLastBootstrapInfo(String lastbootstrapinfo) {
        set(LAST_BOOTSTRAP_INFO, lastbootstrapinfo);
    }

    /**
     * Falls back to an empty string, whereas the login, bootstrap, events and EFID getters fall
     * back to null.
     */
    public String getUsername() {
        return get(USER_NAME, "");
    }

    public void setUsername(String userName) {
        set(USER_NAME, userName);
    }


    public String getEvents() {
        return get(EVENTS, null);
    }

    public void setEvents(String events) {
        set(EVENTS, events);
    }


    /**
     * Used both as preference keys and as the keys of the map that getNewHouseAuthInfo returns.
     */
    public final static String SCHOOL_ACCESS_TOKEN = "X-EF-ACCESS";
    public final static String NEW_HOUSE_AUTH_INFO = "Authorization";

    public void setNewHouseAuthInfo(String newHouseAuthInfo, String newHouseAccessTokenInfo) {
        set(NEW_HOUSE_AUTH_INFO, newHouseAuthInfo);
        set(SCHOOL_ACCESS_TOKEN, newHouseAccessTokenInfo);
    }

    /**
     * Writing null through putString removes each key, so later reads fall back to their defaults.
     */
    public void clearNewHouseAuthInfo() {
        set(NEW_HOUSE_AUTH_INFO, null);
        set(SCHOOL_ACCESS_TOKEN, null);
        set(EFID, null);
    }

    /**
     * Always returns a map with both keys present; a value is null when that entry was never set
     * or has been cleared.
     */
    public Map<String, String> getNewHouseAuthInfo() {
        Map<String, String> authInfo = new HashMap<>();

        authInfo.put(NEW_HOUSE_AUTH_INFO, get(NEW_HOUSE_AUTH_INFO, null));
        authInfo.put(SCHOOL_ACCESS_TOKEN, get(SCHOOL_ACCESS_TOKEN, null));
        return authInfo;
    }


    public void setAccountType(String accountType) {
        set(ACCOUNT_TYPE, accountType);
    }

    /**
     * Get Account Type
     *
     * Falls back to reading an int when the stored value is not a string.
     *
     * @return accountType
     */
    public String getAccountType() {
        String accountType;
        try {
            accountType = get(ACCOUNT_TYPE, "");
        } catch (ClassCastException e) {
            // SharedPreferences.getString throws ClassCastException for a value of another type.
            // The int read here defaults to 1 and is returned as decimal text, so a stored 2
            // becomes "2".
            accountType = String.valueOf(get(ACCOUNT_TYPE, 1));
        }
        return accountType;
    }

    public void setEFID(String efid) {
        set(EFID, efid);
    }

    /**
     * Null when unset or after clearNewHouseAuthInfo.
     */
    public String getEFID() {
        return get(EFID, null);
    }
}
