/*
 * Drives a signed-in pupil's reminders from end to end under Robolectric. After sign-in and the
 * home key, poll runs the tagged periodic work by hand, and that work posts the survey
 * notification and sets the class alarm. fire then replays a pending intent and runs the job it
 * queued in place, so each notification and each tap can be checked in turn. until is the shared
 * wait: it advances the device clock in 50 ms steps until a probe yields a value. Each assertion
 * reads the shadows of the notification and alarm managers.
 */
package com.ef.evc2015.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.ef.evc2015.Device;
import com.ef.evc2015.R;
import com.ef.evc2015.mybooking.MyBookingActivity;
import com.ef.evc2015.survey.ui.SurveyActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Class and survey reminders of a signed-in pupil (lily: a class tomorrow, a survey due for an attended class). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS on both ends (the stand-in server is in-process)
public class ReminderTest {
    private final Device device = new Device();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * These shadows wrap the real managers. Notifications are looked up by id and alarms through
     * their scheduled list. Each test gets a fresh instance, so they are rebuilt for every test.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf(alarmManager);

    private static StubServer server;

    @BeforeClass
    public static void server() throws Exception {
        Device.server(); // its trust store
        server = StubServer.start(); // a server of its own: the surveys other tests send stay due here
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        Device.server(); // the app of the next test class talks to the shared one again
    }

    /** lily signs in, then leaves the app with the home key. */
    private void signInAndLeave() {
        device.logIn("lily", "Lily-2024");
        device.await(MyBookingActivity.class, 20000);
        device.home();
    }

    /** The reminders' periodic work falls due: the job scheduler runs it. */
    private void poll() throws Exception {
        WorkManagerImpl work = WorkManagerImpl.getInstance(app);
        // get blocks for up to 10 s on the query's future. Only ENQUEUED work is started, so work
        // that is already running or finished is left alone.
        for (WorkInfo info : work.getWorkInfosByTag("EvcNotificaiton").get(10, TimeUnit.SECONDS)) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                work.startWork(info.getId().toString());
            }
        }
    }

    /** The alarm set for the class (3 minutes before it starts). */
    private ShadowAlarmManager.ScheduledAlarm alarm(int classId) {
        // An alarm matches when the saved action of its pending intent ends with showPL followed
        // by the class id. String.valueOf turns a null action into text that cannot match. The
        // first match is returned, or null if none appears within until's wait.
        return until(() -> alarms.getScheduledAlarms().stream().filter(a -> a.operation != null
                && String.valueOf(shadowOf(a.operation).getSavedIntent().getAction()).endsWith("showPL" + classId)).findFirst().orElse(null));
    }

    private <T> T until(Supplier<T> what) {
        // The loop runs at most 200 rounds of 50 ms, about 10 s of device time. The probe is
        // called once more after the loop, so a value that arrives on the last round is still
        // returned; otherwise the result is null.
        for (int t = 0; t < 200 && what.get() == null; t++) {
            device.run(50);
        }
        return what.get();
    }

    /** The pending intent goes off (alarm, tap); the job scheduler runs the work it handed over. */
    private void fire(PendingIntent pi) throws Exception {
        pi.send();
        // Idling the main looper lets the send be handled, and after that a job under
        // NotificationReceiver.JOB_ID must be pending. This holds for alarms and for notification
        // taps alike.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getPendingJob(NotificationReceiver.JOB_ID);
        assertEquals(NotificationWorker.NotificationJobIntentService.class.getName(), job.getService().getClassName());
        // The pending job is cancelled and its work is run directly with the same intent. The work
        // therefore runs exactly once, and synchronously, before the checks.
        jobs.cancel(job.getId());
        Robolectric.setupService(NotificationWorker.NotificationJobIntentService.class).onHandleWork(shadowOf(pi).getSavedIntent());
        // The extra 500 ms lets the posted notification or the started activity appear.
        device.run(500);
    }

    @Test
    public void classAboutToStartIsRemindedAndTheTapOpensTheBookings() throws Exception {
        signInAndLeave();
        poll();
        // 8001 is the survey notification posted by the poll. Its content intent is kept for the
        // tap at the end of the test.
        Notification survey = until(() -> notifications.getNotification(8001));
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(500102);
        // 3 minutes before class 500102, which starts in a day
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1430));
        fire(alarm.operation);
        Notification pl = notifications.getNotification(8000);
        assertNotNull(pl);
        assertEquals("Your class is about to start. Tap to get ready.", String.valueOf(pl.extras.getCharSequence(Notification.EXTRA_TEXT)));
        fire(pl.contentIntent);
        MyBookingActivity bookings = device.await(MyBookingActivity.class, 10000);
        assertTrue(bookings.getIntent().getBooleanExtra("showPL", false));
        fire(survey.contentIntent);
        SurveyActivity opened = device.await(SurveyActivity.class, 10000);
        assertEquals(500099, opened.getIntent().getIntExtra("SURVEY_CLASS_ID", 0));
    }

    @Test
    public void surveyAlreadyRemindedIsNotRemindedAgain() throws Exception {
        signInAndLeave();
        poll();
        assertNotNull(until(() -> notifications.getNotification(8001)));
        alarmManager.cancel(alarm(500102).operation); // to see the next poll come
        // With every notification cleared, an 8001 seen later could only come from the second
        // poll.
        manager.cancelAll();
        // the pupil opens the app again (still signed in) and leaves it: the reminders start anew
        device.launch();
        device.await(MyBookingActivity.class, 20000);
        device.home();
        poll();
        // A fresh alarm for the class shows that the second poll ran, and only then does the
        // survey notification's absence prove anything.
        assertNotNull(alarm(500102));
        device.run(1000);
        assertNull(notifications.getNotification(8001));
    }
}
