/*
 * Runs the e-mail sign-in flow end to end under Robolectric. A loopback HTTP server records each
 * posted body by path and answers token requests according to what the body contains. The config
 * is read from the app's raw JSON with the e-mail path pointed at that server, and each test gets
 * a fresh AuthorizationImpl. Tests send the e-mail request, read the state it posted, and pass a
 * link carrying that state through the redirect receiver activity. They then hand the resulting
 * intent to handleAuthorizationResponse and check the tokens, the stored state, the refresh and
 * the failure reports.
 */
package com.ef.authwrapper.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ef.authwrapper.exception.NotInitialiseException;
import com.ef.authwrapper.interfaces.IAuthWrapperInterface;
import com.ef.authwrapper.interfaces.IRefreshTokenListener;
import com.ef.authwrapper.interfaces.ISendEmailListener;
import com.ef.authwrapper.interfaces.ITokenRequestListener;
import com.ef.authwrapper.model.AuthConfig;
import com.ef.authwrapper.model.SendAuthEmailRequestBody;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import net.openid.appauth.AuthorizationResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The sign-in calls against a loopback server standing in for the token and send-e-mail endpoints. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthWrapperTest {
    /**
     * The broadcast action that the receiver activity must set on the intent it starts; openLink's
     * results are checked against it.
     */
    private static final String ACTION = "com.ef.test.AUTH_DONE";
    private HttpServer server;
    private String base;
    private final Map<String, String> posted = new ConcurrentHashMap<>(); // path -> last body
    private Application app;
    private AuthConfig config;
    private IAuthWrapperInterface auth;
    /**
     * One-slot holder that the listener callbacks write and awaitResult polls; null means no
     * answer yet, so a test resets it before making a second call.
     */
    private final String[] result = new String[1];

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posted.put(ex.getRequestURI().getPath(), body);
            String reply = "{}";
            int status = 200;
            // This check comes first, so a rejected code always gets a 400 with an OAuth error
            // body, whatever else the request carries.
            if (body.contains("code=bad")) {
                status = 400;
                reply = "{\"error\":\"invalid_grant\",\"error_description\":\"code rejected\"}";
            } else if (body.contains("grant_type=authorization_code") && body.contains("client_secret=")) {
                reply = "{\"token_type\":\"Bearer\",\"access_token\":\"at1\",\"id_token\":\"id1\",\"refresh_token\":\"rt1\",\"expires_in\":3600}";
            } else if (body.contains("refresh_token=rt1") && body.contains("client_secret=")) {
                // The refresh answer carries the new at2 and id2 and no new refresh_token.
                reply = "{\"token_type\":\"Bearer\",\"access_token\":\"at2\",\"id_token\":\"id2\",\"expires_in\":3600}";
            }
            // The length sent is the UTF-8 byte count, which is what sendResponseHeaders needs,
            // rather than the number of characters.
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // sendEmail passes this twice to makeEmailAuthorizationRequest; the later token exchange
        // is recorded under /oauth2/token on this same server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        config = new Gson().fromJson(new InputStreamReader(
                app.getResources().openRawResource(com.ef.evc2015.R.raw.auth_config_efid)), AuthConfig.class);
        // The e-mail request is recorded under this path, and sendEmail reads it back from there.
        config.setEmailPath("/send-email");
        AuthWrapper.getAuthInterface(); // the receiver asks it whether an in-app request runs
        auth = new AuthorizationImpl(); // one per test: the singleton would keep the first test's app
        auth.initialiseWithConfig(app, config);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sends the e-mail request and returns the state posted with it. */
    private String sendEmail() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        auth.makeEmailAuthorizationRequest(base, base, ACTION, new SendAuthEmailRequestBody("kid@example.com", "app", "en"),
                new ISendEmailListener() {
                    @Override public void onSendEmailSuccess() { sent.countDown(); }
                    @Override public void onSendEmailFailed(String e) { }
                });
        // Waits at most ten seconds; the failure callback never counts down, so a failed send
        // shows up as this assertion failing.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        // The link must echo this posted state for the receiver to match it to the saved request.
        return new Gson().fromJson(posted.get("/send-email"), JsonObject.class).get("state").getAsString();
    }

    /** The mail link coming back through the receiver activity; returns the intent it starts. */
    private Intent openLink(String query) {
        // Builds the link the e-mail would carry: the configured redirect URI plus the query, for
        // example code=c1&state= followed by the posted state.
        Uri link = Uri.parse(config.getRedirectUri() + "?" + query);
        AuthWrapperRedirectUriReceiverActivity activity = Robolectric.buildActivity(
                AuthWrapperRedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, link)).create().get();
        // The receiver answers by starting another activity, which Robolectric records instead of
        // launching.
        return shadowOf(activity).getNextStartedActivity();
    }

    private final ITokenRequestListener tokenListener = new ITokenRequestListener() {
        @Override public void onSuccess(String type, String access, String id) { result[0] = type + " " + access + " " + id; }
        @Override public void onFailure(int type, int code, String desc) { result[0] = type + " " + desc; }
    };

    private void awaitResult() throws InterruptedException {
        // The token calls finish asynchronously, so each round runs the main looper and sleeps 10
        // ms; after 1000 rounds, about ten seconds, it gives up without failing, and the assertion
        // that follows then fails.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void emailRequestPostsPkceFieldsAndTheLinkIsMatchedToTheSavedRequest() throws Exception {
        String state = sendEmail();
        JsonObject body = new Gson().fromJson(posted.get("/send-email"), JsonObject.class);
        // PKCE: the e-mail request must carry an S256 challenge so that the later token call can
        // present the matching verifier.
        assertEquals("S256", body.get("code_challenge_method").getAsString());
        assertFalse(body.get("code_challenge").getAsString().isEmpty());
        assertEquals(config.getClientId(), body.get("client_id").getAsString());
        assertEquals(config.getRedirectUri(), body.get("redirect_uri").getAsString());

        Intent response = openLink("code=c1&state=" + state);
        // A matching state makes the receiver forward the response to the app's own package under
        // ACTION, with the code kept intact.
        assertEquals(ACTION, response.getAction());
        assertEquals(app.getPackageName(), response.getPackage());
        assertEquals("c1", AuthorizationResponse.fromIntent(response).authorizationCode);
    }

    @Test
    public void authorizationResponseIsExchangedForTokensAndTheStateSaved() throws Exception {
        Intent response = openLink("code=good&state=" + sendEmail());
        auth.handleAuthorizationResponse(app, response, tokenListener);
        awaitResult();
        assertEquals("Bearer at1 id1", result[0]);
        // The verifier from the saved request is sent along with the code.
        assertTrue(posted.get("/oauth2/token").contains("code_verifier="));
        // The whole auth state is saved as JSON in shared preferences; finding rt1 there shows
        // that the refresh token was kept.
        assertTrue(app.getSharedPreferences("auth_file", 0).getString("stateJson", "").contains("rt1"));
        assertTrue(auth.isAuthorized());

        // Clearing the state removes the saved JSON as well as the in-memory authorization.
        auth.clearAuthorizationState(); // logout
        assertFalse(auth.isAuthorized());
        assertFalse(app.getSharedPreferences("auth_file", 0).contains("stateJson"));
    }

    @Test
    public void refreshGetsANewAccessToken() throws Exception {
        auth.handleAuthorizationResponse(app, openLink("code=good&state=" + sendEmail()), tokenListener);
        awaitResult();
        // Cleared so that awaitResult waits for the refresh answer rather than returning on the
        // earlier token answer.
        result[0] = null;
        auth.refreshToken(app, new IRefreshTokenListener() {
            @Override public void onSuccess(String access, String id) { result[0] = access; }
            @Override public void onFailure(int type, int code, String desc) { result[0] = desc; }
        });
        awaitResult();
        assertEquals("at2", result[0]);
    }

    @Test
    public void linkWithAnotherStateIsReportedAsAFailedEmailLogin() throws Exception {
        sendEmail();
        // A state that matches no saved request still reaches the app under ACTION, but as an
        // error intent.
        Intent response = openLink("code=c1&state=forged");
        assertEquals(ACTION, response.getAction());
        assertEquals("Login by email failed.", response.getStringExtra("error_description"));
    }

    @Test
    public void tokenServerErrorReachesTheListener() throws Exception {
        auth.handleAuthorizationResponse(app, openLink("code=bad&state=" + sendEmail()), tokenListener);
        awaitResult();
        assertEquals("2 code rejected", result[0]); // AuthorizationException.TYPE_OAUTH_TOKEN_ERROR
        // A failed exchange leaves the wrapper unauthorized.
        assertFalse(auth.isAuthorized());
    }

    @Test(expected = NotInitialiseException.class)
    public void refreshBeforeInitialisationFails() throws Exception {
        // A fresh instance that never received initialiseWithConfig throws, even though the
        // listener is null.
        new AuthorizationImpl().refreshToken(app, null);
    }
}
