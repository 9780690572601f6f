/*
 * Stand-in for the app's web services and its sign-in service, which can't be had here: one small
 * HTTPS server on the loopback address that answers every call the app makes (login, bootstraps,
 * bookings page, classes, GL, surveys, blurbs, tokens, load-state, logs, tracking, sign-in service,
 * CDN files) from the data files in stubs/server/data (see Api for the calls).
 *
 * Start it in-process with StubServer.start() (a free port; it also sets the system property
 * evc.server, which AppConfig.init reads to point every host at it), or from the command line:
 *   mvn -B -q test-compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=test -Dstub.port=8443
 * Clients trust its certificate through the JVM trust store stubs/server/data/truststore.p12
 * (password changeit); curl: --cacert stubs/server/data/server-cert.pem.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request runs through handle, which reads the whole request into a Call, asks Api.route for
 * a Reply and falls back to file, the CDN, when route gives null. A Halt thrown anywhere inside
 * routing ends the call at once with its Reply. Any other exception is printed and becomes a 500
 * JSON reply. Calls recorded for runs to inspect, and zips already built, live in concurrent maps
 * for the life of the server, because requests are served on a pool of threads. start must be used
 * rather than the constructor when the app should find the server, since only start sets
 * evc.server.
 */
public class StubServer {
    /** The system property AppConfig reads (host:port of this server). */
    public static final String SERVER_PROPERTY = "evc.server";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern MATERIAL = Pattern.compile("/_shared/whiteboard/topic-(\\d{1,9})(/index\\.html|\\.zip)");

    final File data;
    final String host;
    final int port;
    private final HttpsServer server;
    final Api api;
    private final Map<String, List<Map<String, Object>>> recorded = new ConcurrentHashMap<>();
    /**
     * Zips built by file, keyed by request path and kept until the server stops. Later edits to a
     * cdn folder, or to a topic's material, are not seen in its zip until a restart, though a
     * folder zip's Last-Modified is read again on each call.
     */
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private final long started = System.currentTimeMillis();

    private StubServer(File data, int port) throws Exception {
        this.data = data;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File(data, "server.p12").toPath())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        this.host = "127.0.0.1";
        this.port = server.getAddress().getPort();
        this.api = new Api(this);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port and points AppConfig at it (property evc.server). */
    public static StubServer start() throws Exception {
        return start(0);
    }

    public static StubServer start(int port) throws Exception {
        StubServer s = new StubServer(dataDir(), port);
        System.setProperty(SERVER_PROPERTY, s.hostPort());
        return s;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8443")));
        System.out.println("Stand-in server on " + s.baseUrl() + " (-D" + SERVER_PROPERTY + "=" + s.hostPort() + ")");
    }

    /** stubs/server/data, or the folder named by the system property stub.data. */
    static File dataDir() {
        return new File(System.getProperty("stub.data", "stubs/server/data")).getAbsoluteFile();
    }

    public void stop() {
        server.stop(0);
        api.stopPeers();
    }

    /** "127.0.0.1:port", the value of evc.server. */
    public String hostPort() {
        return host + ":" + port;
    }

    /** "https://127.0.0.1:port": login hosts, KSD/OSD and new-house hosts, EVC and CDN hosts. */
    public String baseUrl() {
        return "https://" + hostPort();
    }

    /** "https://localhost:port": the sign-in service (a host name of its own, as the app needs). */
    public String authBaseUrl() {
        return "https://localhost:" + port;
    }

    /** Calls recorded under a kind: "log", "logverbose", "tracking/behavior", "tracking/visitor", "tracking/class". */
    public List<Map<String, Object>> recorded(String kind) {
        return new ArrayList<>(kind == null ? Collections.emptyList() : recorded.getOrDefault(kind, Collections.emptyList()));
    }

    /** E-mails "sent" to an address (sign-in links), oldest first: {to, link, token|code, time}. */
    public List<Map<String, Object>> mails(String to) {
        return api.mails(to);
    }

    /** Makes every access token of the sign-in service expire now (for token-refresh runs). */
    public void expireAccessTokens() {
        api.expireAccessTokens();
    }

    /** Sets the app versions the bootstrap and version calls answer (upgrade runs; data/versions.json "app" until then). */
    public void appVersions(String latestVersion, String minSupportedVersion) {
        api.appVersions(latestVersion, minSupportedVersion);
    }

    void record(String kind, Map<String, Object> what) {
        what.put("time", System.currentTimeMillis());
        recorded.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>())).add(what);
    }

    // ---- plumbing --------------------------------------------------------------------------

    /** One request. */
    static final class Call {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] raw;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            query = parseForm(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                raw = in.readAllBytes();
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String body() {
            return new String(raw, StandardCharsets.UTF_8);
        }

        Map<String, String> form() {
            return parseForm(body());
        }

        JsonObject json() {
            try {
                JsonObject o = GSON.fromJson(body(), JsonObject.class);
                if (o != null) {
                    return o;
                }
            } catch (RuntimeException ignored) {
            }
            throw new Halt(Reply.json(400, map("errorCode", 400, "message", "JSON body expected")));
        }
    }

    /** An answer. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object o) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(Object o) {
            return json(200, o);
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown to answer at once (auth and input errors). */
    static final class Halt extends RuntimeException {
        final Reply reply;

        Halt(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Call call = new Call(ex);
            try {
                reply = api.route(call);
                if (reply == null) {
                    reply = file(call);
                }
            } catch (Halt h) {
                reply = h.reply;
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, map("errorCode", 500, "message", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean noBody = reply.body.length == 0 || reply.status == 204 || reply.status == 304 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    /**
     * CDN files under data/cdn: the file itself, or for "x.zip" with no such file a zip of the
     * folder "x" (web container); a topic's whiteboard material (topic-<id>/index.html, zipped as
     * topic-<id>.zip) is made by Api.material. Range requests resume downloads.
     */
    private Reply file(Call call) throws IOException {
        if (!"GET".equals(call.method) && !"HEAD".equals(call.method)) {
            return Reply.json(404, map("errorCode", 404, "message", "no such call: " + call.method + " " + call.path));
        }
        File root = new File(data, "cdn").getCanonicalFile();
        String path = URLDecoder.decode(call.path, "UTF-8");
        File f = new File(root, path).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath())) {
            return Reply.json(404, map("errorCode", 404));
        }
        byte[] bytes;
        long modified;
        Matcher topic = MATERIAL.matcher(path);
        String material = topic.matches() ? api.material(Integer.parseInt(topic.group(1))) : null;
        if (material != null) {
            byte[] index = material.getBytes(StandardCharsets.UTF_8);
            bytes = topic.group(2).equals(".zip") ? zips.computeIfAbsent(path, p -> zip("index.html", index)) : index;
            modified = started;
        } else if (f.isFile()) {
            bytes = Files.readAllBytes(f.toPath());
            modified = f.lastModified();
        } else if (path.endsWith(".zip") && new File(root, path.substring(0, path.length() - 4)).isDirectory()) {
            File dir = new File(root, path.substring(0, path.length() - 4));
            bytes = zips.computeIfAbsent(path, p -> zip(dir));
            modified = dir.lastModified();
        } else {
            return Reply.json(404, map("errorCode", 404, "message", "no such call or file: " + call.path));
        }
        String type = path.endsWith(".json") ? "application/json" : path.endsWith(".html") ? "text/html; charset=utf-8"
                : path.endsWith(".png") ? "image/png" : path.endsWith(".apk") ? "application/vnd.android.package-archive"
                : path.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        String range = call.header("Range");
        Reply r;
        // Only a single bytes=start- or bytes=start-end range is honoured. Any other Range header,
        // such as the suffix range bytes=-500 or several ranges, gets the whole file with 200.
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] se = range.substring(6).split("-", -1);
            int start = Integer.parseInt(se[0]);
            int end = se[1].isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(se[1]), bytes.length - 1);
            if (start >= bytes.length) {
                return new Reply(416, type, new byte[0]).header("Content-Range", "bytes */" + bytes.length);
            }
            byte[] part = new byte[end - start + 1];
            System.arraycopy(bytes, start, part, 0, part.length);
            r = new Reply(206, type, part).header("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        } else {
            r = new Reply(200, type, bytes);
        }
        return r.header("Accept-Ranges", "bytes").header("Last-Modified", http.format(new Date(modified)));
    }

    private static byte[] zip(File dir) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                addToZip(z, dir, "");
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] zip(String name, byte[] content) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                z.putNextEntry(new ZipEntry(name));
                z.write(content);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void addToZip(ZipOutputStream z, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(z, f, prefix + f.getName() + "/");
            } else {
                ZipEntry e = new ZipEntry(prefix + f.getName());
                e.setTime(f.lastModified());
                z.putNextEntry(e);
                z.write(Files.readAllBytes(f.toPath()));
                z.closeEntry();
            }
        }
    }

    // ---- small helpers ---------------------------------------------------------------------

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                m.putIfAbsent(k, v);
            } catch (Exception ignored) {
            }
        }
        return m;
    }

    /** map("a", 1, "b", 2): an ordered map for JSON answers. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The app's time format, e.g. 2026-12-15T18:45:00+0000. */
    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
