/*
 * Tests entering a free private lesson from its QR code. openScanner grants permissions, registers
 * a back camera and a connected Wi-Fi network, then goes from the login screen's QR button to
 * FreePLActivity. In the first test, frame draws the lesson link into NV21 preview frames. started
 * feeds those frames to the camera's preview callback while stepping the main looper, until the
 * tech check is launched; the test then passes the check, taps the rotate prompt and asks the
 * server which class the classroom's tokens belong to. The second test picks a gallery picture
 * whose code holds an unrelated link and expects the invalid-code text.
 */
package com.ef.evc2015.freepl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.ef.evc.classroom.main.ClassroomMainActivity;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc2015.Device;
import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.login.LoginActivity;
import com.ef.evc2015.utils.Utils;
import com.ef.evc2015.web.RotateActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.Arrays;

/** A free private lesson entered by its QR code, from the login screen's QR button. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS on both ends (the stand-in server is in-process)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreePLTest {
    private final Device device = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    /** The link a free lesson's QR code carries: the EVC host, the lesson in the fragment. */
    private static String lessonLink() {
        // The lesson runs from now for 1800000 ms, which is 30 minutes. The host is read from the
        // evc.server system property at call time.
        long start = System.currentTimeMillis();
        return "https://" + System.getProperty("evc.server") + "/freepl#starttime=" + start + ";endtime=" + (start + 1800000)
                + ";contentid=3101;uniqueid=kim-7;role=student;name=Kim;layoutcode=pl;externalsyscode=QR;hashcode=h7";
    }

    private FreePLActivity openScanner() {
        // Camera, audio and storage are granted up front, ahead of the scan and the gallery pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers camera 0 as a back camera, so the scanner has a camera to open; frame decides
        // the drawing direction from the view's own orientation, not from this value.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set before launch, so the later tech check runs on Wi-Fi.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        device.launch();
        device.await(LoginActivity.class, 20000).findViewById(R.id.qrcode).performClick();
        FreePLActivity scanner = device.await(FreePLActivity.class, 5000);
        device.run(500);
        return scanner;
    }

    /**
     * The n-th NV21 preview frame of the camera looking at the code held in the scan box, a little
     * nearer or farther each frame (on an upright screen the view turns the frame a quarter).
     */
    private static byte[] frame(QRCodeView view, Camera.Size size, String text, int n) throws Exception {
        int w = size.width, h = size.height;
        // mOrientation is private and read by reflection. A value of 0 is taken to mean an upright
        // screen, where the preview frame is turned a quarter relative to the view.
        Field orientation = QRCodeView.class.getDeclaredField("mOrientation");
        orientation.setAccessible(true);
        boolean upright = orientation.getInt(view) == 0;
        // The scan box is measured from the frame width when upright and from the height
        // otherwise, so the box lines up with what the view shows after turning the frame.
        Rect box = view.getScanBoxView().getScanBoxAreaRect(upright ? w : h);
        // With width and height of 0 the writer returns the code at its smallest size; the
        // sampling below scales it to side.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0); // a pixel a module
        // side shrinks by 8 pixels per frame in a cycle of 13. Frame 0 fills the box, frame 12 is
        // 96 pixels smaller and frame 13 fills it again. left and top centre the square in the
        // box.
        int side = box.width() - 8 * (n % 13), left = box.left + (box.width() - side) / 2, top = box.top + (box.height() - side) / 2;
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution,
        // w*h*3/2 bytes in all. Filling with 0x80 makes the chroma neutral, so only the luma
        // written below matters.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 0x80);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // When upright, the screen column is the frame row counted from the bottom and the
                // screen row is the frame column. This turns the drawn code a quarter so it reads
                // correctly after the view turns the frame back. For example, with h of 480, frame
                // row 0 becomes column 479 before left is subtracted.
                int col = (upright ? h - 1 - y : x) - left, row = (upright ? x : y) - top;
                // Pixels outside the centred square stay light, giving a quiet border. Inside it,
                // coordinates are scaled down to a matrix cell: column 100 of a 200-pixel square
                // on a 29-cell matrix samples cell 14.
                boolean dark = col >= 0 && row >= 0 && col < side && row < side
                        && code.get(col * code.getWidth() / side, row * code.getHeight() / side);
                nv21[y * w + x] = (byte) (dark ? 0 : 0xff);
            }
        }
        return nv21;
    }

    /** Lets time pass (main looper in step) until the app starts an activity of the class, its intent left for the device to bring up. */
    private static Intent started(Class<?> cls, Runnable each) throws InterruptedException {
        // Runs up to 200 rounds of 50 ms real sleep plus 50 ms of looper time, about 10 s in all.
        // The real sleep gives background work such as decoding time to run.
        for (int t = 0; t < 200; t++) {
            each.run();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // peek does not remove the intent, so device.await can still bring the matching
            // activity up afterwards.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && cls.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        // Reached when no matching activity was started within the 200 rounds.
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    @Test
    public void qrCodeBeforeTheCameraOpensTheClassroomOfThatLesson() throws Exception {
        FreePLActivity scanner = openScanner();
        QRCodeView view = scanner.findViewById(R.id.zxingview);
        // The view's private camera and decoding task are read by reflection. A frame is then
        // offered only while a camera is open and no earlier frame is still being decoded.
        Field mCamera = QRCodeView.class.getDeclaredField("mCamera");
        Field mTask = QRCodeView.class.getDeclaredField("mProcessDataTask");
        mCamera.setAccessible(true);
        mTask.setAccessible(true);
        String link = lessonLink();
        // Held in an array so the lambda can advance the frame number between calls.
        int[] frames = {0};
        Intent check = started(RtcCheckActivity.class, () -> { // the camera's next frame once the last one is decoded
            try {
                Camera camera = (Camera) mCamera.get(view);
                AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) mTask.get(view);
                if (camera != null && (task == null || task.getStatus() == AsyncTask.Status.FINISHED)) {
                    // Each frame is built at the camera's current preview size, so its length
                    // matches what the scanner expects.
                    shadowOf(camera).invokePreviewCallback(frame(view, camera.getParameters().getPreviewSize(), link, frames[0]++));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The scanner starts the tech check for a result, with request code 101.
        assertEquals(101, shadowOf(scanner).peekNextStartedActivityForResult().requestCode);
        // The check's configuration must carry the uniqueid taken from the scanned link.
        assertTrue(check.getStringExtra("techCheckConfig").contains("\"uniqueId\":\"kim-7\""));
        RtcCheckActivity checking = device.await(RtcCheckActivity.class, 5000);
        device.techCheckPasses(checking);
        Activity rotate = device.await(RotateActivity.class, 10000); // "turn your phone": its enter button
        // The content view's first child holds the prompt; its last child is clicked as the enter
        // button.
        ViewGroup prompt = (ViewGroup) ((ViewGroup) rotate.findViewById(android.R.id.content)).getChildAt(0);
        prompt.getChildAt(prompt.getChildCount() - 1).performClick();
        // The step action is empty: only time passes until the classroom is started.
        Intent room = started(ClassroomMainActivity.class, () -> { });
        Uri url = Uri.parse(room.getStringExtra("url"));
        assertEquals("PL", url.getQueryParameter("classType"));
        // the classroom's first call with those tokens: the server names the class they belong to
        HttpURLConnection c = (HttpURLConnection) new URL(url.getQueryParameter("bootstrapUrl")).openConnection();
        c.setRequestProperty("X-AccessKey", url.getQueryParameter("accessKey"));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"attendanceToken\":\"" + url.getQueryParameter("attendanceToken") + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("/class/FREEPL-0/"));
        }
    }

    @Test
    public void pictureOfACodeThatIsNoLessonLinkIsRefused() throws Exception {
        FreePLActivity scanner = openScanner();
        // a picture in the gallery: a QR code of some other link
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "menu.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picture = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // With 400 by 400 the writer scales the code, quiet zone included, to the bitmap size, so
        // each matrix position maps to exactly one pixel.
        BitMatrix code = new QRCodeWriter().encode("https://example.org/menu", BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Set cells are drawn opaque black and all others opaque white.
                bitmap.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the gallery app
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.gallery3d";
        gallery.activityInfo.name = "com.android.gallery3d.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        scanner.findViewById(R.id.btn_pick_qrcode_from_gallery).performClick();
        // receiveResult returns the picture's URI as if the gallery had answered the pick with
        // RESULT_OK.
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        device.run(2000);
        assertTrue(Device.texts(scanner).toString(), Device.texts(scanner).contains(Utils.getBlurbString(BlurbEnum.FREE_PL_INVALID_QR_CODE)));
        // refused for its host (the picture's code was read)
        assertTrue(ShadowLog.getLogsForTag("FreePLInfo").stream().anyMatch(log -> log.msg.contains("url host: example.org")));
    }
}
