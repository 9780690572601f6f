package com.ef.evc2015.mybooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;

import com.ef.evc.classroom.main.ClassroomMainActivity;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc2015.Device;
import com.ef.evc2015.R;
import com.ef.evc2015.gl.GLEntryActivity;
import com.ef.evc2015.login.LoginActivity;
import com.ef.evc2015.rtccheck.TechCheckState;
import com.ef.evc2015.survey.ui.GLSurveyActivity;
import com.ef.evc2015.survey.ui.SurveyActivity;
import com.ef.evc2015.user.User;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Bookings home, entering a class and group lessons, from the program's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS on both ends (the stand-in server is in-process)
public class BookingTest {
    private final Device device = new Device();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This class's own server, whose baseUrl the tests use to build links, match loaded URLs and
     * sign other children in.
     */
    private static StubServer server;

    /** A server of the class's own: its classes are timed from its start (a GL class opens 2 minutes on). */
    @BeforeClass
    public static void server() throws Exception {
        Device.server();
        server = StubServer.start();
    }

    @AfterClass
    public static void shared() throws Exception {
        server.stop();
        // Later test classes reach the shared server through this property again.
        System.setProperty(StubServer.SERVER_PROPERTY, Device.server().hostPort());
    }

    private MyBookingActivity login(String user, String password) {
        // Camera and microphone are granted before login for the tests that go on to enter a
        // class.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        device.logIn(user, password);
        MyBookingActivity bookings = device.await(MyBookingActivity.class, 30000);
        // The extra second lets the bookings page and its fragments settle before a test reads
        // them.
        device.run(1000);
        return bookings;
    }

    /** The bookings tab's stack of PL pages. */
    private static FragmentHolder holder(MyBookingActivity bookings) {
        // The first FragmentHolder among the activity's fragments is taken as the PL tab; finding
        // none fails the test.
        for (android.support.v4.app.Fragment f : bookings.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentHolder) {
                return (FragmentHolder) f;
            }
        }
        throw new AssertionError("no PL tab");
    }

    /** The WebView of the PL page on top of the bookings tab. */
    private static WebView page(MyBookingActivity bookings) {
        return holder(bookings).getPLFragment().getView().findViewById(R.id.webView_mybookings);
    }

    /** The page's link to the app, as the WebView hands it to the client the fragment installed. */
    private void follow(WebView web, String link) {
        // A return of true means the app's client took the link rather than letting the WebView
        // load it. The 500 ms that follow let the app act on it.
        assertTrue(link, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        device.run(500);
    }

    /** The bookings page the WebView loads, fetched from the server, and its evckids:// link matching the pattern. */
    private static String link(WebView web, String pattern) throws Exception {
        // The HTML is fetched over HTTP from the URL the WebView last loaded, so the test can
        // search it.
        String html = Device.http(shadowOf(web).getLastLoadedUrl(), null, null);
        Matcher m = Pattern.compile("href=\"(evckids://" + pattern + "[^\"]*)\"").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    /** The credentials of another stand-in child, signed in beside the app. */
    private static Map<String, String> child(String user, String password) throws Exception {
        // Signs in through the login API with a JSON body. The idToken is cut out of the answer
        // with a regex and returned as the X-EF-Token header the GL calls send.
        String answer = Device.http(server.baseUrl() + "/api/v1/auth/login", Collections.emptyMap(),
                "{\"userName\":\"" + user + "\",\"password\":\"" + password + "\"}");
        return Collections.singletonMap("X-EF-Token", answer.replaceFirst("(?s).*\"idToken\":\"([^\"]+)\".*", "$1"));
    }

    /** A GL call for that child: "join" the class open now, or "cancel-join". */
    private static String gl(String call, Map<String, String> who) throws Exception {
        String gl = server.baseUrl() + "/ksdsvc/api/v2/gl/";
        if (call.equals("join")) {
            // Joining needs a class category's start time, which is taken from the first startTime
            // in the classes answer.
            Matcher start = Pattern.compile("\"startTime\":\"([^\"]+)\"").matcher(Device.http(gl + "classes", who, null));
            assertTrue(start.find());
            return Device.http(gl + "join", who, "{\"classCategories\":[{\"startTime\":\"" + start.group(1) + "\"}]}");
        }
        // Calls other than join post an empty JSON object.
        return Device.http(gl + call, who, "{}");
    }

    private void tapDialog(int button) {
        // Only the newest dialog is tapped, so tests must tap dialogs in the order they appear.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", d != null && d.isShowing());
        d.findViewById(button).performClick();
    }

    /**
     * The tech check the bookings screen asks for (request 101, the class's server), run by its own
     * screen on Wi-Fi against the stand-in server's media peer until it passes, then closed with its button.
     */
    private void techCheckPasses() {
        // A connected Wi-Fi network is set before the check screen runs; the Wi-Fi-only test
        // leaves it unset so its check fails.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RtcCheckActivity check = device.await(RtcCheckActivity.class, 5000);
        // The check must be configured for the class's server code EvcCN1.
        assertTrue(check.getIntent().getStringExtra("techCheckConfig").contains("\"evcServerCode\":\"EvcCN1\""));
        device.techCheckPasses(check);
        device.run(500);
    }

    /** The "turn your phone" prompt before a class: its enter button. */
    private void enterFromRotatePrompt() {
        Activity rotate = device.await(com.ef.evc2015.web.RotateActivity.class, 10000);
        ViewGroup root = (ViewGroup) ((ViewGroup) rotate.findViewById(android.R.id.content)).getChildAt(0);
        // Every Button child of the prompt's root is clicked, which presses the enter button
        // wherever it sits.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button) {
                root.getChildAt(i).performClick();
            }
        }
    }

    /** Runs up to ms, bringing up what the app starts, until it starts the classroom: its page URL. */
    private Uri classroomStarted(long ms) throws InterruptedException {
        // Polls in 50 ms steps of both real and looper time. Intents for other activities are
        // started on the device so the chain of check and prompt screens keeps going. With ms of 0
        // the loop runs once and checks only what is already queued.
        for (long t = 0; t <= ms; t += 50) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && ClassroomMainActivity.class.getName().equals(next.getComponent().getClassName())) {
                return Uri.parse(next.getStringExtra("url"));
            } else if (next != null) {
                device.start(next);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // null means no classroom was started within ms.
        return null;
    }

    /** The classroom's first call with the tokens it was given: the server names the class they belong to. */
    private static String classOfTokens(Uri classroom) throws Exception {
        // The attendance token is posted with the access key as the X-AccessKey header, the way
        // the classroom's own first call sends it.
        return Device.http(classroom.getQueryParameter("bootstrapUrl"), Collections.singletonMap("X-AccessKey", classroom.getQueryParameter("accessKey")),
                "{\"attendanceToken\":\"" + classroom.getQueryParameter("attendanceToken") + "\"}");
    }

    @Test
    public void bookingsScreenShowsTheUsersPlPageAndItsSubPages() throws Exception {
        MyBookingActivity bookings = login("lily", "Lily-2024");
        WebView web = page(bookings);
        String url = shadowOf(web).getLastLoadedUrl();
        // The PL page must come from this class's server and name the signed-in user's id, 10001.
        assertTrue(url, url.startsWith(server.baseUrl() + "/evc/mybookingsmobile?") && url.contains("userid=10001"));
        assertTrue(Device.http(url, null, null).contains("Animals at the zoo"));

        // The parameters are encoded twice: the page URL inside the parameters, then the
        // parameters inside the link.
        follow(web, "evckids://gotoapp?action=navigate&parameters="
                + Uri.encode("pageUrl=" + Uri.encode(server.baseUrl() + "/ksdsvc/gl/preview?topicId=4101") + "&pageTitle=Topic"));
        assertEquals("Topic", bookings.getPageTitle());
        assertTrue(shadowOf(page(bookings)).getLastLoadedUrl().endsWith("/ksdsvc/gl/preview?topicId=4101"));
        // Back pops the sub-page, so the top page must again be the first WebView.
        bookings.onBackPressed();
        device.run(300);
        assertEquals(web, page(bookings));
    }

    @Test
    public void recreatedBookingsScreenStartsFromOneHomePageWhoseLinksOpenSubPages() throws Exception {
        MyBookingActivity bookings = login("lily", "Lily-2024");
        String topic = "evckids://gotoapp?action=navigate&parameters="
                + Uri.encode("pageUrl=" + Uri.encode(server.baseUrl() + "/ksdsvc/gl/preview?topicId=4101") + "&pageTitle=Topic");
        follow(page(bookings), topic);

        // After recreation the tab must hold a single back-stack entry on its primary frame, not
        // the sub-page opened before. Its links must still open sub-pages.
        bookings = (MyBookingActivity) device.recreate();
        assertEquals(1, holder(bookings).getChildFragmentManager().getBackStackEntryCount());
        assertTrue(holder(bookings).isOnPrimaryFrame());
        follow(page(bookings), topic);
        assertEquals("Topic", bookings.getPageTitle());
    }

    @Test
    public void enterClassLinkRunsTheTechCheckAndOpensTheClassroomWithTheClassTokens() throws Exception {
        MyBookingActivity bookings = login("lily", "Lily-2024");
        WebView web = page(bookings);
        // The enter link's classId is URL-encoded in the page's HTML, hence the %3D in the
        // pattern.
        follow(web, link(web, "gotoapp\\?action=enterclass&parameters=classId%3D500101"));
        tapDialog(R.id.tv_dialog_positive_button);               // tech check required: start
        techCheckPasses();
        // Passing the check must store it as valid for the class's server code.
        assertTrue(TechCheckState.get(app).haveValidTechCheck("EvcCN1"));
        tapDialog(R.id.tv_dialog_positive_button);               // tech check passed: enter
        device.run(1000);
        enterFromRotatePrompt();
        // With 0, the classroom intent must already be queued once the rotate prompt has been
        // tapped.
        Uri classroom = classroomStarted(0);
        assertEquals("500101", classroom.getQueryParameter("classId"));
        assertEquals("PL", classroom.getQueryParameter("classType"));
        // The server resolves the tokens to class PL-500101, which shows they were issued for this
        // class.
        assertTrue(classOfTokens(classroom).contains("/class/PL-500101/"));
    }

    @Test
    public void failedTechCheckStopsTheEntryEvenFromAReminderInAFreshProcess() throws Exception {
        login("lily", "Lily-2024");
        AppPreference.getInstance().setOnlyWifi(true);           // "Wi-Fi only", on mobile data
        java.lang.reflect.Field adapter = com.ef.evc2015.adapter.ClassroomAdapter.class.getDeclaredField("instance");
        adapter.setAccessible(true);
        adapter.set(null, null); // a new process: nothing has set up the classroom
        // CLEAR_TOP and NEW_TASK with showPL start the bookings from outside any activity, as a
        // class reminder does.
        MyBookingActivity bookings = (MyBookingActivity) device.start(new Intent(app, MyBookingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("showPL", true));
        device.run(1000);
        WebView web = page(bookings);
        follow(web, link(web, "gotoapp\\?action=enterclass&parameters=classId%3D500101"));
        tapDialog(R.id.tv_dialog_positive_button);
        RtcCheckActivity check = device.await(RtcCheckActivity.class, 5000);
        device.run(1000);                                        // the check fails: no Wi-Fi
        check.findViewById(R.id.img_back).performClick();
        device.run(500);
        tapDialog(R.id.tv_dialog_positive_button);               // unable to enter: OK
        device.run(1000);
        assertTrue(device.top() instanceof MyBookingActivity);
        // Nothing further was started, so no classroom was opened after the failed check.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void attendanceTokenErrorCodesShowTheirDialogs() throws Exception {
        MyBookingActivity bookings = login("lily", "Lily-2024");
        WebView web = page(bookings);
        follow(web, link(web, "gotoapp\\?action=enterclass&parameters=classId%3D500103")); // a room class: 1002
        // The dialog for an unsupported class type must be shown on the bookings screen.
        assertTrue(Device.texts(bookings).toString(), Device.texts(bookings).contains(
                com.ef.evc2015.utils.Utils.getBlurbString(com.ef.evc2015.blurb.BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_CLASS_NOT_SUPPORTED_TITLE)));
        tapDialog(R.id.tv_dialog_positive_button);
        device.run(300);
        // the link of a class that ended five minutes ago (the page listed it until then): 1003
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
        follow(web, "evckids://gotoapp?action=enterclass&parameters=" + Uri.encode("classId=500098&teacherMemberId=7003&evcServerCode=EvcCN1"
                + "&startTime=" + Uri.encode(iso.format(new java.util.Date(System.currentTimeMillis() - 30 * 60000)))
                + "&endTime=" + Uri.encode(iso.format(new java.util.Date(System.currentTimeMillis() - 5 * 60000)))
                + "&topicId=3098&topic=Weather&shouldTakeTechCheck=false&videoUnMute=true"));
        assertTrue(Device.texts(bookings).toString(), Device.texts(bookings).contains(
                com.ef.evc2015.utils.Utils.getBlurbString(com.ef.evc2015.blurb.BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_CLASS_EXPIRED_TITLE)));
        // No activity was started for the expired class.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    /** The GL page (sam has only GL) at the class's start: its enter button, then the seat wait screen. */
    private GLEntryActivity waitForASeat(MyBookingActivity bookings) {
        // A fresh successful check for EvcCN1 is recorded so entry goes on without asking for one.
        TechCheckState.get(app).setLastSuccessTechCheckTime("EvcCN1", System.currentTimeMillis());
        assertTrue(Device.texts(bookings).containsAll(java.util.Arrays.asList("At the park", "Storytime"))); // the week's topics
        // 150 s of looper time carries past the GL class's start, 2 minutes after this class's
        // server started, with margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150)); // the count-down ends: enter shows
        View enter = bookings.findViewById(R.id.layout_enter_class);
        assertTrue(Device.texts(bookings).toString(), enter.isShown());
        // Both switches are flipped from the default: video off and record on. The join body and
        // the locked switches are later checked against these values.
        option(bookings, R.id.v_teacher_video_option).performClick(); // sam's default: video on, record off
        option(bookings, R.id.v_record_class_option).performClick();
        enter.performClick();
        device.run(500);
        enterFromRotatePrompt();
        GLEntryActivity waiting = device.await(GLEntryActivity.class, 2000);
        device.run(1000);                                       // the server: wait (100), the class is full
        // The wait screen must stay on top while both seats are held.
        assertEquals(waiting, device.top());
        return waiting;
    }

    /** The switch of a GL class option (video, record). */
    private static CompoundButton option(Activity a, int id) {
        View view = a.findViewById(id);
        assertTrue(view.isShown());
        // The switch is the option view's second child.
        return (CompoundButton) ((ViewGroup) view).getChildAt(1);
    }

    /** For the class joined, the GL page (also when opened again) shows the options as chosen and locked. */
    private void assertLockedAsChosen(Activity bookings) {
        device.run(1000);
        CompoundButton video = option(bookings, R.id.v_teacher_video_option), record = option(bookings, R.id.v_record_class_option);
        // Locked as chosen means both switches are disabled, video is off and record is on.
        assertTrue(!video.isEnabled() && !video.isChecked() && !record.isEnabled() && record.isChecked());
    }

    @Test
    public void glJoinWaitsForASeatThenOpensTheClassroom() throws Exception {
        Map<String, String> lily = child("lily", "Lily-2024"), tom = child("tom", "Tom-2024");
        // Two other children take the class's two seats before the GL-only user tries to join.
        gl("join", lily);
        gl("join", tom);                                        // the class's two seats are taken
        waitForASeat(login("sam", "Sam-2024"));
        gl("cancel-join", tom);                                 // a seat frees: the next try (5 s) takes it
        // 8000 ms covers the 5 s retry after the seat is freed.
        Uri classroom = classroomStarted(8000);
        assertEquals("GL", classroom.getQueryParameter("classType"));
        assertTrue(classOfTokens(classroom).contains("/class/GL-" + classroom.getQueryParameter("classId") + "/"));
        // The joins are cancelled so the seats are free again for the next test on this server.
        gl("cancel-join", null);
        gl("cancel-join", lily);
    }

    @Test
    public void glOptionsGoIntoTheJoinAndStayLockedAfterCancelWhileWaiting() throws Exception {
        Map<String, String> lily = child("lily", "Lily-2024"), tom = child("tom", "Tom-2024");
        gl("join", lily);
        gl("join", tom);
        GLEntryActivity waiting = waitForASeat(login("sam", "Sam-2024"));
        // The join body the wait screen was started with must reflect the flipped options.
        String join = waiting.getIntent().getStringExtra(GLEntryActivity.EXTRA_GL_JOIN_CLASS_REQUEST_BODY);
        assertTrue(join, join.contains("\"videoDisplay\":false") && join.contains("\"needRecord\":true")); // the options flipped
        waiting.findViewById(R.id.tv_assigning_teacher_cancel).performClick();
        device.run(500);
        assertTrue(device.top() instanceof MyBookingActivity);
        assertLockedAsChosen(device.top());
        // A bookings screen started afresh with CLEAR_TASK must show the same locked options.
        assertLockedAsChosen(device.start(new Intent(app, MyBookingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)));
        gl("cancel-join", tom);                                 // a seat frees, but sam no longer asks for one
        // No classroom within 6 s shows the cancel stopped the retries even though a seat freed.
        assertNull(classroomStarted(6000));
        // errorCode 0 on both joins shows the seats really were free again.
        assertTrue(gl("join", lily).contains("\"errorCode\":0") && gl("join", tom).contains("\"errorCode\":0"));
        gl("cancel-join", lily);
        gl("cancel-join", tom);
    }

    @Test
    public void drawerWifiOnlySwitchAndLogout() {
        MyBookingActivity bookings = login("lily", "Lily-2024");
        bookings.findViewById(R.id.img_user_panel).performClick();
        device.run(500);
        // The switch must toggle the stored preference whichever way it was set.
        boolean wifiOnly = AppPreference.getInstance().isOnlyWifi();
        bookings.findViewById(R.id.switch_user_panel_wifi_only).performClick();
        assertEquals(!wifiOnly, AppPreference.getInstance().isOnlyWifi());
        bookings.findViewById(R.id.tv_user_panel_logout).performClick();
        device.await(LoginActivity.class, 5000);
    }

    @Test
    public void classReminderBringsBackThePlTab() throws Exception {
        MyBookingActivity bookings = login("lily", "Lily-2024");
        bookings.findViewById(R.id.tv_tab_gl).performClick();
        device.run(300);
        // the reminder's intent reaches the open screen (singleTop), which shows the PL tab again
        ActivityInfo info = app.getPackageManager().getActivityInfo(bookings.getComponentName(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        bookings.onNewIntent(new Intent(app, MyBookingActivity.class).putExtra("showPL", true));
        device.run(300);
        // showPL must select the PL tab even though the GL tab was chosen before.
        assertTrue(bookings.findViewById(R.id.tv_tab_pl).isSelected());
    }

    @Test
    public void enterClassWithASignInTheServerNoLongerTakesSignsOut() throws Exception {
        MyBookingActivity bookings = login("lily", "Lily-2024");
        WebView web = page(bookings);
        String enter = link(web, "gotoapp\\?action=enterclass&parameters=classId%3D500103");
        User.getCurrentUser().loginResponse.idToken += "x";     // its signature no longer holds: 403
        follow(web, enter);
        tapDialog(R.id.tv_dialog_positive_button);               // told so: OK
        device.await(LoginActivity.class, 5000);
    }

    @Test
    public void pageAuthErrorSignsOutAfterTellingTheUser() {
        MyBookingActivity bookings = login("lily", "Lily-2024");
        follow(page(bookings), "evckids://error?type=auth_error"); // the page's answer to a token it no longer takes
        tapDialog(R.id.tv_dialog_positive_button);
        device.await(LoginActivity.class, 5000);
    }

    @Test
    public void plSurveyLinkOpensTheSurveyAndItsResultReachesThePage() throws Exception {
        MyBookingActivity bookings = login("lily", "Lily-2024");
        WebView web = page(bookings);
        // The page's loading_finished message is sent first, then the survey link is followed.
        follow(web, "evckids://gotoapp?action=loading_finished");
        follow(web, link(web, "gotoapp\\?action=entersurvey"));
        SurveyActivity survey = device.await(SurveyActivity.class, 5000);
        // The survey is opened for the class id carried in the page's link.
        assertEquals(500099, survey.getIntent().getIntExtra("SURVEY_CLASS_ID", 0));
        survey.setResult(Activity.RESULT_OK);
        survey.finish();
        device.run(500);
        // RESULT_OK from the survey makes the bookings call the page's finishTechSurvey with that
        // class id.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("finishTechSurvey(500099)"));
    }

    @Test
    public void fullScreenPage() throws Exception {
        MyBookingActivity bookings = login("tom", "Tom-2024");
        String preview = server.baseUrl() + "/ksdsvc/gl/preview?topicId=4102";
        follow(page(bookings), "evckids://gotoapp?action=navigate&parameters="
                + Uri.encode("pageUrl=" + Uri.encode(preview) + "&pageMode=fullscreen"));
        // pageMode=fullscreen opens the full-screen activity instead of pushing a page onto the
        // tab.
        FullscreenVideoActivity full = device.await(FullscreenVideoActivity.class, 5000);
        assertEquals(preview, shadowOf((WebView) full.findViewById(R.id.fullscreen_content)).getLastLoadedUrl());
        // Its back button must return to the bookings.
        full.findViewById(com.ef.evc2015.kids.R.id.img_back).performClick();
        device.await(MyBookingActivity.class, 2000);
    }

    @Test
    public void orientationClassFromTheDrawerShowsItsTopicAndJoinsWithItsCategoriesAtTheCrocLevel() throws Exception {
        MyBookingActivity bookings = login("tom", "Tom-2024");   // canAccessCROC, crocLevel 2 (academicLevel 1)
        bookings.findViewById(R.id.img_user_panel).performClick();
        device.run(500);
        bookings.findViewById(R.id.layout_user_panel_option_oc).performClick();
        MyOrientationClassActivity oc = device.await(MyOrientationClassActivity.class, 5000);
        device.run(2000);
        assertTrue(Device.texts(oc).toString(), Device.texts(oc).contains("Welcome to class"));
        TechCheckState.get(app).setLastSuccessTechCheckTime("EvcCN1", System.currentTimeMillis());
        View enter = oc.findViewById(R.id.layout_enter_class);
        // Up to 60 steps of 10 s, which is 10 minutes of looper time, for the count-down to reach
        // the start and show the enter button.
        for (int i = 0; i < 60 && !enter.isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the count-down to the class's start
        }
        enter.performClick();
        device.run(500);
        // The join body travels in the rotate prompt's intent; it must ask for the CROC service at
        // level 2.
        String join = device.await(com.ef.evc2015.web.RotateActivity.class, 10000).getIntent().getStringExtra("glJoinClassRequestBody");
        assertTrue(join, join.contains("\"serviceType\":\"CROC\"") && join.contains("\"level\":\"2\""));
        enterFromRotatePrompt();
        Uri classroom = classroomStarted(8000);                 // the server seats tom in the orientation class
        assertTrue(classOfTokens(classroom).contains("/class/GL-" + classroom.getQueryParameter("classId") + "/"));
        // The seat is cancelled so later tests find the class free.
        gl("cancel-join", null);
    }

    @Test
    public void glOnlyBookingsShowTheSurveyCardOfAGlClassLeft() throws Exception {
        Map<String, String> sam = child("sam", "Sam-2024");     // sam joined a GL class and left it (the classroom's exit call)
        // The class id is cut out of the join answer with a regex.
        String joined = gl("join", sam).replaceFirst("(?s).*\"classId\":(\\d+).*", "$1");
        // The exit call records the class as left, which is what brings up the survey card on the
        // GL page.
        Device.http(server.baseUrl() + "/ksdsvc/api/v2/gl/exit", sam, "{\"classId\":" + joined + "}");
        MyBookingActivity bookings = login("sam", "Sam-2024");
        device.run(2000);
        View card = bookings.findViewById(R.id.v_gl_survey_entry);
        // A translation of 0 means the card has slid fully into view.
        assertEquals(0f, card.getTranslationY(), 0f);          // slid up: the GL page is the active one
        card.findViewById(R.id.tv_survey_enter).performClick();
        GLSurveyActivity survey = device.await(GLSurveyActivity.class, 5000);
        assertEquals("GLClassSurvey", survey.getIntent().getStringExtra("CATEGORY_NAME"));
        // The survey must be for the class joined and left above.
        assertEquals(Integer.valueOf(joined), survey.getIntent().getExtras().get("SURVEY_CLASS_ID"));
    }
}
