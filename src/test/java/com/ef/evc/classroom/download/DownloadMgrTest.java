/*
 * Tests DownloadMgr against a loopback server whose handlers script each case. /file.zip serves a
 * 48 KiB random body, cuts its first reply after one chunk and records every Range header.
 * /slow.zip stops after one chunk until it is released, /chunked.zip sends no length, and
 * /missing.zip answers 404. Connectivity is faked through Robolectric. Two static singletons are
 * cleared by reflection before and after each test, so state does not leak between tests.
 */
package com.ef.evc.classroom.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ef.evc.classroom.ClassroomContext;
import com.ef.evc.classroom.service.ServiceProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** DownloadMgr against a loopback server: resume, cache, Last-Modified, errors, Wi-Fi only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadMgrTest {
    private static final int CHUNK = 16 * 1024;
    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Two bodies of three chunks each from fixed seeds, so every run produces the same bytes and
     * the two versions differ.
     */
    private final byte[] v1 = bytes(1), v2 = bytes(2);
    /**
     * Volatile because the server thread reads values that the test thread or afterCut changes.
     */
    private volatile byte[] body = v1;
    private volatile String lastModified = "v1";
    private volatile boolean cutFirst = true; // the first reply stops after one chunk
    /**
     * Runs on the server thread just after the cut reply is flushed; a test sets it to change the
     * file between the first request and the resumed one.
     */
    private volatile Runnable afterCut = () -> { };
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final CountDownLatch firstChunkSent = new CountDownLatch(1), release = new CountDownLatch(1);

    private static byte[] bytes(int seed) {
        byte[] b = new byte[3 * CHUNK];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.zip", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // String.valueOf turns a missing header into the text null, which the expected lists
            // rely on.
            ranges.add(String.valueOf(range));
            byte[] b = body;
            // Keeps only the digits, so bytes=16384- gives a start offset of 16384; a request
            // without the header starts from 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ex.getResponseHeaders().add("Last-Modified", lastModified);
            // 206 for a ranged request; the declared length is what remains, for example 49152 -
            // 16384 = 32768.
            ex.sendResponseHeaders(range == null ? 200 : 206, b.length - from);
            OutputStream out = ex.getResponseBody();
            // Read-and-clear, so only the first /file.zip reply in a test is cut.
            boolean cut = cutFirst;
            cutFirst = false;
            // A cut reply declares the full remainder but writes only one chunk before closing, so
            // the client gets a short body and has to resume.
            out.write(b, from, cut ? CHUNK : b.length - from);
            out.flush();
            if (cut) afterCut.run();
            ex.close();
        });
        server.createContext("/slow.zip", ex -> {
            ex.sendResponseHeaders(200, v1.length);
            OutputStream out = ex.getResponseBody();
            out.write(v1, 0, CHUNK);
            out.flush();
            firstChunkSent.countDown();
            try {
                // Waits for the test or tearDown to release it, at most ten seconds, then tries to
                // send the rest of the body.
                release.await(10, TimeUnit.SECONDS);
                out.write(v1, CHUNK, v1.length - CHUNK);
            } catch (Exception e) {
                // the client went away
            }
            ex.close();
        });
        server.createContext("/chunked.zip", ex -> {
            // A length of 0 makes the server use chunked encoding, so the client gets no
            // Content-Length.
            ex.sendResponseHeaders(200, 0); // no length: chunked
            ex.getResponseBody().write(v1);
            ex.close();
        });
        server.createContext("/missing.zip", ex -> {
            // -1 sends the status with no body at all.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // Each test starts on Wi-Fi, where downloads are allowed to run.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ClassroomContext.init(app);
        // process-wide singletons: start each test with this test's application
        clear(ServiceProvider.class, "connectivityService");
        clear(DownloadMgr.class, "instance");
    }

    @After
    public void tearDown() throws Exception {
        // Releases a held /slow.zip handler so that its thread is not left blocked.
        release.countDown();
        DownloadMgr.getInstance().tearDown();
        clear(DownloadMgr.class, "instance");
        clear(ServiceProvider.class, "connectivityService");
        server.stop(0);
    }

    private static void clear(Class<?> c, String name) throws Exception {
        // Private static fields are reached by reflection; set(null, null) works because the field
        // is static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected network of the given type the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts a download whose events ("100", "error -9904", "cancelled") land in the queue. */
    private BlockingQueue<String> download(String path) {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        DownloadMgr.getInstance().download(base + path, new DownloadMgr.Listener() {
            // Only completion is recorded; intermediate progress values are dropped.
            @Override public void onProgress(int progress) { if (progress == 100) events.add("100"); }
            @Override public void onCancelled() { events.add("cancelled"); }
            @Override public void onError(int errorType) { events.add("error " + errorType); }
        });
        return events;
    }

    private byte[] cached(String path) throws Exception {
        // Reads the file that DownloadMgr maps the URL to, so it can be compared byte for byte.
        return Files.readAllBytes(DownloadMgr.getInstance().getFile(base + path).toPath());
    }

    @Test
    public void downloadResumesAPartialFileThenServesItFromTheCache() throws Exception {
        assertEquals("100", download("/file.zip").poll(20, TimeUnit.SECONDS));
        // The first request has no Range; after the cut the client resumes from byte 16384, which
        // is the size of what it kept.
        assertEquals("[null, bytes=" + CHUNK + "-]", ranges.toString());
        assertArrayEquals(v1, cached("/file.zip"));

        assertEquals("100", download("/file.zip").poll(5, TimeUnit.SECONDS));
        // The second download completes from the cache without contacting the server.
        assertEquals(2, ranges.size()); // no request for the cached file
        DownloadMgr.getInstance().removeCache(base + "/file.zip");
        assertFalse(DownloadMgr.getInstance().isExist(base + "/file.zip"));
    }

    @Test
    public void changedLastModifiedDropsThePartialFile() throws Exception {
        // The resumed request sees a new Last-Modified, so the partial v1 data is dropped and a
        // full request without a Range follows, which is the third entry below.
        afterCut = () -> { body = v2; lastModified = "v2"; };
        assertEquals("100", download("/file.zip").poll(20, TimeUnit.SECONDS));
        assertEquals("[null, bytes=" + CHUNK + "-, null]", ranges.toString());
        assertArrayEquals(v2, cached("/file.zip"));
    }

    @Test
    public void downloadWithoutContentLengthCompletes() throws Exception {
        assertEquals("100", download("/chunked.zip").poll(20, TimeUnit.SECONDS));
        assertArrayEquals(v1, cached("/chunked.zip"));
    }

    @Test
    public void httpErrorReachesOnError() throws Exception {
        assertEquals("error -9904", download("/missing.zip").poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void leavingWifiCancelsTheDownload() throws Exception {
        BlockingQueue<String> events = download("/slow.zip");
        // Waits until the download is partway through the file, so the cancel hits a running task.
        assertTrue(firstChunkSent.await(20, TimeUnit.SECONDS));
        // added after DownloadMgr's listener, so it runs once the tasks are cancelled
        ServiceProvider.getConnectivityService().addListener(event -> release.countDown());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Changing the active network alone does nothing; the connectivity broadcast is what tells
        // listeners that it changed.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String event = null;
        // Runs the main looper, where the broadcast is delivered, between short polls, for up to
        // 2000 rounds of 10 ms.
        for (int i = 0; i < 2000 && event == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            event = events.poll(10, TimeUnit.MILLISECONDS);
        }
        assertEquals("cancelled", event);
        // The partly downloaded file is not kept as a finished download.
        assertFalse(DownloadMgr.getInstance().isExist(base + "/slow.zip"));
    }
}
