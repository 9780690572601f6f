/*
 * Drives DefaultTechCheckController under Robolectric with two empty FrameLayouts and a listener
 * that stores each step's outcome in a map keyed by step name. waitFor polls that map, advancing
 * the main looper's clock and sleeping for real time, until a key appears or ten seconds pass.
 * ClassControllerTest.state builds the MediaState from a URL scheme: "https" is expected to pass
 * every step, and "ftp" is expected to fail the conference step.
 */
package com.ef.evc.sdk.techcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.ef.fmwrapper.controllers.ClassControllerTest;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultTechCheckControllerTest {

    /**
     * Concurrent because the checkers report from their own threads while the test thread reads
     * the map.
     */
    private final Map<String, Object> results = new ConcurrentHashMap<>();
    private DefaultTechCheckController controller;

    @Before
    public void setUp() {
        controller = new DefaultTechCheckController(new FrameLayout(RuntimeEnvironment.getApplication()),
                new FrameLayout(RuntimeEnvironment.getApplication()));
        controller.setTechCheckListener(new DefaultTechCheckController.ITechCheckListener() {
            public void onLocalMediaStartComplete(boolean ok, String msg) { results.put("media", ok); }
            // Stores ok and msg as one string, so "true null" means success with a null message.
            public void onConferenceStartComplete(boolean ok, String msg) { results.put("conference", ok + " " + msg); }
            public void onLocalAudioCheckComplete(boolean ok, double peak) { results.put("audio", ok); }
            public void onLocalVideoCheckComplete(boolean ok) { results.put("video", ok); }
            // These results are never checked, so they are not recorded.
            public void onRemoteAudioCheckComplete(boolean ok, double peak) { }
            public void onRemoteVideoCheckComplete(boolean ok) { }
            public void onAudioLevel(double level) { }
            public void onLinkDown(String msg) { }
        });
    }

    @After
    public void tearDown() {
        // Idling after stop runs any tasks that stop posted, so nothing is left pending on the
        // main looper for the next test.
        controller.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and lets the checkers' threads and the real-time audio clock work. */
    private void waitFor(String key, long clockStepMs) throws InterruptedException {
        // On timeout this returns silently; the assertion that follows then fails on a missing
        // value.
        long deadline = System.currentTimeMillis() + 10000;
        while (!results.containsKey(key) && System.currentTimeMillis() < deadline) {
            // Advances the looper clock by clockStepMs and runs the tasks that are due; 0 runs
            // only tasks already due. The real sleep lets the checker threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMs));
            Thread.sleep(50);
        }
    }

    @Test
    public void passesLocalAudioLocalVideoAndConnection() throws InterruptedException {
        controller.start(ClassControllerTest.state("https"));
        waitFor("conference", 0);
        // The video check needs the looper clock to move, so it steps 200 ms at a time; media is
        // not waited for and is expected to be reported by then.
        waitFor("video", 200);
        waitFor("audio", 0);
        assertEquals(true, results.get("media"));
        assertEquals("true null", results.get("conference"));
        assertEquals(true, results.get("video"));
        assertEquals(true, results.get("audio"));
    }

    @Test
    public void reportsAFailedConnectionStepWhenTheConferenceCannotBeJoined() throws InterruptedException {
        controller.start(ClassControllerTest.state("ftp"));
        // Large 5000 ms clock steps let a failing connection attempt reach its outcome within the
        // ten-second wait; the message is shown if the assertion fails.
        waitFor("conference", 5000);
        assertTrue((String) results.get("conference"), ((String) results.get("conference")).startsWith("false"));
    }
}
