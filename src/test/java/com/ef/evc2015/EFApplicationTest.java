/*
 * Checks that the application object Robolectric builds from the manifest has finished its
 * onCreate. That object must be the EFApplication that EFApplication.getContext returns. The
 * EventQueue must hold a subscriber under the SurveyResult class name. The lifecycle monitor must
 * switch between foreground and background as one activity is set up and then torn down.
 */
package com.ef.evc2015;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ef.evc2015.eventqueue.EventQueue;
import com.ef.evc2015.survey.SurveyWebApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app starts: Robolectric creates the manifest's EFApplication and runs its onCreate, which
 * fails the test if it throws (the raw survey listener used to, in EventQueue.subscribe).
 */
@RunWith(RobolectricTestRunner.class)
public class EFApplicationTest {

    @Test
    public void onCreateRunsToTheEnd() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof EFApplication);
        assertSame(RuntimeEnvironment.getApplication(), EFApplication.getContext());
        // SurveyManager.subscribe: queued survey results reach their listener
        assertTrue(EventQueue.getInstance().subscribers.containsKey(SurveyWebApiClient.SurveyResult.class.getName()));
        // the activity lifecycle monitor registered in onCreate counts started activities
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // setup() takes AboutActivity through create, start and resume, so while it is showing the
        // monitor must not report the background.
        assertFalse(AppLifeCycleMonitor.getInstance().isInBackground());
        about.pause().stop().destroy();
        // Once the only activity has been paused, stopped and destroyed, in the order the real
        // lifecycle uses, the monitor must report the background again.
        assertTrue(AppLifeCycleMonitor.getInstance().isInBackground());
    }
}
