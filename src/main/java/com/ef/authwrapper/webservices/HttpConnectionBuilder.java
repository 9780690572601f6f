/*
 * Opens a plain HttpURLConnection for each AppAuth request through one shared instance, with fixed
 * connect and read timeouts and redirects turned off.
 */
package com.ef.authwrapper.webservices;

import android.net.Uri;

import net.openid.appauth.connectivity.ConnectionBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * AppAuth connections for a config without httpsRequired: like AppAuth's
 * DefaultConnectionBuilder, but http endpoints are allowed too.
 */
public final class HttpConnectionBuilder implements ConnectionBuilder {
    /**
     * Holds no state, so one instance serves every configuration; the private constructor keeps it
     * the only one.
     */
    public static final HttpConnectionBuilder INSTANCE = new HttpConnectionBuilder();

    private HttpConnectionBuilder() {
    }

    @Override
    public HttpURLConnection openConnection(Uri uri) throws IOException {
        // The cast assumes an http or https uri; another scheme would yield a different connection
        // type and throw ClassCastException here.
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
        conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(15));
        conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(10));
        // A redirect reaches the caller as a 3xx response instead of being followed.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }
}
