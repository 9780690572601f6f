/*
 * Robolectric tests that point the app at its own stub server, set the app versions that server
 * reports, sign a user in and check which upgrade dialog the bookings screen raises and what its
 * buttons lead to. Setup has two layers: the class starts the server once, and each test fakes the
 * storage, download provider, permission and APK MIME type that a download needs. Each test must
 * set the versions before signIn, because signing in is what raises the dialog. The forced path is
 * then followed from the click, through a simulated download completion, to the install intent.
 */
package com.ef.evc2015.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc2015.Device;
import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.mybooking.MyBookingActivity;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

import stubserver.StubServer;

/** The upgrade offered after sign-in from the bootstrap's version info (the app is 1.3.4.3300). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS on both ends (the stand-in server is in-process)
public class UpgradeTest {
    private final Device device = new Device();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's DownloadManager; the tests read the requests the app enqueued from here,
     * and no download really happens.
     */
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));

    /**
     * Static so that one server serves every test in the class; it is stopped once after the last
     * test.
     */
    private static StubServer server;

    @BeforeClass
    public static void server() throws Exception {
        Device.server(); // its trust store
        server = StubServer.start(); // a server of its own: its app versions change
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        Device.server(); // the app of the next test class talks to the shared one again
    }

    @Before
    public void device() throws Exception {
        // A new directory for each test serves as both external storage roots, so a test never
        // sees files from the one before it.
        Path storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // the phone: the download service installed, storage permission granted, the APK type known
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(provider);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without this mapping the MIME type would not resolve; the forced-upgrade test asserts
        // exactly this string on the download request.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
    }

    /** lily signs in; the dialog the bookings screen shows, with that title. */
    private Dialog signIn(BlurbEnum title) {
        // the dev screen's switch: texts show their blurb id (built-in or server text alike)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("test_show_blurb_id", true).commit();
        device.logIn("lily", "Lily-2024");
        device.await(MyBookingActivity.class, 20000);
        // With the switch above on, texts start with their blurb id in brackets, so the title is
        // matched by that prefix rather than by its wording.
        String id = "[" + title.getBlurbId() + "]";
        // Polls at most 100 times, running 50 ms of device time each, so about 5 s in all, and
        // stops as soon as any text on the top screen has the prefix; if it never appears, the
        // loop just ends and the title assertion below fails.
        for (int t = 0; t < 100 && Device.texts(device.top()).stream().noneMatch(text -> text.startsWith(id)); t++) {
            device.run(50);
        }
        // The latest dialog shown anywhere; the title assertion ties it to the one expected.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString().startsWith(id));
        return dialog;
    }

    @Test
    public void newerMinimumVersionForcesTheUpgradeAndInstallsTheDownload() throws Exception {
        // Both values are above the app's version, and the test expects the required dialog with
        // no way out.
        server.appVersions("1.3.5.3400", "1.3.5.3400");
        Dialog required = signIn(BlurbEnum.DIALOG_UPDATE_REQUIRED_TITLE);
        assertFalse(required.findViewById(R.id.tv_dialog_negative_button).isShown()); // no "not now"
        required.findViewById(R.id.tv_dialog_positive_button).performClick();
        // The click must queue exactly one download request.
        assertEquals(1, downloads.getRequestCount());
        // The id is read back from the app's preference, so the lookup below only finds the
        // request if the app stored the id it enqueued.
        long id = AppPreference.getInstance().getLastApkDownloadingTaskId();
        DownloadManager.Request request = downloads.getRequest(id);
        // The APK URL is the server's base plus a shared path that ends in the file name carrying
        // the new version.
        assertEquals(server.baseUrl() + "/_shared/evc-kids-android/evc-kids-1.3.5.3400.apk", shadowOf(request).getUri().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        // the download completes
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the stored id; it has to match the one the app remembered for the
        // completion to lead anywhere.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the posted receiver work before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // Install points at a content URI served through the app's file provider, not at the
        // downloaded file's path.
        assertEquals("content://com.ef.evc2015.kids.fileprovider/download/evc-kids-1.3.5.3400.apk", install.getData().toString());
    }

    @Test
    public void optionalUpgradeDismissedDownloadsNothing() {
        // Here the first value is above the app's version and the second below it, and the test
        // expects the optional dialog.
        server.appVersions("1.3.5.3400", "1.3.0.3000");
        Dialog available = signIn(BlurbEnum.DIALOG_UPDATE_AVAILABLE_TITLE);
        available.findViewById(R.id.tv_dialog_negative_button).performClick();
        assertFalse(available.isShowing());
        // Dismissing must leave the download queue empty.
        assertEquals(0, downloads.getRequestCount());
    }
}
