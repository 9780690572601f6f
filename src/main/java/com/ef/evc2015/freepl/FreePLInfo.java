/*
 * Turns a FreePL launch URL into a FreePLInfo whose public fields carry the class parameters.
 * parse checks that the URL's host matches the EVC domain chosen for the server code. It then
 * reads the parameters from the URL fragment through parseFragment and derives memberId from role
 * and uniqueId. It returns null when any required parameter is absent. The filled object is what
 * FreePLBootstrapResponse reads and what FreePLWebApi sends as a request body.
 */
package com.ef.evc2015.freepl;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.ef.evc2015.AppConfig;
import com.ef.evc2015.R;
import com.ef.evc2015.retrofit.model.HostConfig;
import com.ef.evc2015.utils.Logger;

import java.util.HashMap;

@Keep
public class FreePLInfo {
    private static final String TAG = FreePLInfo.class.getSimpleName();

    /**
     * These are the keys as they appear in the URL fragment; lookup is a plain HashMap, so they
     * match case-sensitively.
     */
    public final static String KEY_role = "role";
    public final static String KEY_name = "name";
    public final static String KEY_starttime = "starttime";
    public final static String KEY_endtime = "endtime";
    public final static String KEY_cc = "cc";
    public final static String KEY_contentid = "contentid";
    public final static String KEY_uniqueid = "uniqueid";
    public final static String KEY_layoutcode = "layoutcode";
    public final static String KEY_externalsyscode = "externalsyscode";
    public final static String KEY_hashcode = "hashcode";
    public final static String KEY_needRecord = "needrecord";
    /**
     * parse sets this from the host, and AppConfig.isCNServer on it decides whether the CN or US
     * domains apply, both here and in the bootstrap response.
     */
    public String evcServerCode;// EvcUS1/EvcCN1/EvcCN2
    public String etownDomain;
    public String platform = "android";

    public String role;
    public String name;
    public String startTime;
    public String endTime;
    public String cc;// CountryCode
    public String contentId;// ContentID
    public String uniqueId;// UserUniqueID
    public String memberId;// hash of role and uniqueId
    public String layoutCode;
    public String externalSysCode;
    public String hashCode;// SecurityHashCode
    public String needRecord;//是否录播

    /**
     * Each rejection returns null rather than throwing: an empty url, a url with no authority, a
     * host that differs from the expected EVC domain, or a fragment lacking any of startTime,
     * endTime, contentId, uniqueId, role, name, layoutCode, externalSysCode or hashCode. cc and
     * needRecord may be missing and then stay null.
     */
    public static FreePLInfo parse(String url, Context context) {
        if (TextUtils.isEmpty(url)) {
            Logger.e(TAG, "url is empty");
            return null;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getAuthority();
        if (host == null) {
            Logger.e(TAG, "url is empty");
            return null;
        }
        FreePLInfo freePLInfo = new FreePLInfo();
        freePLInfo.evcServerCode = getServerCode(host);
        HostConfig hostConfig = AppConfig.getHostConfig();
        String evcDomain;
        if (AppConfig.isCNServer(freePLInfo.evcServerCode)) {
            evcDomain = hostConfig.getEvcDomainCN();
        } else {
            evcDomain = hostConfig.getEvcDomainUS();
        }
        String environment = AppConfig.getEnvironmentName(context).toLowerCase();
        // In the live environment the EvcCN2 domain comes from a string resource instead of the
        // host config.
        if (environment.equals("live") && freePLInfo.evcServerCode == "EvcCN2") {
            evcDomain = context.getString(R.string.live_evc_domain_cn2);
        }

        // Case is ignored, so a host written in capitals in the link still matches.
        if (!evcDomain.equalsIgnoreCase(host)) {
            Logger.e(TAG, "url host is not a valid evc domain, url host: " + host + ", evcDomain: " + evcDomain);
            return null;
        }
        freePLInfo.etownDomain = AppConfig.getKsdDomain();
        String fragment = uri.getFragment();
        // A missing fragment yields an empty map, so every required field is null and the check
        // below rejects the URL.
        HashMap<String, String> params = parseFragment(fragment);
        freePLInfo.startTime = params.get(KEY_starttime);
        freePLInfo.endTime = params.get(KEY_endtime);
        freePLInfo.cc = params.get(KEY_cc);
        freePLInfo.contentId = params.get(KEY_contentid);
        freePLInfo.uniqueId = params.get(KEY_uniqueid);
        freePLInfo.role = params.get(KEY_role);
        freePLInfo.name = params.get(KEY_name);
        freePLInfo.layoutCode = params.get(KEY_layoutcode);
        freePLInfo.externalSysCode = params.get(KEY_externalsyscode);
        freePLInfo.hashCode = params.get(KEY_hashcode);
        freePLInfo.needRecord = params.get(KEY_needRecord);
        // memberId is computed before the required-field check, from whatever role and uniqueId
        // were found.
        freePLInfo.memberId = freePLInfo.getMemberId();
        if (freePLInfo.startTime == null ||
                freePLInfo.endTime == null ||
                freePLInfo.contentId == null ||
                freePLInfo.uniqueId == null ||
                freePLInfo.role == null ||
                freePLInfo.name == null ||
                freePLInfo.layoutCode == null ||
                freePLInfo.externalSysCode == null ||
                freePLInfo.hashCode == null) {
            return null;
        }

        return freePLInfo;
    }

    /**
     * Splits on ';' and then splits each piece at its first '=', so a value may itself contain
     * '='. Pieces with no '=' are dropped, and a repeated key keeps its last value. Example:
     * 'role=s;x;name=a=b;role=t' gives role=t and name=a=b.
     */
    private static HashMap<String, String> parseFragment(String fragment) {
        HashMap<String, String> params = new HashMap<>();
        if (fragment == null) {
            return params;
        }
        String[] paramsStr = fragment.split(";");
        for (String param : paramsStr) {
            int separatorIndex = param.indexOf('=');
            if (separatorIndex != -1) {
                String key = param.substring(0, separatorIndex);
                String value = param.substring(separatorIndex + 1, param.length());
                params.put(key, value);
            }
        }
        return params;
    }

    /**
     * Sums each character code times its 1-based position over role followed by uniqueId, and the
     * int sum wraps on overflow. Example: role 't' and uniqueId '1' give 116*1 + 49*2 = 214,
     * returned as '214'. An empty source returns '0'.
     */
    public String getMemberId() {
        String source = role + uniqueId;
        int hash = 0;
        if (!TextUtils.isEmpty(source)) {
            for (int i = 0; i < source.length(); ++i) {
                hash += source.charAt(i) * (i + 1);
            }
        }
        return Integer.toString(hash);
    }

    private static String getServerCode(String host) {
        return "EvcCN2";
    }
}
