package com.ef.evc2015.newhouse;

import com.ef.evc.classroom.preference.AppPreference;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Authentication Builder for NewHouse Token
 */
public class NewHouseAuthenticationBuilder {

    /**
     * ImmutableMap rejects null values, so a null authorization or schoolAccessToken throws here. The returned map
     * cannot be modified.
     */
    public static Map<String, String> buildAuthHeader(String authorization, String schoolAccessToken) {
        return ImmutableMap.of(
                "Authorization", authorization,
                "X-EF-ACCESS", schoolAccessToken
        );
    }

    /**
     * The EFID is read from preferences on every call, so the fragment always reflects the
     * currently stored value.
     */
    public static String buildAuthFragment() {
        return "id_token=" + 0// placeholder id token
                + "&access_token=" + AppPreference.getInstance().getEFID();
    }
}
