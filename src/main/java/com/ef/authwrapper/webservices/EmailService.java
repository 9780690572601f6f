/*
 * Sends the authorization-code request body as a JSON POST to a given URL with OkHttp and reports
 * the outcome to an ISendEmailListener. The body is serialized with Gson and the call is enqueued,
 * so the method returns before the request finishes. The listener is called later from OkHttp's
 * callback: success for a 2xx response, failure with the exception or status message otherwise.
 */
package com.ef.authwrapper.webservices;

import android.support.annotation.NonNull;

import com.ef.authwrapper.interfaces.ISendEmailListener;
import com.ef.authwrapper.model.SendAuthEmailRequestBody;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The kit for doing http requests.
 */

public class EmailService {
    private final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Limits only the time spent reading the response; connect and write keep OkHttp's defaults.
     */
    private final int readTimeoutMillis = 4000;

    public EmailService() {
    }

    public void sendAuthorizationEmail(@NonNull SendAuthEmailRequestBody body, @NonNull String url,
                                       @NonNull final ISendEmailListener listener) {
        String bodyJson = new Gson().toJson(body);
        RequestBody requestBody = RequestBody.create(mediaType, bodyJson);

        // A new client is built for every request, so no connection pool or settings are shared
        // between sends.
        OkHttpClient client = createClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build();
        // OkHttp runs these callbacks on a worker thread, not the Android main thread, so a
        // listener that touches the UI has to switch threads itself.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Network-level failures such as timeouts land here, and e.getMessage() may be
                // null.
                listener.onSendEmailFailed(e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    listener.onSendEmailSuccess();
                } else {
                    // A non-2xx status. message() is the HTTP reason phrase, which can be empty.
                    listener.onSendEmailFailed(response.message());
                }
            }
        });
    }

    private OkHttpClient createClient() {
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS);
        return client;
    }
}
