/*
 * Covers the password login and the start-up path through the splash screen, against the server
 * from Device.server(). Each test gets a fresh Device. The helpers log in and look for texts
 * through BlurbService, so each check follows whichever texts are currently loaded. The tests
 * cover restoring the saved login at the next start, wrong and empty input, login hosts that
 * cannot be reached, and server texts replacing the asset ones and being kept on disk. They also
 * cover a 400 answer read as wrong credentials and the splash giving up on a failing bootstrap
 * after three calls.
 */
package com.ef.evc2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.login.LoginActivity;
import com.ef.evc2015.login.LoginService;
import com.ef.evc2015.mybooking.MyBookingActivity;
import com.ef.evc2015.retrofit.model.LoginRequest;
import com.ef.evc2015.user.User;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

/** The app's start, the splash screen and the password login, from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {
    private final Device device = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    /**
     * Device.logIn types and submits the form. The 2000 ms afterwards let the answer come back
     * before the test reads the screen.
     */
    private void login(String user, String password) {
        device.logIn(user, password);
        device.run(2000);
    }

    /**
     * The expected text is fetched from BlurbService at call time, so it matches the asset or
     * server texts loaded at that moment.
     */
    private boolean shows(BlurbEnum text) {
        return Device.texts(device.top()).toString().contains(BlurbService.getInstance().getString(text));
    }

    @Test
    public void withoutASavedLoginTheSplashLeadsToTheLoginScreen() {
        assertTrue(device.launch() instanceof SplashActivity);
        device.await(LoginActivity.class, 5000);
        assertTrue(shows(BlurbEnum.LOGIN_USERNAME_OR_EMAIL));
    }

    @Test
    public void passwordLoginOpensTheBookingsAndTheSavedLoginIsRestoredAtTheNextStart() {
        login("lily", "Lily-2024");
        device.await(MyBookingActivity.class, 15000);
        assertEquals("lily", AppPreference.getInstance().getUsername());

        User.getCurrentUser().logout(); // the process ends; the next start has only what was saved
        Device next = new Device();
        // The next start, with only the saved login, still opens on the splash. It must then reach
        // the bookings without the login screen, and the member id shows the saved user was
        // restored.
        assertTrue(next.launch() instanceof SplashActivity);
        next.await(MyBookingActivity.class, 15000);
        assertEquals("10001", User.getCurrentUser().getMemberId());
    }

    @Test
    public void aWrongPasswordShowsItsMessage() {
        login("lily", "Lily-2023");
        assertTrue(shows(BlurbEnum.INVALID_USERNAME_PASSWORD));
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        login("lily", "");
        // With an empty password the login button stays disabled, and no network error appears
        // because no request went out.
        assertFalse(device.top().findViewById(R.id.layout_login_button).isEnabled());
        assertFalse(shows(BlurbEnum.LOGIN_NETWORK_ERROR));
    }

    @Test
    public void unreachableLoginHostsAreTriedInTurnThenTheNetworkMessageShows() {
        // Both login hosts point at a loopback port no test server uses. The login tries each in
        // turn, and only when all have failed does it show the network message rather than wrong
        // credentials.
        AppConfig.getHostConfig().setLoginHosts(new String[]{"https://127.0.0.1:9", "https://127.0.0.1:9"});
        login("lily", "Lily-2024");
        assertTrue(shows(BlurbEnum.LOGIN_NETWORK_ERROR));
    }

    /** BlurbService, through AppViewModel.onUserLoginSucceed. */
    @Test
    public void afterSignInTheServersTextsReplaceTheAssetDefaultsAndAreKeptForTheNextStart() {
        // Nulling the private static field makes the next getInstance build a new BlurbService.
        // The asset text and the server text differ only by a hyphen, which tells the two sources
        // apart.
        ReflectionHelpers.setStaticField(BlurbService.class, "instance", null); // a new process
        assertEquals("Username or email", BlurbService.getInstance().getString(BlurbEnum.LOGIN_USERNAME_OR_EMAIL)); // assets
        login("lily", "Lily-2024");
        device.await(MyBookingActivity.class, 15000);
        // The extra second lets the text download started after sign-in finish before the text is
        // read.
        device.run(1000);
        assertEquals("Username or e-mail", BlurbService.getInstance().getString(BlurbEnum.LOGIN_USERNAME_OR_EMAIL)); // server
        // A second reset shows the server's text is read back from the saved file, not kept only
        // in memory.
        ReflectionHelpers.setStaticField(BlurbService.class, "instance", null);
        assertEquals("Username or e-mail", BlurbService.getInstance().getString(BlurbEnum.LOGIN_USERNAME_OR_EMAIL)); // files/blurb_en
    }

    /** LoginService: a 400 is the user's input, reported as such, not a failed host. */
    @Test
    public void aRejectedLoginRequestIsReportedAsWrongCredentials() {
        Integer[] code = {null};
        // The request is sent straight to the first login host, bypassing the screen that would
        // block an empty password; the callback stores the code it reports.
        new LoginService().login(new LoginRequest("lily", "", "ANDROID", "NONE"), AppConfig.getLoginHosts()[0], c -> code[0] = c);
        // The loop polls up to 100 steps of Device.STEP and stops as soon as a code has arrived.
        // If none arrives, unboxing the null below throws.
        for (int i = 0; i < 100 && code[0] == null; i++) {
            device.run(Device.STEP);
        }
        assertEquals(BaseWebService.INVALID_USERNAME_PASSWORD, (int) code[0]);
    }

    @Test
    public void theSplashRetriesAFailingBootstrapThreeTimesThenAsksForALogin() throws Exception {
        login("lily", "Lily-2024");
        device.await(MyBookingActivity.class, 15000);
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system choose a free port. Every request is counted and answered with
        // status 500 and no body, which is what the -1 length sends.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", x -> {
            calls.incrementAndGet();
            x.sendResponseHeaders(500, -1);
            x.close();
        });
        failing.start();
        // Pointing the ksd domain at the failing server makes the next start's bootstrap fail
        // every time.
        AppConfig.getHostConfig().setKsdDomain("http://127.0.0.1:" + failing.getAddress().getPort());

        Device next = new Device();
        next.launch();
        next.await(LoginActivity.class, 20000);
        failing.stop(0);
        // Exactly three calls reached the server before the login screen came. The saved login
        // info must be cleared so later starts ask for a login.
        assertEquals(3, calls.get());
        assertNull(AppPreference.getInstance().getUserLoginInfo());
    }
}
