/*
 * init parses the raw host_config resource and keeps the selected environment's entry as a static
 * HostConfig, which the host getters read. Because every getter reads that static, init must run
 * first; until then hostConfig is null. The chosen environment is also stored, so
 * getEnvironmentName keeps answering "local" after a server override. The two boolean dev flags
 * come straight from default SharedPreferences and do not depend on init.
 */
package com.ef.evc2015;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ef.evc.classroom.common.Utils;
import com.ef.evc2015.retrofit.model.HostConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;

/**
 * The hosts of the web services for the current environment. They are data: one entry per
 * environment in res/raw/host_config.json, picked by the dev screen's "test_environment" pref,
 * else the build's environment. When the system property {@link #SERVER_PROPERTY} is set
 * (host:port, e.g. by the tests and the stand-in server's start command), the "local" entry is
 * used: its "{server}" placeholders take that value and "{port}" its port (the sign-in service is
 * reached by another host name, localhost, as the app tells its hosts apart by name).
 */
public class AppConfig {
    public static final String SERVER_PROPERTY = "evc.server";
    private static final String LOCAL = "local";
    private static final String PREF_ENVIRONMENT = "test_environment";
    private static final String DEMO_CLASSROOM_PATH = "/evc15/meeting/tools/classroom";

    private static String environment;
    private static HostConfig hostConfig;

    /** Re-callable: the dev screen calls it again after switching the environment. */
    public static void init(Context context) {
        // The property is read again on every call, so a set server overrides any environment
        // pref.
        String server = System.getProperty(SERVER_PROPERTY);
        environment = server != null ? LOCAL : getEnvironmentName(context);
        JsonObject all = new Gson().fromJson(new InputStreamReader(
                context.getResources().openRawResource(R.raw.host_config)), JsonObject.class);
        // A name with no entry in the file falls back to the build flavor's entry; a pref of "qa"
        // with no "qa" key loads BuildConfig.FLAVOR_environment's entry. toString turns the entry
        // back into JSON text so the placeholders can be replaced as text.
        String json = all.get(all.has(environment) ? environment : BuildConfig.FLAVOR_environment).toString();
        if (server != null) {
            // The port is everything after the last colon: "host:8080" gives "8080". A value with
            // no colon gives the whole string, because lastIndexOf returns -1 and substring then
            // starts at 0.
            json = json.replace("{server}", server).replace("{port}", server.substring(server.lastIndexOf(':') + 1));
        }
        hostConfig = new Gson().fromJson(json, HostConfig.class);
    }

    public static HostConfig getHostConfig() {
        return hostConfig;
    }

    public static String[] getLoginHosts() {
        return hostConfig.getLoginHosts();
    }

    public static String getKsdDomain() {
        return hostConfig.getKsdDomain();
    }

    public static String getOsdDomain() {
        return hostConfig.getOsdDomain();
    }

    public static String getNewHouseHost() {
        return hostConfig.getNewHouseHost();
    }

    /** The etown domain used when the user has none yet. */
    public static String getEtownDomainCN() {
        // Same value as getKsdDomain.
        return hostConfig.getKsdDomain();
    }

    /** "local" when pointed at one server, else the pref set on the dev screen or the build's. */
    public static String getEnvironmentName(Context context) {
        // Before init, environment is null, so the pref is read.
        if (LOCAL.equals(environment)) {
            return environment;
        }
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_ENVIRONMENT, BuildConfig.FLAVOR_environment);
    }

    public static boolean isCNServer(String serverCode) {
        // Only a code that normalizes to exactly "cn" counts, so any other code is treated as
        // non-CN.
        return "cn".equals(getNormalizedServerCode(serverCode));
    }

    public static String getNormalizedServerCode(String serverCode) {
        return Utils.getNormalizedServerCode(serverCode);
    }

    public static String getDemoClassroomUrl() {
        return "https://" + hostConfig.getEvcDomainCN() + DEMO_CLASSROOM_PATH;
    }

    public static String getDemoClassroomUrlForUS() {
        return "https://" + hostConfig.getEvcDomainUS() + DEMO_CLASSROOM_PATH;
    }

    public static boolean enableTrafficStats(Context context) {
        // Both dev flags stay false until they are set in the default SharedPreferences.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(ClassroomConstants.SF_KEY_ENABLE_TRAFFIC_STATS, false);
    }

    public static boolean showLocalVideo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(ClassroomConstants.SF_KEY_SHOW_LOCAL_VIDEO, false);
    }
}
