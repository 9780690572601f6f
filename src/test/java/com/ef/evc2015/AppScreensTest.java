/*
 * Runs the whole app on a Device against one StubServer shared by the class: the hidden developer
 * screen reached from the login screen and what its buttons open, the terms screen, and
 * direct-class deep links, good and broken. Each step clicks a view on the top activity and lets
 * the Device run, so that activities the app starts come up and finished ones close; checks read
 * the visible texts, the shared preferences and the requests the server recorded. The long test
 * depends on its order: the log-in made from the dev screen supplies the member whose tech survey
 * is posted, and each screen is finished before the next tap so that the dev screen is back on
 * top.
 */
package com.ef.evc2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ef.evc.classroom.main.ClassroomMainActivity;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.dev.DevSettingsFragment;
import com.ef.evc2015.dev.EntryControllerActivity;
import com.ef.evc2015.login.LoginActivity;
import com.ef.evc2015.mybooking.MyBookingActivity;
import com.ef.evc2015.survey.ui.GLSurveyActivity;
import com.ef.evc2015.survey.ui.SurveyActivity;
import com.ef.evc2015.techsurvey.TechSurveyActivity;
import com.ef.evc2015.terms.TermConditionsActivity;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The terms, about and dev screens (the tech survey), a direct class link (the classroom launcher the app builds: ClassroomTest). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppScreensTest {
    private static StubServer server;
    /**
     * JUnit makes a new instance per test method, so each test gets a fresh Device whose
     * constructor resets the app's process-wide state.
     */
    private final Device device = new Device();

    @BeforeClass
    public static void server() throws Exception {
        server = Device.server();
    }

    /**
     * Clicks on whatever activity is on top now, then lets 500 ms pass so that an activity the
     * click starts is brought up; returns the top afterwards, which can still be the same
     * activity.
     */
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
        // This further click runs through tap, so the looper runs afterwards and the activity the
        // entry started is on top when it returns.
        Activity dev = tap(R.id.debugEntry);
        assertTrue(dev instanceof EntryControllerActivity);
        assertTrue(Device.texts(dev).contains("Check interval (minutes, 0 = default)")); // DevSettingsFragment

        tap(R.id.btnEnableUat);
        // The UAT button's effect is checked only through the default shared preferences, where it
        // stores "uat" under test_environment.
        assertEquals("uat", PreferenceManager.getDefaultSharedPreferences(dev).getString("test_environment", null));
        Activity about = tap(R.id.aboutPage);
        assertTrue(about instanceof AboutActivity);
        assertTrue(Device.texts(about).toString().contains(BuildConfig.VERSION_NAME));
        // Finishing alone only marks the activity; the run lets Device close it and resume the dev
        // screen, whose buttons the next tap needs on top.
        about.finish();
        device.run(200);
        // the survey buttons: the sample teacher and each its category, whose questions follow a yes
        tap(R.id.btn_pl_survey_teacher);
        // Each survey button first asks for confirmation; the survey activity is started only by
        // the yes in that dialog.
        Activity survey = tap(R.id.btn_yes);
        assertTrue(survey instanceof SurveyActivity);
        assertTrue(Device.texts(survey).contains("Mr. John Sample")); // the class survey rates the teacher
        survey.finish();
        device.run(200);
        tap(R.id.btn_gl_survey_abort);
        survey = tap(R.id.btn_yes);
        assertTrue(survey instanceof GLSurveyActivity);
        // Opened through the abort button, the survey shows its abort container.
        assertEquals(View.VISIBLE, survey.findViewById(R.id.view_abort_container).getVisibility());
        survey.finish();
        device.run(200);
        // the tech survey, loaded and saved for the user signed in by the dev screen's log-in
        tap(R.id.loginButton);
        device.type(R.id.username, "lily");
        device.type(R.id.password, "Lily-2024");
        device.done(R.id.password);
        // Up to 30 s for the log-in round trip to the server; the booking screen is then finished
        // to return to the dev screen.
        device.await(MyBookingActivity.class, 30000).finish();
        device.run(200);
        Activity tech = tap(R.id.btn_tech_survey);
        // Time for the survey questions to arrive from the server before its texts are read.
        device.run(3000);
        assertTrue(tech instanceof TechSurveyActivity);
        assertTrue(Device.texts(tech).contains("Did you have any technical problems?"));
        // Answering no reveals the question list, which holds three questions.
        tap(R.id.no_button);
        ListView questions = tech.findViewById(R.id.questions);
        assertEquals(3, questions.getAdapter().getCount());
        // A ListView makes its row views only in layout, so it is measured and laid out at a
        // phone-sized 1080 by 1920 before getChildAt(0) can return the first row.
        questions.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        questions.layout(0, 0, 1080, 1920);
        // performClick returns true only when a listener handled the click, so the assertion also
        // proves the option took the tap.
        assertTrue(((ViewGroup) questions.getChildAt(0).findViewById(R.id.question_option)).getChildAt(1).performClick()); // Echo
        tap(R.id.submit);
        List<Map<String, Object>> sent = server.recorded("survey/tech");
        // The post goes out from a background call, so the recorded list is polled every 200 ms
        // for up to 10 s, read again after each step.
        for (long t = 0; t < 10000 && sent.isEmpty(); t += 200, sent = server.recorded("survey/tech")) {
            device.run(200);
        }
        assertFalse("no survey/tech received", sent.isEmpty());
        // The last recorded post is checked in case more than one arrived; its member id has to be
        // the one of the user signed in above.
        assertEquals("10001", sent.get(sent.size() - 1).get("memberId"));
        JsonObject saved = (JsonObject) sent.get(sent.size() - 1).get("survey");
        assertEquals(61, saved.getAsJsonObject("surveyResult").get("surveyId").getAsInt());
        assertEquals("[{\"key\":6112,\"value\":\"1\",\"order\":1,\"type\":3}]", saved.get("detail").toString()); // Echo only, an option choice
        // The end view appears some time after the submit, so the screen runs a further 1.5 s
        // before its visibility is read.
        device.run(1500);
        assertEquals(View.VISIBLE, tech.findViewById(R.id.survey_end).getVisibility());
        tech.finish();
        device.run(200);
        // the notification settings' reset: the XML defaults back
        DevSettingsFragment settings = (DevSettingsFragment) dev.getFragmentManager().findFragmentById(R.id.devSettings);
        // A non-default value is stored first so that the reset has something to undo.
        settings.getPrefCheckInterval().setText("15"); // as its edit dialog stores it
        ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, 3, 0); // below the category and the two settings
        // Both the stored preference and the preference's own text must be back at "0".
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(dev).getString("pref_key_notification_check_interval", null));
        assertEquals("0", settings.getPrefCheckInterval().getText());

        Activity room = tap(R.id.loadUrl);
        assertTrue(room instanceof ClassroomMainActivity); // the demo classroom
        room.finish();
        device.run(200);
        // the reset: the app's data deleted, the process ended
        File prefs = new File(dev.getDataDir(), "shared_prefs");
        assertTrue(prefs.exists());
        tap(R.id.resetButton);
        // ShadowProcess records the process kill instead of ending the test JVM, so the test can
        // still check it afterwards.
        device.run(1000);
        assertFalse(prefs.exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theTermsScreenShowsTheTerms() {
        // Started straight from an explicit intent rather than through the app's navigation.
        Activity terms = device.start(new Intent(device.app, TermConditionsActivity.class));
        // Device.texts trims every text, so the expected blurb is rendered from HTML to plain text
        // and trimmed the same way.
        String text = Html.fromHtml(BlurbService.getInstance().getString(BlurbEnum.TC_CONTENT), Html.FROM_HTML_MODE_LEGACY).toString().trim();
        assertTrue(Device.texts(terms).contains(text));
        tap(R.id.img_back);
        // The back button finishes the screen; isFinishing shows that without running the looper.
        assertTrue(terms.isFinishing());
    }

    @Test
    public void aDirectClassLinkRunsTheTechCheckAndOpensTheMembersClass() throws Exception {
        // Camera and microphone are granted and a connected Wi-Fi network is set before the link
        // arrives, so that the tech check finds what it needs.
        shadowOf(device.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("evckids://directclass?evcServerCode=EvcCN1&memberId=ext-7&externalSystem=school9"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        RtcCheckActivity check = device.await(RtcCheckActivity.class, 10000);
        device.techCheckPasses(check);
        // The classroom gets its entry as a "url" extra whose query carries the bootstrap URL, the
        // access key and the attendance token used below.
        Uri room = Uri.parse(device.await(ClassroomMainActivity.class, 10000).getIntent().getStringExtra("url"));
        // the classroom's first call with the entrance tokens: the server names the member's class
        assertTrue(Device.http(room.getQueryParameter("bootstrapUrl"), Collections.singletonMap("X-AccessKey", room.getQueryParameter("accessKey")),
                "{\"attendanceToken\":\"" + room.getQueryParameter("attendanceToken") + "\"}").contains("/class/PL-500401/"));
    }

    @Test
    public void aBrokenDirectClassLinkSaysSo() {
        // A link with a memberId but no evcServerCode or externalSystem must be rejected.
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("evckids://directclass?memberId=ext-7")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.run(500);
        // Device.texts also reads the showing dialog, so the message is found whether the activity
        // or a dialog shows it.
        assertTrue(Device.texts(device.top()).contains(BlurbService.getInstance().getString(BlurbEnum.DIRECT_CLASS_INVALID_LINK)));
    }
}
