package com.ef.evc2015.freepl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.ef.evc.classroom.main.ClassroomMainActivity;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc2015.Device;
import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.login.LoginActivity;
import com.ef.evc2015.utils.Utils;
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

import java.io.OutputStream;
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
        long start = System.currentTimeMillis();
        return "https://" + System.getProperty("evc.server") + "/freepl#starttime=" + start + ";endtime=" + (start + 1800000)
                + ";contentid=3101;uniqueid=kim-7;role=student;name=Kim;layoutcode=pl;externalsyscode=QR;hashcode=h7";
    }

    private FreePLActivity openScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        device.launch();
        device.await(LoginActivity.class, 20000).findViewById(R.id.qrcode).performClick();
        FreePLActivity scanner = device.await(FreePLActivity.class, 5000);
        device.run(500);
        return scanner;
    }

    /** One NV21 preview frame of the camera looking at the code held in the scan box (the screen is upright, the frame turned a quarter). */
    private static byte[] frame(QRCodeView view, Camera.Size size, String text) throws Exception {
        int w = size.width, h = size.height;
        Rect box = view.getScanBoxView().getScanBoxAreaRect(w);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, box.width(), box.height());
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 0x80);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int col = h - 1 - y - box.left, row = x - box.top;
                boolean dark = col >= 0 && row >= 0 && col < code.getWidth() && row < code.getHeight() && code.get(col, row);
                nv21[y * w + x] = (byte) (dark ? 0 : 0xff);
            }
        }
        return nv21;
    }

    @Test
    public void qrCodeBeforeTheCameraOpensTheClassroomOfThatLesson() throws Exception {
        FreePLActivity scanner = openScanner();
        QRCodeView view = scanner.findViewById(R.id.zxingview);
        Field f = QRCodeView.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(view);
        shadowOf(camera).invokePreviewCallback(frame(view, camera.getParameters().getPreviewSize(), lessonLink()));
        RtcCheckActivity check = device.await(RtcCheckActivity.class, 10000);
        // TODO: the tech check runs; the pupil taps "got it"
        ClassroomMainActivity room = device.await(ClassroomMainActivity.class, 60000);
        String url = room.getIntent().getStringExtra("url");
        assertTrue(url, url.contains("attendanceToken="));
    }

    @Test
    public void pictureOfACodeThatIsNoLessonLinkIsRefused() throws Exception {
        FreePLActivity scanner = openScanner();
        // a picture in the gallery: a QR code of some other link
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "menu.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picture = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        BitMatrix code = new QRCodeWriter().encode("https://example.org/menu", BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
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
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        device.run(2000);
        assertTrue(Device.texts(scanner).toString(), Device.texts(scanner).contains(Utils.getBlurbString(BlurbEnum.FREE_PL_INVALID_QR_CODE)));
    }
}
