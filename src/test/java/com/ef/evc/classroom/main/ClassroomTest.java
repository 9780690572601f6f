/*
 * Drives the classroom feature end to end under Robolectric against an in-process StubServer. Each
 * test signs a user in on a simulated Device, waits for the bookings screen, then launches the
 * classroom or tech check through the app's ClassroomAdapter from that screen. The page side is
 * played by calling the WebView's registered JsBridge directly (trigger) and reading the last
 * script the activity evaluated (lastSentToPage), so every native-to-page message is checked as a
 * string. Queued main-looper work runs only when idle() or device.run is called, so tests call one
 * after each event and before asserting.
 */
package com.ef.evc.classroom.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ef.efekta.util.Md5FileNameGenerator;
import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.R;
import com.ef.evc.classroom.common.LocalPathResolver;
import com.ef.evc.classroom.logs.FMLog;
import com.ef.evc.classroom.main.jsbridge.JsBridge;
import com.ef.evc.classroom.notifications.Notification;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc.classroom.tracking.CrashlyticWrapper;
import com.ef.evc2015.Device;
import com.ef.evc2015.adapter.ClassroomAdapter;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.mybooking.MyBookingActivity;
import com.ef.evc2015.rtccheck.TechCheckConfig;
import com.ef.evc2015.user.User;
import com.ef.fmwrapper.controllers.CameraLocalMedia;
import com.ef.fmwrapper.controllers.EfAecContext;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fm.icelink.AudioStream;
import fm.icelink.Connection;
import fm.icelink.Stream;
import fm.icelink.VideoStream;
import fm.icelink.websync4.ClientExtensions;
import fm.icelink.websync4.JoinConferenceArgs;
import fm.websync.Client;
import fm.websync.ConnectArgs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The classroom library, driven through the launcher the app builds (ClassroomAdapter, set up
 * when a user signs in) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS on both ends (the stand-in server is in-process)
public class ClassroomTest {
    /**
     * A new simulated device per test instance; its logIn, await and run drive activities and
     * advance time.
     */
    private final Device device = new Device();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The adapter is a singleton, so every test launches through the same instance.
     */
    private final ClassroomAdapter launcher = ClassroomAdapter.getInstance();
    /**
     * The bookings activity reached in setUp; every launch starts from it, as it would from the
     * bookings screen.
     */
    private Activity host;

    private static StubServer server;

    /** A server of the class's own: a GL class opens 2 minutes after its start. */
    @BeforeClass
    public static void server() throws Exception {
        Device.server();
        // Started once and shared by all tests, so server-side records and joined classes build up
        // across tests; the tracking test counts existing records before acting for this reason.
        server = StubServer.start();
    }

    @AfterClass
    public static void shared() throws Exception {
        // Stops this class's server and points the server property back at the host and port of
        // Device's server, so classes that run later reach that one.
        server.stop();
        System.setProperty(StubServer.SERVER_PROPERTY, Device.server().hostPort());
    }

    /** lily signs in: the bookings screen, which also fetches the CDN's newer web container. */
    @Before
    public void setUp() throws Exception {
        // Granted up front so the classroom does not ask on resume; the refusal tests deny one
        // again before launching.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Wi-Fi by default; the cellular test replaces it with TYPE_MOBILE before opening the
        // class.
        network(ConnectivityManager.TYPE_WIFI);
        device.logIn("lily", "Lily-2024");
        // A much longer limit than the 2000 used for a classroom launch.
        host = device.await(MyBookingActivity.class, 30000);
        // The bookings screen fetches version.json and the container zip in the background;
        // classroom URLs and the lang file depend on 1.0.2 being unpacked, so setUp blocks until
        // the stored version reads 1.0.2.
        waitFor(() -> "1.0.2".equals(AppPreference.getInstance().getWebContainerVersion().getVersion()));
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with one that is connected and available, of the given type
        // and subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void idle() {
        // Runs every task already queued on the main looper, including ones posted by those tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ClassroomMainActivity openClassroom(EnterClassParams params) {
        // Launches from host as the app would; await returns the ClassroomMainActivity that launch
        // started.
        launcher.launchClassroom(host, params, 7);
        return device.await(ClassroomMainActivity.class, 2000);
    }

    private ClassroomMainActivity openClassroom() {
        // The space in "key 1" and the ampersand in "token&1" let the URL test check that both are
        // percent-encoded, as %20 and %26.
        return openClassroom(new EnterClassParams("10001", "key 1", "token&1", "42", "PL", "3", "EvcCN1"));
    }

    /** GET, or POST of a JSON body, to the stand-in server as the signed-in user. */
    private static String http(String path, String body) throws Exception {
        // Passes no body for a GET; a non-null body is sent as JSON.
        return Device.http(server.baseUrl() + path, null, body);
    }

    @Test
    public void classroomOpensTheWebContainerWithTheClassParameters() {
        ClassroomMainActivity a = openClassroom();
        // Robolectric does not run the page, so this is only the URL the activity asked the
        // WebView to load.
        String url = shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
        // Uri.encode also escapes ':' and '/', so the endpoints appear as "https%3A%2F%2F..."
        // inside the query.
        String evc = Uri.encode(server.baseUrl() + "/evc15/meeting/api/"); // the class's server, EvcCN1, is the stand-in's
        // startsWith leaves room for any parameters that follow force_layout.
        assertTrue(url, url.startsWith("file://" + app.getFilesDir() + "/efoffline/WebContent/1.0.2/index.html?token=token%261&accesskey=key%201&brolog=dbg"
                + "&bootstrap_url=" + evc + "bootstrap&resource_base=" + Uri.encode("https://" + server.hostPort()) + "&log_api_endpoint=" + evc + "log&force_layout=phone"));
    }

    /**
     * A setState payload; %s fills the host part of publicStateWebSyncServerAddress, so each test
     * gets its own "media-<id>.example.test" and conferences of different tests never meet.
     */
    private static final String MEDIA_STATE = "{\"publicStateWebSyncServerScheme\":\"https\",\"publicStateWebSyncServerPort\":443,"
            + "\"publicStateWebSyncServerPathWithPrefixedForwardSlash\":\"/websync.ashx\",\"publicTurnServerServiceAddress\":\"turn.example.test\","
            + "\"publicTurnServerServicePort\":3478,\"syncChannel\":\"/sync\",\"conferenceChannel\":\"/conference\",\"userName\":\"student\","
            + "\"clientTypeKey\":\"clientType\",\"userNameKey\":\"userName\",\"tokenKey\":\"token\",\"userGroupNameKey\":\"userGroupName\",\"effectsKey\":\"effects\",\"rolesKey\":\"roles\",\"videoClientWidth\":320,\"videoClientHeight\":240,"
            + "\"publicStateWebSyncServerAddress\":\"media-%s.example.test\"}";

    /** The page's call: window.AndroidJsInterface.trigger(event, {eventId, data}). */
    private static void trigger(ClassroomMainActivity a, String event, String data) {
        // The data is wrapped as {"eventId":1,"data":...}; that eventId of 1 is why the resource
        // reply is named "resource.getfullpath_1".
        WebView web = a.findViewById(R.id.webView);
        ((JsBridge) shadowOf(web).getJavascriptInterface("AndroidJsInterface")).trigger(event, "{\"eventId\":1,\"data\":" + data + "}");
        // The bridge's work may be posted to the main thread, so it is run before the caller
        // asserts.
        idle();
    }

    private static String lastSentToPage(ClassroomMainActivity a) {
        // Only the most recent script is kept, so a later send overwrites an earlier one and
        // asserts must follow the event directly.
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    /** The teacher: a WebSync client joining the same conference with its camera and mic. */
    private static void teacherJoins(String state) {
        // Connects to the same address the setState payload named, so both ends share one server.
        Client peer = new Client("https://" + state + "/websync.ashx");
        peer.connect(new ConnectArgs());
        CameraLocalMedia media = new CameraLocalMedia(new CameraLocalMedia.Config(
                RuntimeEnvironment.getApplication(), false, false, false, new EfAecContext(), 32, 24, 10));
        // Started before joining so each Connection built for a remote client has audio and video
        // to send.
        media.start();
        JoinConferenceArgs args = new JoinConferenceArgs("/conference");
        // Called for each remote client found in the conference, here the student's side.
        args.setOnRemoteClient(remote -> new Connection(new Stream[]{new AudioStream(media, null), new VideoStream(media, null)}));
        ClientExtensions.joinConference(peer, args);
        idle();
    }

    @Test
    public void setStateStartsTheMediaAndMuteAudioMutesIt() {
        ClassroomMainActivity a = openClassroom();
        String server = "media-" + UUID.randomUUID();
        // server is "media-<uuid>"; substring(6) drops "media-" because the template already has
        // it, so the address becomes "media-<uuid>.example.test", the one teacherJoins uses.
        trigger(a, "setState", String.format(MEDIA_STATE, server.substring(6)));
        teacherJoins(server + ".example.test");
        // Once the teacher's media links up, the activity tells the page "linkup" with a null
        // payload.
        assertEquals("AndroidNativeInterface.send(\"linkup\", null)", lastSentToPage(a));

        trigger(a, "muteAudio", "{}");
        assertTrue(a.efWebFragment.classController.isLocalAudioMuted());
        trigger(a, "resumeAudio", "{}");
        assertFalse(a.efWebFragment.classController.isLocalAudioMuted());

        // a phone call mutes the class and its end unmutes it (AudioPhoneCallManager)
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // Ringing mutes the class's audio; idle delivers the call-state callback before the check.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertTrue(a.efWebFragment.classController.isLocalAudioMuted());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertFalse(a.efWebFragment.classController.isLocalAudioMuted());
    }

    /** The WebView loads the page, which answers the native "ready" with jsReady (stubs/webcontainer/index.html). */
    private static void pageLoads(ClassroomMainActivity a) {
        WebView web = a.findViewById(R.id.webView);
        // The page lifecycle is called by hand with the loaded URL; after onPageFinished the
        // activity sends "ready", and the page's jsReady reply is then simulated.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
        assertEquals("AndroidNativeInterface.send(\"ready\", null)", lastSentToPage(a));
        trigger(a, "jsReady", "{}");
    }

    @Test
    public void addShowsThePagesNotificationAsAPopup() {
        ClassroomMainActivity a = openClassroom();
        pageLoads(a);
        // A level-1, dismissible, non-blocking notification with no actions.
        trigger(a, "add", "{\"id\":\"n1\",\"spec\":{\"block\":false,\"message\":\"Your teacher is on the way\",\"level\":1,"
                + "\"dismissible\":true,\"exclusive\":false,\"actions\":[],\"webActions\":[],\"mobileActions\":[]}}");
        assertEquals("Your teacher is on the way", ((TextView) a.findViewById(R.id.notificationText)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.popupNotificationLayout).getVisibility());
        // The payload's id becomes the notificationId of the notification shown.
        assertEquals("n1", a.getNotificationManager().getCurrentNotification().notificationId);
    }

    private void waitFor(java.util.function.BooleanSupplier done) {
        // Up to 200 rounds of device.run(50), returning as soon as done holds; it returns quietly
        // on time out, so the following assertion reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            device.run(50);
        }
    }

    @Test
    public void theBookingsScreenUpdatesTheWebContainerFromTheCdn() {
        // setUp waited for it: the CDN's version.json names 1.0.2, whose zip was fetched and unpacked
        assertEquals("1.0.2", AppPreference.getInstance().getWebContainerVersion().getVersion());
        // The container path is joined to "lang/en.json" by plain concatenation, so the path
        // returned must end with a separator for this file to be found.
        assertTrue(new File(LocalPathResolver.getWebContainPath("1.0.2") + "lang/en.json").exists());
    }

    @Test
    public void aFailedVersionFetchKeepsTheStoredContainerAndIsReported() throws Exception {
        // Written by the proxy, possibly off the main thread, while waitFor reads it.
        List<String> events = new CopyOnWriteArrayList<>();
        // Kept so the wrapping proxy can still forward each event to the app's own proxy.
        CrashlyticWrapper.IAnswerProxy firebase = ClassroomContext.getAnswerProxy(); // the app's
        ClassroomContext.setAnswerProxy(e -> {
            events.add(e.getEventName() + " " + e.getAttributes().get("url"));
            firebase.logCustom(e);
        });
        // A JSON file the server does not hold, so the version fetch fails.
        String url = server.baseUrl() + "/_shared/evc15-fe-android-bundle/missing.json";
        ResourceDownloadManager.getInstance().checkWebContainerVersion(url);
        waitFor(() -> !events.isEmpty());
        // The manager appends "?timespan=" and a varying value to the URL it reports, hence
        // startsWith.
        assertTrue(events.toString(), events.get(0).startsWith("Get_Web_Version_Failed " + url + "?timespan="));
        // The failure leaves the stored version as setUp found it.
        assertEquals("1.0.2", AppPreference.getInstance().getWebContainerVersion().getVersion());
    }

    @Test
    public void onCellularWithWifiOnlyTheClassShowsTheNoticeAndStartsNoMedia() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        ClassroomMainActivity a = openClassroom();
        // The cellular notice is shown asynchronously after launch.
        waitFor(() -> a.getNotificationManager().getCurrentNotification() != null);
        Notification notice = a.getNotificationManager().getCurrentNotification();
        assertEquals(Notification.NotificationType.NotificationTypeNativeCellularOnly, notice.notificationType);
        assertFalse(notice.dismissible);
        // The text comes from the web container's language file, so it depends on setUp having
        // unpacked 1.0.2.
        assertEquals("You are not on Wi-Fi. Use cellular data or connect to Wi-Fi.", // lang/en.json of the web container
                ((TextView) a.findViewById(R.id.notificationText)).getText().toString());

        trigger(a, "setState", String.format(MEDIA_STATE, UUID.randomUUID()));
        // On cellular the setState event is ignored and no media state is kept.
        assertEquals(null, a.efWebFragment.mediaState);
    }

    @Test
    public void theHighestLevelThenTheNewestNotificationIsShown() {
        ClassroomMainActivity a = openClassroom();
        pageLoads(a);
        // %1$s reuses the first argument, so id and message are the same string; %d still takes
        // the second argument, e.g. ("warning", 1) gives id "warning", message "warning", level 1.
        String spec = "{\"id\":\"%s\",\"spec\":{\"block\":false,\"message\":\"%1$s\",\"level\":%d,\"dismissible\":true,"
                + "\"exclusive\":false,\"actions\":[],\"webActions\":[],\"mobileActions\":[]}}";
        trigger(a, "add", String.format(spec, "warning", 1));
        trigger(a, "add", String.format(spec, "error", 2));
        trigger(a, "add", String.format(spec, "info", 0));
        // Levels 1, 2 and 0 were added in that order: the level-2 "error" is shown although "info"
        // came last.
        assertEquals("error", a.getNotificationManager().getCurrentNotification().notificationId);
        trigger(a, "remove", "{\"id\":\"error\"}");
        // With "error" removed, level-1 "warning" outranks level-0 "info".
        assertEquals("warning", ((TextView) a.findViewById(R.id.notificationText)).getText().toString());
    }

    @Test
    public void backTwiceLeavesTheClassAndExitsTheGroupLesson() throws Exception {
        // GET the group classes and take the first startTime value: (?s) lets .* cross lines, the
        // lazy .*? stops at the first match, and the trailing .* drops the rest.
        String start = http("/ksdsvc/api/v2/gl/classes", null).replaceFirst("(?s).*?\"startTime\":\"([^\"]+)\".*", "$1");
        // POST a join for that start time; the reply carries classId, accessKey and
        // attendanceToken.
        JsonObject seat = new Gson().fromJson(http("/ksdsvc/api/v2/gl/join", "{\"classCategories\":[{\"startTime\":\"" + start + "\"}]}"), JsonObject.class);
        String classId = seat.get("classId").getAsString(); // lily's seat in the GL class open now
        // The signed-in user's member id and the seat's credentials, as a GL class.
        ClassroomMainActivity a = openClassroom(new EnterClassParams(User.getCurrentUser().getMemberId(), seat.get("accessKey").getAsString(),
                seat.get("attendanceToken").getAsString(), classId, "GL", "3", "EvcCN1"));
        // A first back press only shows the toast; the second one finishes the activity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("Press the Back Key again to exit the Application", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        // the app's ExitGLHandler told the server: lily left the class, whose survey is now due
        String left = "\"classId\":" + classId + ",\"classType\":\"GL\"";
        // The exit reaches the server asynchronously; the assertion afterwards prints the reply if
        // it never does.
        waitFor(() -> surveysDue().contains(left));
        assertTrue(surveysDue(), surveysDue().contains(left));
    }

    private static String surveysDue() {
        // Wrapped because a BooleanSupplier passed to waitFor cannot throw a checked exception.
        try {
            return http("/ksdsvc/api/v2/notification/survey-classes", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theClassIsTrackedAndItsLogsArePosted() throws Exception {
        // Records from earlier tests stay on the shared server, so only entries past this count
        // are examined.
        int tracked = server.recorded("tracking/behavior").size();
        ClassroomMainActivity a = openClassroom();
        trigger(a, "setState", String.format(MEDIA_STATE, UUID.randomUUID())); // the media starts, and the log collection with it
        String message = "teacher video frozen " + UUID.randomUUID();
        // The random suffix makes the message match only this test's log post.
        FMLog.getInstance().w("Classroom", message);
        waitFor(() -> server.recorded("log").toString().contains(message));
        // Ends the log collection setState started, before later tests run.
        FMLog.stopCollectLog();
        List<Map<String, Object>> behavior = server.recorded("tracking/behavior");
        // Looks among the new tracking records for one whose fields.t is "806".
        assertTrue(behavior.subList(tracked, behavior.size()).stream().anyMatch(r -> "806".equals(((Map<?, ?>) r.get("fields")).get("t"))));
        assertTrue(server.recorded("log").toString(), server.recorded("log").stream().map(Object::toString).anyMatch(r ->
                r.contains("\"level\":\"warn\",\"category\":\"Classroom\"") && r.contains("\"message\":\"" + message + "\"")));
    }

    @Test
    public void logsWrittenWhileABatchIsInFlightAreSentWithTheNextBatch() throws Exception {
        ClassroomMainActivity a = openClassroom();
        trigger(a, "setState", String.format(MEDIA_STATE, UUID.randomUUID()));
        String first = "first " + UUID.randomUUID(), second = "second " + UUID.randomUUID();
        FMLog.getInstance().w("Classroom", first);
        // Sleeps with Thread.sleep rather than device.run, so the main looper is not run and the
        // first batch's reply stays queued while the second message is written.
        for (int i = 0; i < 200 && !server.recorded("log").toString().contains(first); i++) {
            Thread.sleep(20); // the main thread stays idle, so the batch's reply waits for it
        }
        FMLog.getInstance().w("Classroom", second);
        waitFor(() -> server.recorded("log").toString().contains(second));
        FMLog.stopCollectLog();
        assertTrue(server.recorded("log").toString().contains(second));
    }

    @Test
    public void aRefusedCameraClosesTheClassroom() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ClassroomMainActivity a = openClassroom();
        // Permission request code 0 shows the camera was requested when the activity resumed.
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode); // asked on resume
        // Delivers the refusal by hand, as the system would after the dialog.
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }

    @Test
    public void aRefusedMicShowsThePermissionTipsAndFailsTheTechCheck() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Request code 101; no class id, so a stand-alone tech check.
        launcher.launchTechcheck(host, new TechCheckConfig("EvcCN1", TechCheckConfig.CLASS_ID_NULL, "PL", null), 101);
        RtcCheckActivity a = device.await(RtcCheckActivity.class, 2000);
        // The tech check asks for the mic with request code 1.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals(BlurbService.getInstance().getString(BlurbEnum.PERMISSION_TIPS_TITLE), // the app's texts
                ((TextView) tips.findViewById(R.id.tv_dialog_title)).getText().toString());
        TypedValue background = new TypedValue();
        tips.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        // A transparent window background shows the dialog uses the custom dialog style.
        assertEquals(Color.TRANSPARENT, background.data); // R.style.EvcCustomDialog
        a.findViewById(R.id.img_back).performClick();
        // -1 is returned only if the extra is missing, so the assertion also proves the result was
        // set.
        assertEquals(RtcCheckActivity.TECH_CHECK_RESULT_FAILED, shadowOf(a).getResultIntent().getIntExtra("techCheckResult", -1));
    }

    @Test
    public void theWhiteboardResourceIsDownloadedUnzippedAndItsLocalPathSentToThePage() throws Exception {
        ClassroomMainActivity a = openClassroom();
        // The query "?api=2" is part of the resource string and is kept on the local path in the
        // reply.
        String resource = "/_shared/whiteboard/topic-3101?api=2"; // the CDN's topic-3101.zip
        trigger(a, "resource.getfullpath", "{\"resource\":\"" + resource + "\"}");
        // String.valueOf keeps the check from failing on null before anything has been sent.
        waitFor(() -> String.valueOf(lastSentToPage(a)).contains("resource.getfullpath_1"));
        // The local folder name is the MD5-based name of the whole resource string, query
        // included.
        String local = LocalPathResolver.getWhiteBoardResourceIndexHtmlPath(new Md5FileNameGenerator().generate(resource));
        assertEquals("AndroidNativeInterface.send(\"resource.getfullpath_1\", '" + local + "?api=2')", lastSentToPage(a));
        // The unpacked index.html references require.js on the server's host.
        assertTrue(new String(Files.readAllBytes(new File(local).toPath())).contains("<script src=\"https://" + server.hostPort() + "/_shared/require.js/require.js\">"));
    }

    @Test
    public void aMediaErrorReachesThePageAsAnErrorEvent() {
        ClassroomMainActivity a = openClassroom();
        // Without tokenKey the media start fails, and the failure reaches the page as an "error"
        // message.
        trigger(a, "setState", String.format(MEDIA_STATE, UUID.randomUUID()).replace("\"tokenKey\":\"token\",", ""));
        assertTrue(lastSentToPage(a), lastSentToPage(a).startsWith("AndroidNativeInterface.send(\"error\", '"));
    }
}
