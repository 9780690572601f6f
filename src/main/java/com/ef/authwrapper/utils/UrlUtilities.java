package com.ef.authwrapper.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.ef.authwrapper.exception.NotLegalUrlException;

/**
 * The kit for doing action on url.
 */

public class UrlUtilities {
    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";
    private static final String SLASH_SYMBOL = "/";

    /**
     * Verify it is a web page url or not.
     *
     * @param   host       any needed url
     * @return  return true if host starts with http:// or https://. otherwise, return false.
     */
    public static boolean isWebPageHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        return host.startsWith(HTTP_SCHEME) || host.startsWith(HTTPS_SCHEME);
    }

    /**
     * Verify a host is a legal host or not. The host should start with http:// or https:// and shouldn't end with '/'
     *
     * @param   host       any needed url
     * @return  return true if host is a host which fulfill the rule. otherwise, return false.
     */
    public static boolean isLegalHost(String host) {
        if (!isWebPageHost(host)) {
            return false;
        }
        return !host.endsWith(SLASH_SYMBOL);
    }

    /**
     * Verify the path is a legal path whether it starts with '/' or not.
     *
     * @param   path       any needed url
     * @return  return true if path is legal. otherwise, return false.
     */
    public static boolean isLegalPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Only the leading slash is checked, so "/" alone or a path with a query string passes.
        return path.startsWith(SLASH_SYMBOL);
    }

    /**
     * Join a legal host and a legal path into one url.
     *
     * @param   host                        full(base) url
     * @param   path                        sub path of the full url
     * @return  the uri made of host and path.
     * @throws  NotLegalUrlException        if host or path is not legal
     */
    public static Uri makeCompletedUrl(String host, String path) throws NotLegalUrlException {
        // The host is checked before the path, so when both are bad only the host message is
        // reported.
        if (!isLegalHost(host)) {
            throw new NotLegalUrlException("The base url should start with http:// or https:// and shouldn't end with '/'");
        }
        if (!isLegalPath(path)) {
            throw new NotLegalUrlException("The path should start with '/'");
        }
        // Nothing is escaped. The joined string is parsed as it stands.
        return Uri.parse(host + path);
    }
}
