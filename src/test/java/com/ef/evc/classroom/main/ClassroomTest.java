package com.ef.evc.classroom.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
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

import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.EvcLauncher;
import com.ef.evc.classroom.EvcLauncherDemo;
import com.ef.evc.classroom.R;
import com.ef.evc.classroom.UserBootstrapInfo;
import com.ef.evc.classroom.common.LocalPathResolver;
import com.ef.evc.classroom.main.jsbridge.JsBridge;
import com.ef.evc.classroom.logs.FMLog;
import com.ef.evc.classroom.notifications.Notification;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc.classroom.service.Zip;
import com.ef.evc.classroom.tracking.EtownTrackingHelper;

import com.ef.fmwrapper.controllers.CameraLocalMedia;
import com.ef.fmwrapper.controllers.EfAecContext;

import fm.icelink.AudioStream;
import fm.icelink.Connection;
import fm.icelink.Stream;
import fm.icelink.VideoStream;
import fm.icelink.websync4.ClientExtensions;
import fm.icelink.websync4.JoinConferenceArgs;
import fm.websync.Client;
import fm.websync.ConnectArgs;

import com.ef.evc.classroom.preference.AppPreference;
import com.sun.net.httpserver.HttpServer;

import com.ef.efekta.util.Md5FileNameGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The classroom library's jobs, driven through EvcLauncher as EvcLauncherDemo wires it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClassroomTest {
    private Application app;
    private Activity host;
    private EvcLauncher launcher;

    @Before
    public void setUp() throws Exception {
        // process-wide singletons hold the previous test's application
        for (String[] f : new String[][]{{"com.ef.evc.classroom.service.ServiceProvider", "connectivityService"},
                {"com.ef.evc.classroom.preference.AppPreference", "INSTANCE"},
                {"com.ef.evc.classroom.language.LanguageService", "instance"},
                {"com.ef.evc.classroom.main.ResourceDownloadManager", "instance"},
                {"com.ef.evc.classroom.download.DownloadMgr", "instance"}}) {
            field(Class.forName(f[0]), f[1]).set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        network(ConnectivityManager.TYPE_WIFI);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ClassroomContext.init(app); // as EFApplication does at start
        new EvcLauncherDemo().startDemo(host);
        launcher = (EvcLauncher) field(EvcLauncherDemo.class, "launcher").get(null);
        // what the host app does: its EVC domain, its bootstrap paths, the bundled web container
        ClassroomContext.setEvcDomainFetcher(code -> code + ".evc.example");
        UserBootstrapInfo info = ClassroomContext.getUserBootstrapInfo();
        info.webBootstrapUrl = "/evc15/meeting/api/bootstrap";
        info.evcLoggingUrl = "/evc15/meeting/api/log";
        info.resourceCdnDomain = "cdn.example";
        info.memberId = "m1";
        Zip.unpackToDir(app.getAssets().open("android.zip"), LocalPathResolver.getWebContainPath("1.0.0"));
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ClassroomMainActivity openClassroom() {
        launcher.launchClassroom(host, new EnterClassParams("m1", "key 1", "token&1", "42", "GL", "3", "us"), 7);
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(host).getNextStartedActivityForResult();
        } while (started.requestCode != 7);
        ClassroomMainActivity a = Robolectric.buildActivity(ClassroomMainActivity.class, started.intent).setup().get();
        idle();
        return a;
    }

    @Test
    public void demoOpensTheDemoPageTheTechCheckAndTheClassroom() {
        ShadowActivity.IntentForResult room = shadowOf(host).getNextStartedActivityForResult(); // latest first
        ShadowActivity.IntentForResult check = shadowOf(host).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult demo = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ClassroomMainActivity.class.getName(), demo.intent.getComponent().getClassName());
        assertEquals("www.classroom.example", demo.intent.getStringExtra("url"));
        assertEquals(RtcCheckActivity.class.getName(), check.intent.getComponent().getClassName());
        assertEquals(1002, check.requestCode);
        assertTrue(room.intent.getStringExtra("url").startsWith("efclassroom://classroom?"));
    }

    @Test
    public void classroomOpensTheWebContainerWithTheClassParameters() {
        ClassroomMainActivity a = openClassroom();
        WebView web = a.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://" + app.getFilesDir() + "/efoffline/WebContent/1.0.0/index.html?token=token%261&accesskey=key%201&brolog=dbg&bootstrap_url="
                + Uri.encode("https://us.evc.example/evc15/meeting/api/bootstrap") + "&resource_base=" + Uri.encode("https://cdn.example")
                + "&log_api_endpoint=" + Uri.encode("https://us.evc.example/evc15/meeting/api/log") + "&force_layout=phone"));
    }

    private static final String MEDIA_STATE = "{\"publicStateWebSyncServerScheme\":\"https\",\"publicStateWebSyncServerPort\":443,"
            + "\"publicStateWebSyncServerPathWithPrefixedForwardSlash\":\"/websync.ashx\",\"publicTurnServerServiceAddress\":\"turn.example.test\","
            + "\"publicTurnServerServicePort\":3478,\"syncChannel\":\"/sync\",\"conferenceChannel\":\"/conference\",\"userName\":\"student\","
            + "\"clientTypeKey\":\"clientType\",\"userNameKey\":\"userName\",\"tokenKey\":\"token\",\"userGroupNameKey\":\"userGroupName\",\"effectsKey\":\"effects\",\"rolesKey\":\"roles\",\"videoClientWidth\":320,\"videoClientHeight\":240,"
            + "\"publicStateWebSyncServerAddress\":\"media-%s.example.test\"}";

    /** The page's call: window.AndroidJsInterface.trigger(event, {eventId, data}). */
    private static void trigger(ClassroomMainActivity a, String event, String data) {
        WebView web = a.findViewById(R.id.webView);
        ((JsBridge) shadowOf(web).getJavascriptInterface("AndroidJsInterface")).trigger(event, "{\"eventId\":1,\"data\":" + data + "}");
        idle();
    }

    private static String lastSentToPage(ClassroomMainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    /** The teacher: a WebSync client joining the same conference with its camera and mic. */
    private static void teacherJoins(String state) {
        Client peer = new Client("https://" + state + "/websync.ashx");
        peer.connect(new ConnectArgs());
        CameraLocalMedia media = new CameraLocalMedia(new CameraLocalMedia.Config(
                RuntimeEnvironment.getApplication(), false, false, false, new EfAecContext(), 32, 24, 10));
        media.start();
        JoinConferenceArgs args = new JoinConferenceArgs("/conference");
        args.setOnRemoteClient(remote -> new Connection(new Stream[]{new AudioStream(media, null), new VideoStream(media, null)}));
        ClientExtensions.joinConference(peer, args);
        idle();
    }

    @Test
    public void setStateStartsTheMediaAndMuteAudioMutesIt() {
        ClassroomMainActivity a = openClassroom();
        String server = "media-" + UUID.randomUUID();
        trigger(a, "setState", String.format(MEDIA_STATE, server.substring(6)));
        teacherJoins(server + ".example.test");
        assertEquals("AndroidNativeInterface.send(\"linkup\", null)", lastSentToPage(a));

        trigger(a, "muteAudio", "{}");
        assertTrue(a.efWebFragment.classController.isLocalAudioMuted());
        trigger(a, "resumeAudio", "{}");
        assertFalse(a.efWebFragment.classController.isLocalAudioMuted());

        // a phone call mutes the class and its end unmutes it (AudioPhoneCallManager)
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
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
        trigger(a, "add", "{\"id\":\"n1\",\"spec\":{\"block\":false,\"message\":\"Your teacher is on the way\",\"level\":1,"
                + "\"dismissible\":true,\"exclusive\":false,\"actions\":[],\"webActions\":[],\"mobileActions\":[]}}");
        assertEquals("Your teacher is on the way", ((TextView) a.findViewById(R.id.notificationText)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.popupNotificationLayout).getVisibility());
        assertEquals("n1", a.getNotificationManager().getCurrentNotification().notificationId);
    }

    @Test
    public void techCheckReturnsItsResultCode() {
        shadowOf(host).getNextStartedActivityForResult();
        Intent check = shadowOf(host).getNextStartedActivityForResult().intent; // the demo's tech check
        RtcCheckActivity a = Robolectric.buildActivity(RtcCheckActivity.class, check).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // the demo's media state handler fails, so the conference step fails
        a.findViewById(R.id.tv_got_it).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(RtcCheckActivity.TECH_CHECK_RESULT_FAILED, shadowOf(a).getResultIntent().getIntExtra("techCheckResult", -1));
    }

    /** A CDN on 127.0.0.1: the version file and the container zip it names. */
    private HttpServer cdn(int versionStatus) throws Exception {
        byte[] zip = Files.readAllBytes(new File("src/main/assets/android.zip").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            boolean version = x.getRequestURI().getPath().equals("/web/version.json");
            byte[] body = version ? "{\"FileName\":\"c2.zip\",\"Version\":\"2.0.0\"}".getBytes() : zip;
            x.sendResponseHeaders(version ? versionStatus : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return server;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void webContainerUpdateDownloadsAndUnzipsTheNewVersion() throws Exception {
        HttpServer server = cdn(200);
        try {
            ResourceDownloadManager.getInstance().checkWebContainerVersion("http://127.0.0.1:" + server.getAddress().getPort() + "/web/version.json");
            waitFor(() -> "2.0.0".equals(AppPreference.getInstance().getWebContainerVersion().getVersion()));
        } finally {
            server.stop(0);
        }
        assertEquals("2.0.0", AppPreference.getInstance().getWebContainerVersion().getVersion());
        assertTrue(new File(LocalPathResolver.getWebContainPath("2.0.0") + "lang/en.json").exists());
    }

    @Test
    public void aFailedVersionFetchKeepsTheStoredContainerAndIsReported() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        ClassroomContext.setAnswerProxy(e -> events.add(e.getEventName() + " " + e.getAttributes().get("url")));
        HttpServer server = cdn(500);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/web/version.json";
        try {
            ResourceDownloadManager.getInstance().checkWebContainerVersion(url);
            waitFor(() -> events.stream().anyMatch(e -> e.contains(url)));
        } finally {
            server.stop(0);
        }
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("Get_Web_Version_Failed " + url + "?timespan=")));
        assertEquals("1.0.0", AppPreference.getInstance().getWebContainerVersion().getVersion());
        assertFalse(new File(LocalPathResolver.getWebContainPath("2.0.0")).exists());
    }

    @Test
    public void onCellularWithWifiOnlyTheClassShowsTheNoticeAndStartsNoMedia() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        ClassroomMainActivity a = openClassroom();
        waitFor(() -> a.getNotificationManager().getCurrentNotification() != null);
        Notification notice = a.getNotificationManager().getCurrentNotification();
        assertEquals(Notification.NotificationType.NotificationTypeNativeCellularOnly, notice.notificationType);
        assertFalse(notice.dismissible);
        assertEquals("You are not on Wi-Fi. Use cellular data or connect to Wi-Fi.", // lang/en.json of the web container
                ((TextView) a.findViewById(R.id.notificationText)).getText().toString());

        trigger(a, "setState", String.format(MEDIA_STATE, UUID.randomUUID()));
        assertEquals(null, a.efWebFragment.mediaState);
    }

    @Test
    public void theHighestLevelThenTheNewestNotificationIsShown() {
        ClassroomMainActivity a = openClassroom();
        pageLoads(a);
        String spec = "{\"id\":\"%s\",\"spec\":{\"block\":false,\"message\":\"%1$s\",\"level\":%d,\"dismissible\":true,"
                + "\"exclusive\":false,\"actions\":[],\"webActions\":[],\"mobileActions\":[]}}";
        trigger(a, "add", String.format(spec, "warning", 1));
        trigger(a, "add", String.format(spec, "error", 2));
        trigger(a, "add", String.format(spec, "info", 0));
        assertEquals("error", a.getNotificationManager().getCurrentNotification().notificationId);
        trigger(a, "remove", "{\"id\":\"error\"}");
        assertEquals("warning", ((TextView) a.findViewById(R.id.notificationText)).getText().toString());
    }

    @Test
    public void backTwiceLeavesTheClassAndExitsTheGroupLesson() {
        List<String> exits = new ArrayList<>();
        ClassroomContext.setExitGLHandler((serverCode, classId) -> exits.add(serverCode + "/" + classId));
        ClassroomMainActivity a = openClassroom();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("Press the Back Key again to exit the Application", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Arrays.asList("us/42"), exits);
    }

    @Test
    public void theClassIsTrackedAndItsLogsArePosted() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            requests.add(x.getRequestURI().getPath() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            UserBootstrapInfo info = ClassroomContext.getUserBootstrapInfo();
            info.evcTrackingDomain = base;
            info.behaviorTrackingUrl = "tracking/behavior";
            info.visitorTrackingUrl = "tracking/visitor";
            info.classTrackingUrl = "tracking/class";
            EtownTrackingHelper.tryInitTrackingServiceByUser(); // as EvcLauncher does when built
            openClassroom();
            FMLog.initLogCollector(base + "log", "token-1");
            FMLog.startCollectLog();
            FMLog.getInstance().w("Classroom", "teacher video frozen");
            waitFor(() -> requests.stream().anyMatch(r -> r.startsWith("/log ")));
            FMLog.stopCollectLog();
        } finally {
            server.stop(0);
        }
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("/tracking/behavior ") && r.contains("t=806")));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("/log ")
                && r.contains("\"level\":\"warn\",\"category\":\"Classroom\"") && r.contains("\"attendanceToken\":\"token-1\",\"message\":\"teacher video frozen\"")));
    }

    @Test
    public void aRefusedCameraClosesTheClassroom() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ClassroomMainActivity a = openClassroom();
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode); // asked on resume
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }

    @Test
    public void aRefusedMicShowsThePermissionTipsAndFailsTheTechCheck() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(host).getNextStartedActivityForResult();
        RtcCheckActivity a = Robolectric.buildActivity(RtcCheckActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals("Permission required", ((TextView) tips.findViewById(R.id.tv_dialog_title)).getText().toString()); // sdkBlurbsDefaultData
        TypedValue background = new TypedValue();
        tips.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(Color.TRANSPARENT, background.data); // R.style.EvcCustomDialog
        a.findViewById(R.id.img_back).performClick();
        assertEquals(RtcCheckActivity.TECH_CHECK_RESULT_FAILED, shadowOf(a).getResultIntent().getIntExtra("techCheckResult", -1));
    }

    @Test
    public void theWhiteboardResourceIsDownloadedUnzippedAndItsLocalPathSentToThePage() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<script src=\"/_shared/require.js/require.js\"></script>".getBytes());
        }
        List<String> paths = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            paths.add(x.getRequestURI().getPath());
            x.sendResponseHeaders(200, zip.size());
            x.getResponseBody().write(zip.toByteArray());
            x.close();
        });
        server.start();
        String cdn = "http://127.0.0.1:" + server.getAddress().getPort();
        ClassroomMainActivity a;
        try {
            // the class URL with the resource path on this local http CDN
            launcher.launchClassroom(host, new EnterClassParams("m1", "k", "t", "42", "PL", "3", "us"), 8);
            Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
            intent.putExtra("url", intent.getStringExtra("url").replace(Uri.encode("https://cdn.example"), Uri.encode(cdn)));
            a = Robolectric.buildActivity(ClassroomMainActivity.class, intent).setup().get();
            trigger(a, "resource.getfullpath", "{\"resource\":\"/course/u1/lesson1?api=2\"}");
            waitFor(() -> String.valueOf(lastSentToPage(a)).contains("resource.getfullpath_1"));
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList("/course/u1/lesson1.zip"), paths);
        String local = LocalPathResolver.getWhiteBoardResourceIndexHtmlPath(new Md5FileNameGenerator().generate("/course/u1/lesson1?api=2"));
        assertEquals("AndroidNativeInterface.send(\"resource.getfullpath_1\", '" + local + "?api=2')", lastSentToPage(a));
        assertEquals("<script src=\"" + cdn + "/_shared/require.js/require.js\"></script>", new String(Files.readAllBytes(new File(local).toPath())));
    }

    @Test
    public void aMediaErrorReachesThePageAsAnErrorEvent() {
        ClassroomMainActivity a = openClassroom();
        trigger(a, "setState", String.format(MEDIA_STATE, UUID.randomUUID()).replace("\"tokenKey\":\"token\",", ""));
        assertTrue(lastSentToPage(a), lastSentToPage(a).startsWith("AndroidNativeInterface.send(\"error\", '"));
    }
}
