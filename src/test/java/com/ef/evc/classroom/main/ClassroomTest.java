package com.ef.evc.classroom.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.EvcLauncher;
import com.ef.evc.classroom.EvcLauncherDemo;
import com.ef.evc.classroom.R;
import com.ef.evc.classroom.UserBootstrapInfo;
import com.ef.evc.classroom.common.LocalPathResolver;
import com.ef.evc.classroom.main.jsbridge.JsBridge;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc.classroom.service.Zip;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        org.robolectric.shadows.ShadowLog.stream = System.out;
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
}
