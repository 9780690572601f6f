/*
 * Tests ClassController on its own: each test builds a controller over a FrameLayout for video and
 * a loading view, with a listener that records link up, link down and errors as strings in events.
 * A test starts it on a MediaState from state() and plays the teacher with a second WebSync client
 * from joinPeer. Callbacks arrive through the main looper, so assertions follow idle() or idleFor,
 * and the event order is compared exactly.
 */
package com.ef.fmwrapper.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ef.fmwrapper.model.MediaState;

import fm.icelink.AudioStream;
import fm.icelink.Connection;
import fm.icelink.Stream;
import fm.icelink.VideoStream;
import fm.icelink.websync4.ClientExtensions;
import fm.icelink.websync4.JoinConferenceArgs;
import fm.icelink.websync4.LeaveConferenceArgs;
import fm.websync.Client;
import fm.websync.ConnectArgs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClassControllerTest {

    /**
     * Holds "up", "down:<reloadingStateRequired>" and "error"; a new list for each test instance.
     */
    private final List<String> events = new ArrayList<>();
    private FrameLayout remote;
    private View loading;
    private ClassController controller;

    /** A media state of a class on a fresh in-process WebSync server. */
    public static MediaState state(String scheme) {
        MediaState s = new MediaState();
        s.publicStateWebSyncServerScheme = scheme;
        s.publicStateWebSyncServerAddress = "media-" + UUID.randomUUID() + ".example.test";
        s.publicStateWebSyncServerPort = 443;
        s.publicStateWebSyncServerPathWithPrefixedForwardSlash = "/websync.ashx";
        s.publicTurnServerServiceAddress = "turn.example.test";
        s.publicTurnServerServicePort = 3478;
        s.syncChannel = "/sync";
        s.conferenceChannel = "/conference";
        s.clientTypeKey = "clientType";
        s.userNameKey = "userName";
        s.userGroupNameKey = "userGroupName";
        s.tokenKey = "token";
        s.effectsKey = "effects";
        s.rolesKey = "roles";
        s.userName = "student";
        s.videoClientWidth = 64;
        s.videoClientHeight = 48;
        s.videoClientRate = 15;
        return MediaState.postProcess(s);
    }

    /** The teacher's side: a WebSync client in the same conference, sending its own camera and mic. */
    private Client joinPeer(MediaState state) {
        Client peer = new Client(state.webSyncUrl);
        peer.connect(new ConnectArgs());
        final CameraLocalMedia media = new CameraLocalMedia(new CameraLocalMedia.Config(
                RuntimeEnvironment.getApplication(), false, false, false, new EfAecContext(), 32, 24, 10));
        media.start();
        JoinConferenceArgs args = new JoinConferenceArgs(state.conferenceChannel);
        // Builds the connection to each remote client found, here the controller's side, with the
        // peer's audio and video.
        args.setOnRemoteClient(remoteClient ->
                new Connection(new Stream[]{new AudioStream(media, null), new VideoStream(media, null)}));
        ClientExtensions.joinConference(peer, args);
        return peer;
    }

    @Before
    public void setUp() {
        remote = new FrameLayout(RuntimeEnvironment.getApplication());
        loading = new View(RuntimeEnvironment.getApplication());
        controller = new ClassController(remote, loading, new ClassController.IClassListener() {
            @Override
            public void onLinkUp() {
                events.add("up");
            }

            @Override
            public void onLinkDown(boolean reloadingStateRequired, String message) {
                events.add("down:" + reloadingStateRequired);
            }

            @Override
            public void onError(String message) {
                events.add("error");
            }
        });
    }

    @After
    public void tearDown() {
        controller.stop();
        // Runs the work queued by stop so it finishes before the next test.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joinsTheConferenceShowsTheTeacherAndReportsLinkDownWhenThePeerLeaves() {
        MediaState state = state("https");
        controller.start(state);
        Client peer = joinPeer(state);
        idle();

        assertEquals(Arrays.asList("up"), events);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(2, remote.getChildCount()); // the local preview and the teacher's video

        ClientExtensions.leaveConference(peer, new LeaveConferenceArgs(state.conferenceChannel));
        idle();
        // the plain link down first, then the request for a new state
        assertEquals(Arrays.asList("up", "down:false", "down:true"), events);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Only the local preview remains once the teacher's video is removed.
        assertEquals(1, remote.getChildCount());
    }

    @Test
    public void aSecondStartOfARunningConferenceLeavesItsLinkHandlingAlone() {
        MediaState state = state("https");
        controller.start(state);
        Client peer = joinPeer(state);
        idle();
        // Passing null shows the call is ignored: the link-down events below are the same as in a
        // single start.
        controller.conference.start(state, null); // ignored: the session still runs

        ClientExtensions.leaveConference(peer, new LeaveConferenceArgs(state.conferenceChannel));
        idle();
        assertEquals(Arrays.asList("up", "down:false", "down:true"), events);
    }

    @Test
    public void rejoinsAfterThePeerIsLostAndLinksUpWhenItComesBack() {
        MediaState state = state("https");
        controller.start(state);
        Client peer = joinPeer(state);
        // Disconnecting, unlike leaving, gives only the plain link down, with no request for a new
        // state.
        peer.disconnect();
        idle();
        assertEquals(Arrays.asList("up", "down:false"), events);

        joinPeer(state);
        idle();
        // The controller stays in the conference, so a newly joined peer links up again.
        assertEquals(Arrays.asList("up", "down:false", "up"), events);
    }

    @Test
    public void retriesAFailedConnectWithAGrowingBackOffUntilStopped() {
        // A scheme no WebSync server answers, so every connect attempt fails.
        controller.start(state("ftp")); // no WebSync server answers there
        idle(); // first attempt (reported twice: start failure and connect failure), retry at 0 ms
        assertEquals(3, events.size());
        // Nothing at 999 ms and one more event at 1000 ms, then another after 2000 ms more: the
        // delay grows from 0 to 1000 to 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(3, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(4, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(5, events.size());

        controller.stop();
        // Stop cancels the pending retry, so 30 s of idle time adds no event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(5, events.size());
    }
}
