/*
 * Runs the chat, meeting, note, media and whiteboard components end to end against a local
 * HttpServer that answers each component's load-state request, plus the sync hub. setUp registers
 * one /<api>/loadstate context per component, and info builds a ComponentInfo whose webApiUrl and
 * sync channel both end in that api name. Each two-attendee test builds component a, calls
 * nextAttendee, builds b, connects both, publishes from a and then checks the shared events list
 * by index. The assertions right after each publish have no wait, so they depend on the test
 * scheduler installed in setUp. The chat test instead gets its components from enterClass, which
 * signs in, enters a class and fetches a bootstrap from Device.server().
 */
package com.ef.evc.sdk.classroom.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ef.evc.sdk.api.chat.ChatMessage;
import com.ef.evc.sdk.api.meeting.bootstrap.BootstrapInfo;
import com.ef.evc.sdk.api.meeting.loadstate.MeetingState;
import com.ef.evc.sdk.api.whiteboard.WhiteboardState;
import com.ef.evc.sdk.classroom.calback.IChatCallback;
import com.ef.evc.sdk.classroom.calback.IMediaCallback;
import com.ef.evc.sdk.classroom.calback.IMeetingCallback;
import com.ef.evc.sdk.classroom.calback.INoteCallback;
import com.ef.evc.sdk.classroom.calback.IWhiteboardCallback;
import com.ef.evc.sdk.classroom.model.ComponentErrorType;
import com.ef.evc.sdk.classroom.model.MeetingBitState;
import com.ef.evc.sdk.utils.SchedulerProvider;
import com.ef.evc.sdk.utils.TestSchedulerProvider;
import com.ef.evc2015.Device;
import com.ef.fmwrapper.controllers.ClassControllable;
import com.ef.fmwrapper.controllers.WebSyncController;
import com.ef.fmwrapper.listeners.SingleCallback;
import com.ef.fmwrapper.model.MediaState;
import com.ef.fmwrapper.websync.WebSyncClientManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Components load their state from a local web API (the chat's: the stand-in server's) and talk over
 * the in-process WebSync hub; each pair shares a channel but not a client, as two attendees would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS on both ends (the stand-in server is in-process)
public class ComponentsTest {
    /**
     * Created again for every test on a free port and stopped in tearDown, so each test reads a
     * fresh server.
     */
    private HttpServer server;
    /**
     * All callbacks append here in call order, and the assertions use fixed indexes, so an extra
     * or reordered callback shifts every later index.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Installed before any component is built, so their work runs on the test schedulers
        // rather than on background threads.
        SchedulerProvider.setProvider(new TestSchedulerProvider());
        // Drops the clients a previous test left behind, so the first attendee of this test starts
        // with a client of its own.
        WebSyncClientManager.getInstance().clear();
        // Port 0 lets the system choose a free port, and info reads the real one back through
        // getAddress; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only components built through info("chat") read this state, which holds one message; the
        // chat test's components get their endpoints from the bootstrap instead.
        serve("chat", "{attendanceRefCode:'ref-a',displayName:'Ann',roleCode:'student',messages:[{message:'earlier'}]}");
        serve("meeting", "{attendanceRefCode:'ref-a',displayName:'Ann'}");
        // content is itself a JSON string, so its quotes are escaped; the note callback reads
        // ops[0].insert from it, which gives "hi" here.
        serve("note", "{contents:[{noteGuid:'n1',isPrivate:true,content:'{\"ops\":[{\"insert\":\"hi\"}]}'}]}");
        serve("media", "{mediaServerOptions:{publicStateWebSyncServerScheme:'https',publicStateWebSyncServerAddress:'sync.test',"
                + "publicStateWebSyncServerPort:443,publicStateWebSyncServerPathWithPrefixedForwardSlash:'/ws'}}");
        // whiteboardCommandReachesOtherAttendee checks this page value, 2, as the first recorded
        // event.
        serve("whiteboard", "{page:2,slideContents:[{page:2,content:'{}'}]}");
        // Started only after every context is registered, so no early request can reach a path
        // that has no handler yet.
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges, which frees
        // the port.
        server.stop(0);
    }

    /** Answers the component's load-state call with the (lenient) JSON, sent strict. */
    private void serve(String api, String json) {
        // The lenient input (single quotes, unquoted keys) is parsed and written back as strict
        // JSON once, and every request reuses the same bytes.
        byte[] body = JsonParser.parseString(json).toString().getBytes(StandardCharsets.UTF_8);
        // HttpServer matches contexts by path prefix, so a URL such as /chat/gone/loadstate
        // matches no context and gets a 404, which loadStateFailure relies on.
        server.createContext("/" + api + "/loadstate", exchange -> {
            // The length is known in advance, so the response is sent with a fixed Content-Length
            // rather than chunked.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream completes the exchange; if it stayed open, the component's
            // request would not finish.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private BootstrapInfo.ComponentInfo info(String api) {
        BootstrapInfo.ComponentInfo info = new BootstrapInfo.ComponentInfo();
        info.componentToken = "component-token";
        info.attendanceToken = "secret-attendance-token";
        info.endpoints = new BootstrapInfo.EndpointResponse();
        // Reads the port the server actually bound, so this only works after setUp has created the
        // server.
        info.endpoints.webApiUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + api;
        info.endpoints.syncUrl = "https://sync.test/websync.ashx";
        // Each api gets its own channel, so components of different kinds never see each other's
        // messages.
        info.endpoints.syncChannelName = "/class/" + api;
        return info;
    }

    /** The second attendee gets a client of its own on the same hub. */
    private void nextAttendee() {
        // Each test calls this between building its first and second component of the same kind.
        WebSyncClientManager.getInstance().clear();
    }

    /** lily enters her PL class on two devices; each chat component comes from the server's class bootstrap. */
    @Test
    public void chatMessageReachesOtherAttendee() throws Exception {
        // onConnected records how many messages were loaded, and onReceiveMessage records each
        // message that arrives.
        IChatCallback callback = new IChatCallback() {
            @Override public void onConnected(ChatMessage[] messages) { events.add(messages.length); }
            @Override public void onReceiveMessage(ChatMessage message) { events.add(message); }
        };
        // Both attendees use the same class id, but each enterClass call signs in again and gets
        // its own access key and bootstrap.
        ChatComponent a = enterClass(500101, (key, bootstrap) -> new ChatComponent(key, bootstrap.getChatComponent(), callback));
        nextAttendee();
        ChatComponent b = enterClass(500101, (key, bootstrap) -> new ChatComponent(key, bootstrap.getChatComponent(), callback));
        a.connect();
        // a connects first, so its loaded count is the first entry and b's is the second.
        b.connect();
        assertEquals("[0, 0]", events.toString()); // both loaded the class's chat state: no messages yet
        // The percent sign, ampersand, question mark and parentheses check that the text arrives
        // unchanged.
        a.publishText("50% & more? (yes)");

        // Only one message event follows the two counts, so exactly one onReceiveMessage call
        // happens for this publish.
        assertEquals(3, events.size());
        ChatMessage received = (ChatMessage) events.get(2);
        assertEquals("50% & more? (yes)", received.message);
        // The display name comes from the signed-in account that the bootstrap describes, not from
        // anything this test sets.
        assertEquals("Lily Wang", received.displayName);

        // her class 500102 ("My family", topic 3102) has its own topic's whiteboard material, which the CDN serves
        enterClass(500102, (key, bootstrap) -> new WhiteboardComponent(key, bootstrap.getWhiteboardComponent(), new IWhiteboardCallback() {
            // Records the material payload, which becomes index 3 after the three chat events.
            @Override public void onConnected(WhiteboardState state) { events.add(state.material.materialPayload); }
        })).connect();
        WhiteboardState.MaterialPayload material = (WhiteboardState.MaterialPayload) events.get(3);
        // The topic id and path come from the whiteboard state of class 500102, separate from the
        // chat class used above.
        assertEquals(3102, material.TopicId);
        assertTrue(material.HtmlMaterialFilePath, material.HtmlMaterialFilePath.endsWith("/_shared/whiteboard/topic-3102/index.html"));
        // Fetches the material path with no request body and checks that the page is the topic's
        // own page.
        assertTrue(Device.http(material.HtmlMaterialFilePath, Collections.emptyMap(), null).contains("<title>My family</title>"));
    }

    /** lily signs in and enters a class as the app does, then reads its class bootstrap with the tokens handed out. */
    private static <T> T enterClass(int classId, BiFunction<String, BootstrapInfo, T> component) throws Exception {
        String base = Device.server().baseUrl();
        // The sign-in response gives the idToken, which the enter call needs.
        String idToken = JsonParser.parseString(Device.http(base + "/api/v1/auth/login", Collections.emptyMap(),
                "{\"userName\":\"lily\",\"password\":\"Lily-2024\"}")).getAsJsonObject().get("idToken").getAsString();
        // The enter call takes the idToken in the X-EF-Token header and the class id in the body,
        // and returns both the accessKey and the attendanceToken.
        JsonObject tokens = JsonParser.parseString(Device.http(base + "/ksdsvc/api/v2/classroom/enter",
                Collections.singletonMap("X-EF-Token", idToken), "{\"classId\":" + classId + "}")).getAsJsonObject();
        String accessKey = tokens.get("accessKey").getAsString();
        // The bootstrap needs the accessKey as a header and the attendanceToken in the body, so it
        // can only follow the enter call.
        String bootstrap = Device.http(base + "/evc15/meeting/api/bootstrap", Collections.singletonMap("X-AccessKey", accessKey),
                "{\"attendanceToken\":\"" + tokens.get("attendanceToken").getAsString() + "\"}");
        // The accessKey becomes the component's key, and the caller picks which ComponentInfo to
        // take from the parsed bootstrap.
        return component.apply(accessKey, new Gson().fromJson(bootstrap, BootstrapInfo.class));
    }

    @Test
    public void meetingUserSetReachesOtherAttendee() {
        IMeetingCallback callback = new IMeetingCallback() {
            @Override public void onConnected(MeetingState state) { events.add(state.displayName); }
            @Override public void onEventUserSet(MeetingComponent.UserSetData data) { events.add(data); }
        };
        MeetingComponent a = new MeetingComponent("key-1", info("meeting"), callback, null);
        nextAttendee();
        MeetingComponent b = new MeetingComponent("key-1", info("meeting"), callback, null);
        a.connect();
        b.connect();
        // HAND with true is expected to arrive as type "hand" with state true.
        a.publishUserSet(MeetingBitState.StateCode.HAND, true);
        // Both components disconnect before the assertions, so events recorded up to this point
        // are what gets checked.
        a.disconnect();
        b.disconnect();

        // Index 0 is a's onConnected and index 1 is b's, so the user-set event is at index 2.
        assertEquals("Ann", events.get(0));
        MeetingComponent.UserSetData set = (MeetingComponent.UserSetData) events.get(2);
        assertEquals("hand", set.type);
        assertTrue(set.state);
        // The ref code matches the meeting loadstate above, since both attendees load the same
        // state.
        assertEquals("ref-a", set.attendanceRefCode);
    }

    @Test
    public void noteContentReachesOtherAttendee() {
        INoteCallback callback = new INoteCallback() {
            @Override public void onConnected(NoteComponent.NoteData data) { events.add(data.noteContent.ops[0].insert); }
            @Override public void onReceiveNote(NoteComponent.NoteData data) { events.add(data.noteContent.ops[0].insert); }
        };
        NoteComponent a = new NoteComponent("key-1", info("note"), callback);
        nextAttendee();
        NoteComponent b = new NoteComponent("key-1", info("note"), callback);
        a.connect();
        b.connect();
        // Removes the two "hi" entries from the onConnected calls, so only the published note
        // remains to check.
        events.clear();
        a.publish("{params:{topic:'CONTENT.SET'},data:{noteGuid:'n1',content:'{\"ops\":[{\"insert\":\"new\"}]}'}}");

        // A single entry shows that the CONTENT.SET publish reached exactly one onReceiveNote
        // call.
        assertEquals("[new]", events.toString());
    }

    @Test
    public void loadedMediaStateStartsPlayback() {
        List<MediaState> started = new ArrayList<>();
        // Records every MediaState passed to start; stop does nothing.
        ClassControllable controllable = new ClassControllable() {
            @Override public void start(MediaState mediaState) { started.add(mediaState); }
            @Override public void stop(SingleCallback callback) { }
        };
        MediaComponent media = new MediaComponent("key-1", info("media"), new IMediaCallback() {
            @Override public void onConnected(MediaState state) { events.add(state); }
        }, controllable);
        // One component is enough here, because the test only checks what connect does with the
        // loaded state.
        media.connect();

        assertEquals("https://sync.test/ws", started.get(0).webSyncUrl);
        // start and onConnected must receive the same MediaState instance, not two equal copies.
        assertSame(started.get(0), events.get(0));
    }

    @Test
    public void whiteboardCommandReachesOtherAttendee() {
        IWhiteboardCallback callback = new IWhiteboardCallback() {
            @Override public void onConnected(WhiteboardState state) { events.add(state.slideContents[0].page); }
            @Override public void onCommandMaterialGoto(WhiteboardComponent.MaterialGotoData data) { events.add(data); }
        };
        WhiteboardComponent a = new WhiteboardComponent("key-1", info("whiteboard"), callback);
        nextAttendee();
        WhiteboardComponent b = new WhiteboardComponent("key-1", info("whiteboard"), callback);
        a.connect();
        b.connect();
        // action 'sync' is what makes isSyncAction true below; page 3 differs from the loaded page
        // 2.
        a.publish("{params:{topic:'MATERIAL.GOTO'},data:{page:3,step:1,action:'sync'}}");

        assertEquals(2, events.get(0));
        WhiteboardComponent.MaterialGotoData go = (WhiteboardComponent.MaterialGotoData) events.get(2);
        assertTrue(go.isSyncAction());
        assertEquals(3, go.page);
    }

    @Test
    public void channelErrorsMapToComponentErrorTypes() throws Exception {
        IChatCallback callback = new IChatCallback() {
            @Override public void onError(ComponentErrorType type, String message) { events.add(type); }
        };
        BootstrapInfo.ComponentInfo unreachable = info("chat");
        // A sync URL that cannot be reached makes connect report ConnectFailure as the first
        // event.
        unreachable.endpoints.syncUrl = "nowhere";
        new ChatComponent("key-1", unreachable, callback).connect();

        // Reaches the private webSyncCallback field by name, so renaming that field in
        // BaseComponent breaks this test.
        Field field = BaseComponent.class.getDeclaredField("webSyncCallback");
        field.setAccessible(true);
        WebSyncController.IWebSyncControllerCallback channel =
                (WebSyncController.IWebSyncControllerCallback) field.get(new ChatComponent("key-1", info("chat"), callback));
        // 410 on SUBSCRIBE should map to ClassEnd and 409 on BIND to KickOff; the checks read the
        // last two events, so any other events before them do not matter.
        channel.onException(WebSyncController.ExceptionType.SUBSCRIBE, "801::410");
        channel.onException(WebSyncController.ExceptionType.BIND, "801::409");

        assertEquals(ComponentErrorType.ConnectFailure, events.get(0));
        assertEquals(ComponentErrorType.ClassEnd, events.get(events.size() - 2));
        assertEquals(ComponentErrorType.KickOff, events.get(events.size() - 1));
    }

    @Test
    public void loadStateFailureIsReported() {
        BootstrapInfo.ComponentInfo info = info("chat");
        // Appending /gone moves the load-state path away from every registered context, so the
        // request gets a 404.
        info.endpoints.webApiUrl += "/gone";
        new ChatComponent("key-1", info, new IChatCallback() {
            @Override public void onError(ComponentErrorType type, String message) { events.add(type); }
        }).connect();

        assertEquals(ComponentErrorType.LoadStateFailure, events.get(0));
    }
}
