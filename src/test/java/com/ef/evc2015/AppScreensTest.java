package com.ef.evc2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;

import com.ef.evc.classroom.main.ClassroomMainActivity;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.dev.EntryControllerActivity;
import com.ef.evc2015.login.LoginActivity;
import com.ef.evc2015.terms.TermConditionsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** A16, A17: the terms, about and dev screens, a direct class link (the classroom launcher the app builds: ClassroomTest). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppScreensTest {
    private final Device device = new Device();

    @BeforeClass
    public static void server() throws Exception {
        Device.server();
    }

    private Activity tap(int id) {
        device.top().findViewById(id).performClick();
        device.run(500);
        return device.top();
    }

    @Test
    public void sevenTapsOnTheLoginScreenOpenTheDevScreen() {
        device.launch();
        View entry = device.await(LoginActivity.class, 5000).findViewById(R.id.debugEntry);
        for (int i = 0; i < 7; i++) {
            entry.performClick(); // hidden until the 7th tap
        }
        Activity dev = tap(R.id.debugEntry);
        assertTrue(dev instanceof EntryControllerActivity);
        assertTrue(Device.texts(dev).contains("Check interval (minutes, 0 = default)")); // DevSettingsFragment

        tap(R.id.btnEnableUat);
        assertEquals("uat", PreferenceManager.getDefaultSharedPreferences(dev).getString("test_environment", null));
        Activity about = tap(R.id.aboutPage);
        assertTrue(about instanceof AboutActivity);
        assertTrue(Device.texts(about).toString().contains(BuildConfig.VERSION_NAME));
        about.finish();
        device.run(200);
        assertTrue(tap(R.id.loadUrl) instanceof ClassroomMainActivity); // the demo classroom
    }

    @Test
    public void theTermsScreenShowsTheTerms() {
        Activity terms = device.start(new Intent(device.app, TermConditionsActivity.class));
        String text = Html.fromHtml(BlurbService.getInstance().getString(BlurbEnum.TC_CONTENT), Html.FROM_HTML_MODE_LEGACY).toString().trim();
        assertTrue(Device.texts(terms).contains(text));
        tap(R.id.img_back);
        assertTrue(terms.isFinishing());
    }

    @Test
    public void aDirectClassLinkOpensTheTechCheckForItsMember() {
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("evckids://directclass?evcServerCode=EvcCN1&memberId=ext-7&externalSystem=partner"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.await(RtcCheckActivity.class, 10000);
    }

    @Test
    public void aBrokenDirectClassLinkSaysSo() {
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("evckids://directclass?memberId=ext-7")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.run(500);
        assertTrue(Device.texts(device.top()).contains(BlurbService.getInstance().getString(BlurbEnum.DIRECT_CLASS_INVALID_LINK)));
    }
}
