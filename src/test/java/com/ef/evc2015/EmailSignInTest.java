/*
 * Drives the e-mailed-link sign-in end to end. askForLink goes from the launched login screen to
 * the e-mail entry screen, submits an address and returns the newest link the StubServer recorded
 * for that address. open delivers the link as a VIEW intent, the way a tap in a mail app would.
 * The tests check which account a link signs in, that a link works only once, and that a rejected
 * access token is replaced at the next start. The server is shared by the whole class, so mails
 * and token state carry over from one test to the next.
 */
package com.ef.evc2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.ef.authwrapper.implement.AuthWrapper;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.login.LoginActivity;
import com.ef.evc2015.login.LoginService;
import com.ef.evc2015.login.loginByEmail.SendAuthEmailActivity;
import com.ef.evc2015.mybooking.MyBookingActivity;
import com.ef.evc2015.user.User;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubserver.StubServer;

/** Sign-in by an e-mailed link, school account or sign-in service (new house), and the token refresh. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EmailSignInTest {
    private static StubServer server;
    private final Device device = new Device();

    @BeforeClass
    public static void server() throws Exception {
        // Obtained once for the class and kept, so the tests can read the mails it recorded and
        // tell it to expire tokens.
        server = Device.server();
    }

    /** From the login screen's e-mail entry: the address typed, the link asked for; returns the link mailed. */
    private String askForLink(String email) {
        device.launch();
        device.await(LoginActivity.class, 5000).findViewById(R.id.emailLogin).performClick();
        device.run(500);
        device.await(SendAuthEmailActivity.class, 1000);
        device.type(R.id.editTextEmail, email);
        device.top().findViewById(R.id.loginButton).performClick();
        device.run(3000);
        // The confirmation screen must name the address typed; the screen's texts are also the
        // assertion message, so a failure shows what was on screen.
        assertTrue(Device.texts(device.top()).toString(), Device.texts(device.top()).toString().contains(email)); // "check your mail at ..."
        // The last mail is taken because earlier tests may already have asked for links to the
        // same address.
        List<Map<String, Object>> mails = server.mails(email);
        return (String) mails.get(mails.size() - 1).get("link");
    }

    /** The user taps the link in the mail. */
    private void open(String link) {
        // FLAG_ACTIVITY_NEW_TASK is set because the intent is started from outside any activity,
        // as a link opened from another app would be.
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test
    public void aSchoolAccountSignsInByTheLinkWhichServesOnce() {
        String link = askForLink("lily@kids.example");
        open(link);
        device.await(MyBookingActivity.class, 15000);
        assertEquals("10001", User.getCurrentUser().getMemberId());

        // Opening the same link a second time must not sign in again; the top screen must show the
        // expired-link text instead.
        open(link);
        device.run(3000);
        assertTrue(Device.texts(device.top()).contains(BlurbService.getInstance().getString(BlurbEnum.EMAIL_LOGIN_ERROR_LINK_EXPIRED)));
    }

    @Test
    public void aNewHouseAccountSignsInThroughTheSignInServiceAndItsTokenIsRefreshedOn401() {
        open(askForLink("mia.parent@kids.example"));
        MyBookingActivity bookings = device.await(MyBookingActivity.class, 15000);
        assertEquals(User.AccountType.NEW_HOUSE, User.getCurrentUser().getAccountType());
        assertEquals("20001", User.getCurrentUser().getMemberId());
        String authorization = User.getCurrentUser().getAuthenticationHeader().get("Authorization"); // "Bearer <access token>"
        String url = shadowOf((WebView) bookings.findViewById(R.id.webView_mybookings)).getLastLoadedUrl();
        // The bookings page receives the access token in its URL fragment after an id_token of 0.
        // The token cut out of the "Bearer " header must therefore end the URL the WebView last
        // loaded.
        assertTrue(url, url.endsWith("#id_token=0&access_token=" + authorization.substring("Bearer ".length())));

        // The server now rejects the old access token, and the logout plus a new Device start from
        // saved state only. Reaching the bookings again therefore needs a refresh, so the
        // Authorization header must differ from the one captured above.
        server.expireAccessTokens(); // the next start's bootstrap answers 401 first
        User.getCurrentUser().logout();
        Device next = new Device();
        next.launch();
        next.await(MyBookingActivity.class, 15000);
        assertFalse(authorization.equals(User.getCurrentUser().getAuthenticationHeader().get("Authorization")));

        // Logging out through LoginService must also leave the AuthWrapper interface unauthorized.
        new LoginService().logout();
        assertFalse(AuthWrapper.getAuthInterface().isAuthorized());
    }
}
