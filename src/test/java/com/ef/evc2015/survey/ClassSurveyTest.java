/*
 * Answers class surveys through their screens and checks the JSON that the server records.
 * openPlSurvey signs in and hands the bookings web view a gotoapp link. The GL test instead signs
 * in by email and calls doEnterSurvey directly. click walks a path of view ids and child indexes
 * from the activity, clicks the view at the end and then lets the device run. awaitReceived polls
 * the server's recordings for the survey that matches a key. Options are 0-based on screen, and
 * the assertions expect each one sent one higher.
 */
package com.ef.evc2015.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc2015.Device;
import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.login.LoginActivity;
import com.ef.evc2015.mybooking.MyBookingActivity;
import com.ef.evc2015.survey.ui.GLSurveyActivity;
import com.ef.evc2015.survey.ui.SurveyActivity;
import com.ef.evc2015.survey.ui.component.Ranking;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Class surveys (the tech survey: AppScreensTest), from the program's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS on both ends (the stand-in server is in-process)
public class ClassSurveyTest {
    /**
     * Set once per class by Device.server(). It is read by received and by the GL test's mail
     * lookup.
     */
    private static StubServer server;
    private final Device device = new Device();

    @BeforeClass
    public static void server() throws Exception {
        server = Device.server();
    }

    /** Lily signs in; returns the bookings screen. */
    private MyBookingActivity signIn() {
        device.logIn("lily", "Lily-2024");
        return device.await(MyBookingActivity.class, 30000);
    }

    /** The PL page's survey link (as the stand-in page writes it), followed by the page's web view. */
    private SurveyActivity openPlSurvey(int classId, String surveyName) {
        MyBookingActivity booking = signIn();
        WebView web = booking.findViewById(R.id.webView_mybookings);
        // The whole parameter string is encoded as a single value, so its & and = stay inside the
        // parameters argument. The teacherMemberId of 7001 comes back as teacherId in the sent
        // survey.
        String params = "classId=" + classId + "&teacherMemberId=7001&teacherName=Ms. Anna Bell&surveyName=" + surveyName;
        // Calling the web view client directly acts as if the page's link were followed, without
        // loading any page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "evckids://gotoapp?action=entersurvey&parameters=" + Uri.encode(params));
        return device.await(SurveyActivity.class, 5000);
    }

    private void click(Activity a, int... path) {
        View v = a.findViewById(path[0]);
        for (int i = 1; i < path.length; i++) {
            // A positive entry is an id searched for under the current view. A negative entry
            // picks a child by index, so -1 is child 0.
            v = path[i] < 0 ? ((ViewGroup) v).getChildAt(-path[i] - 1) : v.findViewById(path[i]);
        }
        // performClick returns true only when a click listener is set, so a path that ends on a
        // view without one fails here.
        assertTrue(v.performClick());
        // 600 ms of device time lets the click's effects show before the next step.
        device.run(600);
    }

    /** The n-th (0-based) option of a Select. */
    private int option(int n) {
        // Example: option(2) gives -3, which click turns back into getChildAt(2).
        return -n - 1;
    }

    /** The class survey the server received for the class, or null. */
    private JsonObject received(String kind, String key, String value) {
        // The first recorded request of the kind whose survey holds the key with that value wins.
        // getAsString lets a numeric classId match its text form.
        for (Map<String, Object> r : server.recorded(kind)) {
            JsonObject s = (JsonObject) r.get("survey");
            JsonElement k = s.get(key);
            if (k != null && value.equals(k.getAsString())) {
                return s;
            }
        }
        return null;
    }

    private JsonObject awaitReceived(String kind, String key, String value, long ms) {
        // Advances in 200 ms steps until ms is used up; 10000, for example, gives at most 50
        // rounds. If nothing arrives, the assertion names the kind, key and value.
        for (long t = 0; t < ms && received(kind, key, value) == null; t += 200) {
            device.run(200);
        }
        JsonObject s = received(kind, key, value);
        assertNotNull(kind + " " + key + "=" + value + " not received", s);
        return s;
    }

    @Test
    public void plSurveyAnsweredReachesServer() {
        SurveyActivity survey = openPlSurvey(500099, "ClassSurvey");
        String asked = BlurbService.getInstance().getString(BlurbEnum.SURVEY_SATISFIED);
        // On failure the message shows the expected blurb and every text on screen, including the
        // case where the blurb itself is null.
        assertTrue(asked + " in " + Device.texts(survey), asked != null && Device.texts(survey).contains(asked));
        click(survey, R.id.satisfied_select, R.id.btn_yes);
        click(survey, R.id.btnRank5);
        click(survey, R.id.select_favorite_aspect, R.id.option_container, option(2));
        ((EditText) survey.findViewById(R.id.teacher_comment)).setText("Great class");
        click(survey, R.id.btn_nav_right);
        assertEquals(View.VISIBLE, survey.findViewById(R.id.layout_thanks).getVisibility());

        JsonObject sent = awaitReceived("survey/class", "classId", "500099", 10000);
        assertEquals("ClassSurvey", sent.get("surveyName").getAsString());
        assertEquals(7001, sent.get("teacherId").getAsInt());
        assertEquals("10001", sent.get("memberId").getAsString());
        JsonObject answers = sent.getAsJsonObject("answers");
        assertEquals("2", answers.get("satisfied").toString());
        assertEquals("5", answers.get("teacherRank").toString());
        // The third favourite aspect, option(2), was picked, and it arrives as 3.
        assertEquals("3", answers.get("teacherActionRecommendation").toString());
        assertEquals("Great class", answers.get("teacherComment").getAsString());
    }

    @Test
    public void glSurveyOfNewHouseAccountReachesServer() {
        // mia (new house) signs in by the link the server mails
        device.launch();
        device.await(LoginActivity.class, 30000).findViewById(R.id.emailLogin).performClick();
        device.run(500);
        device.type(R.id.editTextEmail, "mia.parent@kids.example");
        device.top().findViewById(R.id.loginButton).performClick();
        device.run(3000);
        List<Map<String, Object>> mails = server.mails("mia.parent@kids.example");
        // The last mail to the address holds the newest sign-in link, which is opened as a VIEW
        // intent in a new task.
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse((String) mails.get(mails.size() - 1).get("link")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // as GLFragment's survey entry calls it
        device.await(MyBookingActivity.class, 30000).doEnterSurvey(600301, "Mr. Gus Hale", 7101, "GLClassSurvey");
        GLSurveyActivity survey = device.await(GLSurveyActivity.class, 5000);
        click(survey, R.id.satisfied_select, R.id.btn_no);
        click(survey, R.id.select_audio_quality, R.id.option_container, option(0));
        // Both clicks stay selected, so options 0 and 2 of audio quality are sent as [1,3].
        click(survey, R.id.select_audio_quality, R.id.option_container, option(2));
        click(survey, R.id.select_video_quality, R.id.option_container, option(1));
        click(survey, R.id.btn_nav_right);

        // GL surveys are matched by sourceItemId rather than classId. Their answers sit under
        // result.questions[0], and the survey name under result.extraData.
        JsonObject sent = awaitReceived("survey/class", "sourceItemId", "600301", 10000);
        assertEquals("GLClassSurvey", sent.getAsJsonObject("result").getAsJsonObject("extraData").get("surveyName").getAsString());
        JsonObject answers = sent.getAsJsonObject("result").getAsJsonArray("questions").get(0).getAsJsonObject();
        assertEquals("1", answers.get("satisfied").toString());
        assertEquals("[1,3]", answers.get("audioQuality").toString());
        assertEquals("[2]", answers.get("videoQuality").toString());
    }

    @Test
    public void surveySentOfflineIsStoredAndRetriedLater() {
        SurveyActivity survey = openPlSurvey(500098, "ClassSurvey");
        ConnectivityManager cm = (ConnectivityManager) survey.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so that it can be restored after the offline submit.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(survey, R.id.satisfied_select, R.id.btn_yes);
        click(survey, R.id.btnRank5);
        click(survey, R.id.select_favorite_aspect, R.id.option_container, option(0));
        click(survey, R.id.btn_nav_right);
        device.run(2000);
        // Nothing has reached the server, yet the class id is listed in AppPreference's events,
        // where the unsent survey waits.
        assertNull(received("survey/class", "classId", "500098"));
        assertTrue(AppPreference.getInstance().getEvents().contains("500098"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // the queue's pump tries again 30 s later
        JsonObject answers = awaitReceived("survey/class", "classId", "500098", 45000).getAsJsonObject("answers");
        assertEquals("5", answers.get("teacherRank").toString());
        assertEquals("1", answers.get("teacherActionRecommendation").toString());
        device.run(500);
        // Once the retry succeeds, the class id no longer appears in the events.
        assertFalse(AppPreference.getInstance().getEvents().contains("500098"));
    }

    @Test
    public void abortSurveySendsReasonAndTeacherTag() {
        SurveyActivity survey = openPlSurvey(500097, "PLAbortSurvey");
        click(survey, R.id.satisfied_select, R.id.btn_yes);
        assertEquals(View.VISIBLE, survey.findViewById(R.id.view_abort_container).getVisibility());
        // Next stays disabled until an abort reason and one of its tags are both chosen.
        assertFalse(survey.findViewById(R.id.btn_nav_right).isEnabled());
        click(survey, R.id.select_abort_reason, R.id.select_abort_teacher_option);
        ViewGroup tags = survey.findViewById(R.id.select_abort_teacher_suggestion_tag);
        // The teacher reason offers 7 tags. option(3) picks the fourth tag, which is sent as
        // teacherImprovement 4.
        assertEquals(7, tags.getChildCount());
        assertFalse(survey.findViewById(R.id.btn_nav_right).isEnabled());
        click(survey, R.id.select_abort_teacher_suggestion_tag, option(3));
        ((EditText) survey.findViewById(R.id.abort_comment)).setText("Too fast");
        click(survey, R.id.btn_nav_right);

        JsonObject answers = awaitReceived("survey/class", "classId", "500097", 10000).getAsJsonObject("answers");
        assertEquals("2", answers.get("abortReason").toString());
        assertEquals("4", answers.get("teacherImprovement").toString());
        assertEquals("Too fast", answers.get("comment").getAsString());
    }

    @Test
    public void ratingChoosesFollowUpQuestions() {
        SurveyActivity survey = openPlSurvey(500099, "ClassSurvey");
        click(survey, R.id.satisfied_select, R.id.btn_yes);
        click(survey, R.id.btnRank3);
        assertEquals(3, ((Ranking) survey.findViewById(R.id.teacher_ranking)).getRank());
        // A rank of 3 shows the action suggestions and hides the favourite aspect. The rank of 5
        // below reverses this.
        assertEquals(View.VISIBLE, survey.findViewById(R.id.select_action_suggestion).getVisibility());
        assertEquals(View.GONE, survey.findViewById(R.id.select_favorite_aspect).getVisibility());
        assertFalse(survey.findViewById(R.id.btn_nav_right).isEnabled());
        // the third suggestion is sent only with one of its tags
        click(survey, R.id.select_action_suggestion, R.id.option_container, option(2));
        assertFalse(survey.findViewById(R.id.btn_nav_right).isEnabled());
        // Picking the first tag of the chosen suggestion completes the answer and enables Next.
        click(survey, R.id.select_action_suggestion, R.id.select_action_suggestion_tag, option(0));
        assertTrue(survey.findViewById(R.id.btn_nav_right).isEnabled());

        click(survey, R.id.btnRank5);
        assertEquals(5, ((Ranking) survey.findViewById(R.id.teacher_ranking)).getRank());
        assertEquals(View.GONE, survey.findViewById(R.id.select_action_suggestion).getVisibility());
        assertEquals(View.VISIBLE, survey.findViewById(R.id.select_favorite_aspect).getVisibility());
    }
}
