/*
 * Stand-in for the app's web services and sign-in service (which can't be had here): the calls the
 * stand-in server answers, their data (stubs/server/data/*.json) and the state the calls change
 * (sign-ins, tokens, attended and joined classes, sent surveys).
 *
 * Paths: the app's fixed ones (login, bootstraps, version, e-mail login, FreePL, CDN, EVC), the
 * AppConfig host data ones (res/raw/host_config.json: new-house token/bootstrap/e-mail check,
 * e-mail link), the sign-in service ones (res/raw/auth_config_efid.json: authorize, token) and the
 * ones this server hands out in its bootstrap answer (etownApi, evcApi).
 *
 * Credentials: X-EF-Token (the login idToken, a JWS signed with data/login_private_key.pem whose
 * public half is res/raw/login_public_key), the survey "token" header (the session token inside
 * it), Authorization "Bearer <sign-in service access token>" + X-EF-ACCESS (school token of a
 * new-house account), X-AccessKey + attendance/component tokens for the class calls. Missing: 401;
 * expired access token: 401; unknown or revoked: 403.
 */
package stubserver;

import static stubserver.StubServer.GSON;
import static stubserver.StubServer.iso;
import static stubserver.StubServer.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Api {
    // paths this server hands out in its bootstrap answers
    static final String BOOTSTRAP = "/ksdsvc/mobile/api/v2/bootstrap/android";
    static final String BOOTSTRAP_ANONYMOUS = "/services/api/evcmobile/app/bootstrap";
    static final String VERSION = "/services/api/evcmobile/app/version";
    static final String LOGIN = "/api/v1/auth/login";
    static final String EMAIL_LINK = "/services/api/evcmobile/common/authenticationemail";
    static final String LOGIN_VIA_TOKEN = "/services/api/evcmobile/common/loginviatoken";
    static final String BLURBS = "/services/api/proxy/queryproxy";
    static final String MY_BOOKINGS = "/evc/mybookingsmobile";
    static final String ENTRANCE = "/ksdsvc/api/v2/classroom/enter";
    static final String TECH_CHECK = "/ksdsvc/api/v2/classroom/tech-check";
    static final String GL_TOPICS = "/ksdsvc/api/v2/gl/weekly-topics";
    static final String GL_CONTEXT = "/ksdsvc/api/v2/gl/context";
    static final String GL_CLASSES = "/ksdsvc/api/v2/gl/classes";
    static final String GL_JOIN = "/ksdsvc/api/v2/gl/join";
    static final String GL_CANCEL = "/ksdsvc/api/v2/gl/cancel-join";
    static final String GL_EXIT = "/ksdsvc/api/v2/gl/exit";
    static final String GL_PREVIEW = "/ksdsvc/gl/preview";
    static final String SURVEY = "/ksdsvc/api/v2/survey";
    static final String SURVEY_SEND = "/ksdsvc/api/v2/survey/submit";
    static final String NOTIFY_PL = "/ksdsvc/api/v2/notification/pl-classes";
    static final String NOTIFY_SURVEY = "/ksdsvc/api/v2/notification/survey-classes";
    static final String TRACK = "/school/evclog/tracking/";
    static final String FREEPL_ENTER = "/ksdsvc/api/v2/classroom/freepl/enter";
    static final String FREEPL_TECH_CHECK = "/ksdsvc/api/v2/classroom/freepl/tech-check";
    static final String FREEPL_BOOTSTRAP = "/services/api/evcmobile/freepl/bootstrap";
    static final String DIRECT_TECH_CHECK = "/services/api/evcmobile/freepl/techchecktoken";
    static final String DIRECT_ENTRANCE = "/services/api/evcmobile/freepl/entrancetoken";
    static final String EVC = "/evc15/";
    static final String WEB_VERSION = "/_shared/evc15-fe-android-bundle/version.json";
    static final String DEMO_CLASSROOM = "/evc15/meeting/tools/classroom";
    static final String WEBSYNC_PATH = "/websync";
    static final String[] COMPONENTS = {"meeting", "media", "whiteboard", "chat", "note"};

    static final long MINUTE = 60_000L;
    static final long EMAIL_TOKEN_LIFE = 15 * MINUTE;
    static final long CODE_LIFE = 5 * MINUTE;
    static final long ACCESS_TOKEN_LIFE = 60 * MINUTE;
    static final long ID_TOKEN_LIFE = 24 * 60 * MINUTE;

    private final StubServer server;
    private final long t0 = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject users, bookings, gl, surveys, blurbs, versions, media, hosts, auth;
    private final PrivateKey signKey;
    private final PublicKey verifyKey;

    // state
    private final Map<String, String> sessions = new HashMap<>();        // session token -> memberId
    private final Map<String, String> schoolTokens = new HashMap<>();    // X-EF-ACCESS -> memberId
    private final Map<String, Grant> accessTokens = new HashMap<>();     // sign-in access token
    private final Map<String, String> refreshTokens = new HashMap<>();   // refresh token -> memberId
    private final Map<String, Grant> codes = new HashMap<>();            // authorization codes
    private final Map<String, Grant> emailTokens = new HashMap<>();      // school e-mail link tokens
    private final List<Map<String, Object>> outbox = new ArrayList<>();
    private final Map<String, Attendance> attendances = new HashMap<>(); // attendance token -> class seat
    private final Set<String> attended = new HashSet<>();                // memberId/classId (PL)
    private final Map<String, List<Map<String, Object>>> glAttended = new HashMap<>(); // memberId -> GL classes left
    private final Set<String> surveysSent = new HashSet<>();             // memberId/classId
    private final Map<Integer, List<String>> glSeats = new HashMap<>();  // GL classId -> members seated
    private final Map<String, Integer> couponsUsed = new HashMap<>();

    /** A token or code the sign-in service issued. */
    static final class Grant {
        String memberId, clientId, redirectUri, challenge, method, deviceId;
        long expires;
        boolean used;
    }

    /** One entry to a class (or tech check): the tokens the class calls must carry. */
    static final class Attendance {
        String memberId, kind, displayName, accessKey, attendanceToken;
        int classId, topicId; // topicId: the class's topic (0 for a tech check)
        long start, end;
        final Map<String, String> componentTokens = new LinkedHashMap<>();
    }

    /** The media server's peer joined to each tech check's conference, by attendance token. */
    private final Map<String, MediaPeer> peers = new HashMap<>();

    void stopPeers() {
        synchronized (peers) {
            for (MediaPeer p : peers.values()) p.leave();
            peers.clear();
        }
    }

    Api(StubServer server) throws Exception {
        this.server = server;
        users = read("users.json");
        bookings = read("bookings.json");
        gl = read("gl.json");
        surveys = read("surveys.json");
        blurbs = read("blurbs.json");
        versions = read("versions.json");
        media = read("media.json");
        File res = new File(server.data, "../../../src/main/res/raw");
        hosts = GSON.fromJson(Files.readString(new File(res, "host_config.json").toPath()), JsonObject.class)
                .getAsJsonObject("local");
        File authFile = new File(res, "auth_config_efid.json");
        auth = authFile.isFile() ? GSON.fromJson(Files.readString(authFile.toPath()), JsonObject.class) : new JsonObject();
        String pem = Files.readString(new File(server.data, "login_private_key.pem").toPath());
        String body = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----"), pem.indexOf("-----END PRIVATE KEY-----"));
        byte[] der = Base64.getMimeDecoder().decode(body.replace("-----BEGIN PRIVATE KEY-----", ""));
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        signKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(der));
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) signKey;
        verifyKey = rsa.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
    }

    private JsonObject read(String name) throws IOException {
        return GSON.fromJson(Files.readString(new File(server.data, name).toPath()), JsonObject.class);
    }

    // ---- routing ---------------------------------------------------------------------------

    synchronized StubServer.Reply route(StubServer.Call c) throws Exception {
        String p = c.path;
        boolean get = "GET".equals(c.method) || "HEAD".equals(c.method);
        boolean post = "POST".equals(c.method);
        if (post && p.equals(LOGIN)) return login(c);
        if (get && p.equals(BOOTSTRAP)) return StubServer.Reply.ok(bootstrap(who(c)));
        if (get && p.equals(hostPath("newHouseBootstrapPath"))) return StubServer.Reply.ok(bootstrap(who(c)));
        if (get && p.equals(BOOTSTRAP_ANONYMOUS)) return bootstrapAnonymous(c.query.get("type"));
        if (get && p.equals(VERSION)) return StubServer.Reply.ok(map("resourceCdnDomain", server.hostPort(),
                "versionInfo", versions.get("app"), "errorCode", 0));
        if (post && p.equals(EMAIL_LINK)) return sendSchoolEmail(c.json());
        if (post && p.equals(LOGIN_VIA_TOKEN)) return loginViaToken(c.json());
        if (p.equals(hostPath("newHouseObtainSchoolTokenPath"))) return schoolToken(c);
        if (p.equals(hostPath("newHouseCheckEmailPath"))) return checkEmail(c);
        if (post && p.equals(hostPath("sendAuthEmailPath"))) return sendSignInEmail(c.json());
        if (p.equals(authPath("authorizationPath", "/oauth2/authorize"))) return authorize(c);
        if (post && p.equals(authPath("tokenPath", "/oauth2/token"))) return token(c);
        if (post && p.equals(BLURBS)) return blurbs(c);
        if (get && p.equals(MY_BOOKINGS)) return bookingsPage(c);
        if (post && p.equals(ENTRANCE)) return entrance(who(c), c.json());
        if (post && p.equals(TECH_CHECK)) return techCheckToken(who(c), "TC");
        if (get && p.equals(GL_TOPICS)) return StubServer.Reply.ok(map("topics", weeklyTopics(), "errorCode", 0));
        if (get && p.equals(GL_CONTEXT)) return StubServer.Reply.ok(glContext(who(c)));
        if (get && p.equals(GL_CLASSES)) return StubServer.Reply.ok(glClasses(who(c), c.query));
        if (post && p.equals(GL_JOIN)) return glJoin(who(c), c.json());
        if (post && p.equals(GL_CANCEL)) return glCancel(who(c));
        if (post && p.equals(GL_EXIT)) return glExit(who(c), c.json());
        if (get && p.equals(GL_PREVIEW)) return glPreview(c.query.get("topicId"));
        if (get && p.equals(SURVEY)) return techSurvey(who(c), c.query.get("title"), c.query.get("language"));
        if (post && p.equals(SURVEY_SEND)) return sendSurvey(who(c), c.json());
        if (get && p.equals(NOTIFY_PL)) return StubServer.Reply.ok(map("errorCode", 0, "list", plNotifications(who(c))));
        if (get && p.equals(NOTIFY_SURVEY)) return StubServer.Reply.ok(map("errorCode", 0, "list", surveysDue(who(c))));
        if (p.startsWith(TRACK)) return track(c);
        if (post && p.equals(FREEPL_ENTER)) return freePlEnter(c.json());
        if (post && p.equals(FREEPL_TECH_CHECK)) return techCheckToken(freePlMember(c.json()), "TC");
        if (post && p.equals(FREEPL_BOOTSTRAP)) return bootstrapAnonymous("freepl");
        if (post && p.equals(DIRECT_TECH_CHECK)) return techCheckToken("direct-" + c.json().get("classId"), "TC");
        if (post && p.equals(DIRECT_ENTRANCE)) return directEntrance(c.json());
        if (get && p.equals(WEB_VERSION)) return StubServer.Reply.ok(versions.get("webContainer"));
        if (get && p.equals(DEMO_CLASSROOM)) return StubServer.Reply.html(200,
                "<!DOCTYPE html><html><body><h1>Demo classroom</h1><p>Stand-in server</p></body></html>");
        if (post && p.startsWith(EVC)) return evc(c);
        if (get && p.equals("/stub/outbox")) return StubServer.Reply.ok(mails(c.query.get("to")));
        if (get && p.equals("/stub/recorded")) return StubServer.Reply.ok(server.recorded(c.query.get("kind")));
        return null;
    }

    private String hostPath(String key) {
        return hosts.get(key).getAsString();
    }

    private String authPath(String key, String fallback) {
        return auth.has(key) ? auth.get(key).getAsString() : fallback;
    }

    private static StubServer.Halt halt(int status, Object body) {
        return new StubServer.Halt(StubServer.Reply.json(status, body));
    }

    private static StubServer.Halt halt(int status) {
        return halt(status, map("errorCode", status));
    }

    private String newToken() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    // ---- accounts and credentials ----------------------------------------------------------

    private JsonObject user(String memberId) {
        for (JsonElement e : users.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("memberId").getAsString().equals(memberId)) return e.getAsJsonObject();
        }
        throw halt(403);
    }

    private JsonObject userBy(String field, String value) {
        for (JsonElement e : users.getAsJsonArray("users")) {
            if (value != null && e.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The member a call is made for, from the credentials it carries. */
    private String who(StubServer.Call c) {
        String idToken = c.header("X-EF-Token");
        if (idToken != null) {
            String member = verifyIdToken(idToken);
            if (member == null) throw halt(403);
            return member;
        }
        String authorization = c.header("Authorization");
        if (authorization != null || c.header("X-EF-ACCESS") != null) {
            String member = accessTokenMember(authorization);
            String school = schoolTokens.get(c.header("X-EF-ACCESS"));
            if (school == null || !school.equals(member)) throw halt(403);
            return member;
        }
        String session = c.header("token");
        if (session != null) {
            String member = sessions.get(session);
            if (member == null) throw halt(403);
            return member;
        }
        throw halt(401);
    }

    /** The member of a valid "Bearer <access token>"; 401 when missing or expired. */
    private String accessTokenMember(String authorization) {
        String[] parts = authorization == null ? new String[0] : authorization.split(" ");
        Grant g = parts.length == 2 ? accessTokens.get(parts[1]) : null;
        if (g == null || g.expires < now()) throw halt(401);
        return g.memberId;
    }

    private String jws(Map<String, Object> claims) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String input = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(signKey);
        sig.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + b64.encodeToString(sig.sign());
    }

    /** The login idToken: sub = memberId, tokens = [{older kind, version 2}, {value: session token, version: 3}]. */
    private String idToken(String memberId, String session) throws Exception {
        long iat = now() / 1000;
        return jws(map("sub", memberId, "tokens", List.of(map("value", newToken(), "version", 2), map("value", session, "version", 3)),
                "iat", iat, "exp", iat + ID_TOKEN_LIFE / 1000));
    }

    /** The memberId of a valid idToken whose session is still open, else null. */
    private String verifyIdToken(String token) {
        try {
            String[] parts = token.split("\\.");
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(verifyKey);
            sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!sig.verify(Base64.getUrlDecoder().decode(parts[2]))) return null;
            JsonObject claims = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
            if (claims.get("exp").getAsLong() * 1000 < now()) return null;
            String member = claims.get("sub").getAsString();
            for (JsonElement t : claims.getAsJsonArray("tokens")) {
                if (member.equals(sessions.get(t.getAsJsonObject().get("value").getAsString()))) return member;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** A school login: session token, idToken and the LoginResponse fields. */
    private Map<String, Object> schoolLogin(JsonObject u) throws Exception {
        String session = newToken();
        String member = str(u, "memberId");
        sessions.put(session, member);
        return map("errorCode", 0, "token", session, "sessionId", newToken(), "dataStore", str(u, "dataStore"),
                "memberId", member, "evcServerCode", str(u, "evcServerCode"), "idToken", idToken(member, session));
    }

    private StubServer.Reply login(StubServer.Call c) throws Exception {
        JsonObject req = c.json();
        String name = str(req, "userName"), password = str(req, "password");
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            return StubServer.Reply.json(400, map("errorCode", 400, "message", "userName and password required"));
        }
        JsonObject u = userBy("userName", name);
        if (u == null) u = userBy("email", name);
        if (u == null || !"school".equals(str(u, "account")) || !password.equals(str(u, "password"))) {
            return StubServer.Reply.json(401, map("errorCode", 1001, "message", "invalid user name or password"));
        }
        return StubServer.Reply.ok(schoolLogin(u));
    }

    private StubServer.Reply sendSchoolEmail(JsonObject req) {
        JsonObject u = userBy("email", str(req, "email"));
        if (u == null || !"school".equals(str(u, "account")) || str(req, "deviceId") == null) {
            return StubServer.Reply.ok(map("errorCode", 1001, "message", "no account with this e-mail"));
        }
        Grant g = new Grant();
        g.memberId = str(u, "memberId");
        g.deviceId = str(req, "deviceId");
        g.expires = now() + EMAIL_TOKEN_LIFE;
        String token = newToken();
        emailTokens.put(token, g);
        outbox.add(map("to", str(u, "email"), "token", token, "link", "evckids://main?token=" + token, "time", now()));
        return StubServer.Reply.ok(map("errorCode", 0));
    }

    private StubServer.Reply loginViaToken(JsonObject req) throws Exception {
        Grant g = emailTokens.get(str(req, "token"));
        if (g == null || g.used || g.expires < now()) {
            return StubServer.Reply.ok(map("errorCode", 3000, "message", "the link has expired"));
        }
        if (!g.deviceId.equals(str(req, "deviceId"))) {
            return StubServer.Reply.ok(map("errorCode", 3001, "message", "the link was asked for on another device"));
        }
        g.used = true;
        return StubServer.Reply.ok(schoolLogin(user(g.memberId)));
    }

    /** New house: is the e-mail a school account's (sign in by the school e-mail link)? */
    private StubServer.Reply checkEmail(StubServer.Call c) {
        String email = c.query.containsKey("email") ? c.query.get("email") : c.form().get("email");
        if (email == null) return StubServer.Reply.json(400, map("errorCode", 400, "message", "email required"));
        JsonObject u = userBy("email", email);
        return StubServer.Reply.ok(u != null && "school".equals(str(u, "account")));
    }

    /** New house: exchanges a sign-in service access token for a school token (X-EF-ACCESS). */
    private StubServer.Reply schoolToken(StubServer.Call c) {
        JsonObject u = user(accessTokenMember(c.header("Authorization")));
        String token = newToken();
        schoolTokens.put(token, str(u, "memberId"));
        return StubServer.Reply.ok(map(
                "user", map("id", "u-" + str(u, "memberId"), "givenName", str(u, "givenName"), "familyName", str(u, "familyName"),
                        "email", str(u, "email"), "countryCode", str(u, "countryCode"), "locale", str(u, "locale")),
                "student", map("id", str(u, "memberId"), "schoolId", str(u, "schoolId"), "businessUnit", str(u, "businessUnit")),
                "account", map("id", str(u, "accountId")))).header("X-EF-ACCESS", token);
    }

    // ---- sign-in service (OAuth 2 authorization code + PKCE, e-mail link) ------------------

    private void checkClient(String clientId, String redirectUri) {
        if (clientId == null || redirectUri == null
                || (auth.has("clientId") && !auth.get("clientId").getAsString().equals(clientId))
                || (auth.has("redirectUri") && !auth.get("redirectUri").getAsString().equals(redirectUri))) {
            throw halt(400, map("error", "invalid_request", "error_description", "unknown client or redirect_uri"));
        }
    }

    private Grant newCode(String memberId, Map<String, String> p) {
        Grant g = new Grant();
        g.memberId = memberId;
        g.clientId = p.get("client_id");
        g.redirectUri = p.get("redirect_uri");
        g.challenge = p.get("code_challenge");
        g.method = p.get("code_challenge_method");
        g.expires = now() + CODE_LIFE;
        return g;
    }

    private static String redirect(String uri, String query) {
        return uri + (uri.contains("?") ? "&" : "?") + query;
    }

    private static String enc(String v) {
        return v == null ? "" : URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    /** GET: the sign-in page; POST (the page's form): checks the password, then back to the app. */
    private StubServer.Reply authorize(StubServer.Call c) {
        Map<String, String> p = new LinkedHashMap<>(c.query);
        if ("POST".equals(c.method)) p.putAll(c.form());
        checkClient(p.get("client_id"), p.get("redirect_uri"));
        if (!"code".equals(p.get("response_type"))) {
            return redirectTo(redirect(p.get("redirect_uri"), "error=unsupported_response_type&state=" + enc(p.get("state"))));
        }
        String error = "";
        if ("POST".equals(c.method)) {
            JsonObject u = userBy("userName", p.get("username"));
            if (u == null) u = userBy("email", p.get("username"));
            if (u != null && "newhouse".equals(str(u, "account")) && str(u, "password").equals(p.get("password"))) {
                String code = newToken();
                codes.put(code, newCode(str(u, "memberId"), p));
                return redirectTo(redirect(p.get("redirect_uri"), "code=" + code + "&state=" + enc(p.get("state"))));
            }
            error = "<p id=\"error\">Wrong e-mail or password.</p>";
        }
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("username") && !e.getKey().equals("password")) {
                hidden.append("<input type=\"hidden\" name=\"").append(html(e.getKey())).append("\" value=\"")
                        .append(html(e.getValue())).append("\">");
            }
        }
        return StubServer.Reply.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                + "<h1>Sign in</h1>" + error + "<form method=\"post\" action=\"" + html(c.path) + "\">" + hidden
                + "<input name=\"username\" placeholder=\"E-mail\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>");
    }

    private static StubServer.Reply redirectTo(String location) {
        return new StubServer.Reply(302, "text/plain", new byte[0]).header("Location", location);
    }

    private static String html(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private StubServer.Reply token(StubServer.Call c) throws Exception {
        Map<String, String> p = c.form();
        String basic = c.header("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] idSecret = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            p.putIfAbsent("client_id", idSecret[0]);
            if (idSecret.length > 1) p.putIfAbsent("client_secret", idSecret[1]);
        }
        if (p.get("client_secret") != null && auth.has("clientSecret") && !auth.get("clientSecret").getAsString().isEmpty()
                && !auth.get("clientSecret").getAsString().equals(p.get("client_secret"))) {
            return StubServer.Reply.json(401, map("error", "invalid_client"));
        }
        String member;
        if ("authorization_code".equals(p.get("grant_type"))) {
            Grant g = codes.remove(p.get("code"));
            if (g == null || g.expires < now() || !g.redirectUri.equals(p.get("redirect_uri"))
                    || (p.get("client_id") != null && !g.clientId.equals(p.get("client_id")))
                    || !pkceMatches(g, p.get("code_verifier"))) {
                return StubServer.Reply.json(400, map("error", "invalid_grant"));
            }
            member = g.memberId;
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            member = refreshTokens.get(p.get("refresh_token"));
            if (member == null) return StubServer.Reply.json(400, map("error", "invalid_grant"));
        } else {
            return StubServer.Reply.json(400, map("error", "unsupported_grant_type"));
        }
        Grant access = new Grant();
        access.memberId = member;
        access.expires = now() + ACCESS_TOKEN_LIFE;
        String accessToken = newToken();
        accessTokens.put(accessToken, access);
        String refresh = p.get("refresh_token");
        if (refresh == null) {
            refresh = newToken();
            refreshTokens.put(refresh, member);
        }
        JsonObject u = user(member);
        long iat = now() / 1000;
        String idToken = jws(map("iss", server.authBaseUrl(), "sub", member, "aud", p.get("client_id"), "email", str(u, "email"),
                "iat", iat, "exp", iat + ACCESS_TOKEN_LIFE / 1000));
        return StubServer.Reply.ok(map("token_type", "Bearer", "access_token", accessToken, "expires_in", ACCESS_TOKEN_LIFE / 1000,
                "refresh_token", refresh, "id_token", idToken, "scope", p.getOrDefault("scope", str(auth, "authorizationScope"))))
                .header("Cache-Control", "no-store");
    }

    private static boolean pkceMatches(Grant g, String verifier) throws Exception {
        if (g.challenge == null) return true;
        if (verifier == null) return false;
        if ("plain".equals(g.method)) return g.challenge.equals(verifier);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return g.challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
    }

    /** EF-ID e-mail link: the sign-in service mails a link back to the app with a fresh code. */
    private StubServer.Reply sendSignInEmail(JsonObject req) {
        Map<String, String> p = new HashMap<>();
        for (String k : new String[]{"client_id", "redirect_uri", "code_challenge", "code_challenge_method", "state"}) {
            p.put(k, str(req, k));
        }
        checkClient(p.get("client_id"), p.get("redirect_uri"));
        JsonObject u = userBy("email", str(req, "to_address"));
        if (u == null || !"newhouse".equals(str(u, "account"))) {
            return StubServer.Reply.json(404, map("error", "unknown_user", "error_description", "no account with this e-mail"));
        }
        String code = newToken();
        codes.put(code, newCode(str(u, "memberId"), p));
        Grant g = codes.get(code);
        g.expires = now() + EMAIL_TOKEN_LIFE;
        String link = redirect(p.get("redirect_uri"), "code=" + code + "&state=" + enc(p.get("state")));
        outbox.add(map("to", str(u, "email"), "code", code, "link", link, "time", now()));
        return StubServer.Reply.ok(map("sent", true));
    }

    synchronized List<Map<String, Object>> mails(String to) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : outbox) {
            if (to == null || to.equalsIgnoreCase((String) m.get("to"))) list.add(m);
        }
        return list;
    }

    synchronized void expireAccessTokens() {
        for (Grant g : accessTokens.values()) g.expires = 0;
    }

    // ---- bootstrap, texts, version ---------------------------------------------------------

    synchronized void appVersions(String latestVersion, String minSupportedVersion) {
        versions.getAsJsonObject("app").addProperty("latestVersion", latestVersion);
        versions.getAsJsonObject("app").addProperty("minSupportedVersion", minSupportedVersion);
    }

    private Map<String, Object> evcApi() {
        Map<String, String> domains = new LinkedHashMap<>();
        for (String code : new String[]{"EvcCN1", "EvcCN2", "EvcUS1"}) domains.put(code, server.hostPort());
        return map("evcApiDomainUS", server.hostPort(), "evcApiDomainCN", server.hostPort(), "evcDomainMappings", domains,
                "loadStateUrl", EVC + "media/api/loadstate", "webBootstrapUrl", EVC + "meeting/api/bootstrap",
                "loggingUrl", EVC + "meeting/api/log", "logVerboseUrl", EVC + "meeting/api/logverbose",
                "mediaServerLoggingUrl", EVC + "meeting/api/log", "createTemporalClassUrl", EVC + "meeting/api/create_temporal_class");
    }

    private Map<String, Object> common(Map<String, Object> etownApi) {
        return map("config", map("enableOmniture", false, "enableTechCheck", true),
                "staticResource", map("resourceCdnDomain", server.hostPort(), "webResourceVersionUrl", WEB_VERSION),
                "evcApi", evcApi(), "versionInfo", versions.get("app"), "etownApi", etownApi, "errorCode", 0);
    }

    private Map<String, Object> bootstrap(String memberId) {
        JsonObject u = user(memberId);
        Map<String, Object> etownApi = map("evcServerCode", str(u, "evcServerCode"), "evcTrackingDomain", server.baseUrl(),
                "getClassEntranceTokenUrl", ENTRANCE, "visitorTrackingUrl", TRACK + "Visitor", "classTrackingUrl", TRACK + "trackevcclass",
                "behaviorTrackingUrl", TRACK + "Behavior", "blurbUrl", BLURBS, "mybookingsUrl", MY_BOOKINGS,
                "getWeeklyTopicsUrl", GL_TOPICS, "getSurveyUrl", SURVEY, "sendSurveyUrl", SURVEY_SEND,
                "getSurveyClassesNotificationUrl", NOTIFY_SURVEY, "getPLClassesNotificationUrl", NOTIFY_PL,
                "getGroupLessonContextUrl", GL_CONTEXT, "getGroupLessonClassesUrl", GL_CLASSES, "joinGroupLessonClassUrl", GL_JOIN,
                "cancelJoinGroupLessonClassUrl", GL_CANCEL, "exitGroupLessonClassUrl", GL_EXIT, "getTechCheckTokenUrl", TECH_CHECK);
        Map<String, Object> userContext = new LinkedHashMap<>();
        for (String k : new String[]{"partnerCode", "siteVersion", "academicLevel", "userName", "evcServerCode", "studentName",
                "gender", "avatarImageUrl", "crocLevel", "countryCode", "studentCountryCode"}) {
            userContext.put(k, str(u, k));
        }
        for (String k : new String[]{"defaultVideoOption", "hasInitialStudyPlan", "canAccessCROC", "canAccessGL", "canAccessPL"}) {
            userContext.put(k, u.get(k).getAsBoolean());
        }
        Map<String, Object> b = map("scope", str(u, "scope"), "userContext", userContext);
        b.putAll(common(etownApi));
        return b;
    }

    private StubServer.Reply bootstrapAnonymous(String type) {
        if (!"normal".equals(type) && !"freepl".equals(type) && !"directclassroom".equals(type)) {
            return StubServer.Reply.json(400, map("errorCode", 400, "message", "type: normal, freepl or directclassroom"));
        }
        boolean freePl = "freepl".equals(type);
        return StubServer.Reply.ok(common(map("evcServerCode", "EvcCN1", "evcTrackingDomain", server.baseUrl(),
                "getTechCheckTokenUrl", freePl ? FREEPL_TECH_CHECK : DIRECT_TECH_CHECK,
                "getClassEntranceTokenUrl", freePl ? FREEPL_ENTER : DIRECT_ENTRANCE, "blurbUrl", BLURBS,
                "visitorTrackingUrl", TRACK + "VisitorNonToken", "behaviorTrackingUrl", TRACK + "BehaviorNonToken",
                "classTrackingUrl", TRACK + "trackevcclass")));
    }

    /** q=blurb!1|blurb!2, c=culturecode=<cc>: the texts of that culture, English where it has none. */
    private StubServer.Reply blurbs(StubServer.Call c) {
        String culture = c.query.getOrDefault("c", "").replaceFirst("^culturecode=", "");
        String q = c.form().get("q");
        if (q == null) return StubServer.Reply.json(400, map("errorCode", 400, "message", "q required"));
        JsonObject texts = blurbs.has(culture) ? blurbs.getAsJsonObject(culture) : new JsonObject();
        JsonObject en = blurbs.getAsJsonObject("en");
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : q.split("\\|")) {
            String t = texts.has(id) ? texts.get(id).getAsString() : en.has(id) ? en.get(id).getAsString() : null;
            if (t != null) out.add(map("id", id, "translation", t));
        }
        return StubServer.Reply.ok(out);
    }

    // ---- private lessons: bookings page, entrance, notifications ---------------------------

    private List<JsonObject> bookingsOf(String memberId) {
        List<JsonObject> list = new ArrayList<>();
        JsonArray a = bookings.getAsJsonObject("bookings").getAsJsonArray(memberId);
        if (a != null) for (JsonElement e : a) list.add(e.getAsJsonObject());
        list.sort((x, y) -> Long.compare(start(x), start(y)));
        return list;
    }

    private long start(JsonObject b) {
        return t0 + b.get("startInMinutes").getAsLong() * MINUTE;
    }

    private long end(JsonObject b) {
        return start(b) + b.get("durationMinutes").getAsLong() * MINUTE;
    }

    private boolean wasAttended(String memberId, JsonObject b) {
        return attended.contains(memberId + "/" + b.get("classId").getAsInt())
                || (b.has("attended") && b.get("attended").getAsBoolean());
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        return o.has(key) ? o.get(key).getAsBoolean() : fallback;
    }

    /** The PL page: the user's coming classes (enter links) and due surveys, in the app's evckids:// protocol. */
    private StubServer.Reply bookingsPage(StubServer.Call c) {
        String jwt = c.query.get("jwt");
        String member = null;
        if (jwt != null && !jwt.isEmpty() && !"null".equals(jwt)) {
            member = verifyIdToken(jwt);
        } else {
            JsonObject u = userBy("memberId", c.query.get("userid"));
            if (u != null && "newhouse".equals(str(u, "account"))) member = str(u, "memberId");
        }
        if (member == null || (c.query.get("userid") != null && !member.equals(c.query.get("userid")))) {
            return StubServer.Reply.html(200, "<!DOCTYPE html><html><body><p>Please sign in again.</p>"
                    + "<a id=\"auth_error\" href=\"evckids://error?type=auth_error\">Sign in</a>"
                    + "<script>location.href='evckids://error?type=auth_error';</script></body></html>");
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>My bookings</title></head><body>");
        page.append("<h1>My bookings</h1><ul id=\"classes\">");
        for (JsonObject b : bookingsOf(member)) {
            if (end(b) <= now()) continue;
            String params = "classId=" + b.get("classId").getAsInt() + "&teacherMemberId=" + b.get("teacherMemberId").getAsInt()
                    + "&evcServerCode=" + enc(str(b, "evcServerCode")) + "&startTime=" + enc(iso(start(b))) + "&endTime=" + enc(iso(end(b)))
                    + "&topicId=" + b.get("topicId").getAsInt() + "&topic=" + enc(str(b, "topic"))
                    + "&shouldTakeTechCheck=" + bool(b, "shouldTakeTechCheck", false) + "&videoUnMute=" + bool(b, "videoUnMute", true);
            page.append("<li class=\"class\">").append(html(str(b, "topic"))).append(" - ").append(html(str(b, "teacherName")))
                    .append(" - ").append(iso(start(b))).append(" <a class=\"enter\" href=\"evckids://gotoapp?action=enterclass&parameters=")
                    .append(enc(params)).append("\">Enter</a></li>");
        }
        page.append("</ul><h2>Surveys</h2><ul id=\"surveys\">");
        for (Map<String, Object> due : surveysDue(member)) {
            if (!"ClassSurvey".equals(due.get("surveyName"))) continue;
            String params = "classId=" + due.get("classId") + "&teacherMemberId=" + due.get("teacherId")
                    + "&teacherName=" + enc((String) due.get("teacherName")) + "&surveyName=ClassSurvey";
            page.append("<li class=\"survey\"><a class=\"entersurvey\" href=\"evckids://gotoapp?action=entersurvey&parameters=")
                    .append(enc(params)).append("\">How was your class with ").append(html((String) due.get("teacherName"))).append("?</a></li>");
        }
        page.append("</ul><script>location.href='evckids://gotoapp?action=loading_finished';</script></body></html>");
        return StubServer.Reply.html(200, page.toString());
    }

    private Attendance attend(String memberId, String kind, int classId, int topicId, long start, long end, String displayName) {
        Attendance a = new Attendance();
        a.memberId = memberId;
        a.kind = kind;
        a.classId = classId;
        a.topicId = topicId;
        a.start = start;
        a.end = end;
        a.displayName = displayName;
        a.accessKey = newToken();
        a.attendanceToken = newToken();
        for (String component : COMPONENTS) a.componentTokens.put(component, newToken());
        attendances.put(a.attendanceToken, a);
        return a;
    }

    /** PL class entrance: 1002 not an EVC class, 1003 over, 1004 late, else the class tokens. */
    private StubServer.Reply entrance(String member, JsonObject req) {
        int classId = req.has("classId") ? req.get("classId").getAsInt() : -1;
        for (JsonObject b : bookingsOf(member)) {
            if (b.get("classId").getAsInt() != classId) continue;
            return enter(member, b, user(member));
        }
        return StubServer.Reply.json(404, map("errorCode", 404, "message", "no such booking"));
    }

    private StubServer.Reply enter(String member, JsonObject b, JsonObject u) {
        int code = !bool(b, "evc", true) ? 1002 : end(b) <= now() ? 1003
                : now() > start(b) + bookings.get("lateMinutes").getAsLong() * MINUTE && !wasAttended(member, b) ? 1004 : 0;
        if (code != 0) return StubServer.Reply.ok(map("errorCode", code));
        attended.add(member + "/" + b.get("classId").getAsInt());
        Attendance a = attend(member, "PL", b.get("classId").getAsInt(), b.get("topicId").getAsInt(), start(b), end(b),
                u == null ? "Guest" : str(u, "studentName"));
        return StubServer.Reply.ok(map("errorCode", 0, "attendanceToken", a.attendanceToken, "accessKey", a.accessKey));
    }

    /** A direct class link's member (bookings "<externalSystem>/<memberId>"): their class on the link's EVC server, entered as a guest. */
    private StubServer.Reply directEntrance(JsonObject req) {
        String member = str(req, "externalSystem") + "/" + str(req, "memberId");
        for (JsonObject b : bookingsOf(member)) {
            if (str(b, "evcServerCode").equals(str(req, "evcServerCode")) && end(b) > now()) return enter(member, b, null);
        }
        return StubServer.Reply.json(404, map("errorCode", 404, "message", "no class for " + member));
    }

    private StubServer.Reply techCheckToken(String memberId, String kind) {
        Attendance a = attend(memberId, kind, 0, 0, now(), now() + 30 * MINUTE, "Tech check");
        return StubServer.Reply.ok(map("errorCode", 0, "attendanceToken", a.attendanceToken, "accessKey", a.accessKey,
                "mediaToken", a.componentTokens.get("media")));
    }

    private List<Map<String, Object>> plNotifications(String member) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject b : bookingsOf(member)) {
            if (start(b) > now() && bool(b, "evc", true)) {
                list.add(map("classStartTime", iso(start(b)), "classId", b.get("classId").getAsInt()));
            }
        }
        return list;
    }

    /** Classes attended and over whose survey was not sent: PL ClassSurvey, GL GLClassSurvey. */
    private List<Map<String, Object>> surveysDue(String member) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject b : bookingsOf(member)) {
            int classId = b.get("classId").getAsInt();
            if (end(b) <= now() && wasAttended(member, b) && !surveysSent.contains(member + "/" + classId)) {
                list.add(map("classStartTime", iso(start(b)), "teacherName", str(b, "teacherName"),
                        "teacherId", b.get("teacherMemberId").getAsInt(), "classId", classId,
                        "classType", "PL" + b.get("durationMinutes").getAsInt(), "surveyName", "ClassSurvey"));
            }
        }
        for (Map<String, Object> g : glAttended.getOrDefault(member, Collections.emptyList())) {
            if (!surveysSent.contains(member + "/" + g.get("classId"))) {
                list.add(map("classStartTime", g.get("classStartTime"), "teacherName", g.get("teacherName"),
                        "teacherId", g.get("teacherId"), "classId", g.get("classId"), "classType", "GL", "surveyName", "GLClassSurvey"));
            }
        }
        return list;
    }

    // ---- surveys ---------------------------------------------------------------------------

    private StubServer.Reply techSurvey(String member, String title, String language) {
        JsonObject all = surveys.getAsJsonObject("techSurvey");
        JsonObject survey = all.has(language) ? all.getAsJsonObject(language) : all.getAsJsonObject("en");
        if (title != null && !title.equals(str(survey, "title"))) {
            return StubServer.Reply.json(404, map("errorCode", 404, "message", "no survey " + title));
        }
        return StubServer.Reply.ok(map("errorCode", 0, "survey", survey));
    }

    /** One URL for the PL/GL class survey (school and new-house shapes) and the tech survey. */
    private StubServer.Reply sendSurvey(String member, JsonObject req) {
        String classId;
        Map<String, Object> what = map("memberId", member, "survey", req);
        if (req.has("detail")) {                      // tech survey
            JsonObject r = req.getAsJsonObject("surveyResult");
            if (r == null || r.get("surveyId").getAsInt() != surveys.getAsJsonObject("techSurvey").getAsJsonObject("en").get("surveyId").getAsInt()) {
                return StubServer.Reply.ok(map("errorCode", 1, "message", "unknown survey"));
            }
            server.record("survey/tech", what);
            return StubServer.Reply.ok(map("errorCode", 0));
        } else if (req.has("sourceItemId")) {         // new-house class survey
            classId = str(req, "sourceItemId");
            if (!req.has("result") || !req.getAsJsonObject("result").has("questions")) {
                return StubServer.Reply.ok(map("errorCode", 1, "message", "result.questions required"));
            }
        } else {                                      // school class survey
            classId = str(req, "classId");
            if (!req.has("answers") || req.get("answers").isJsonNull() || str(req, "surveyName") == null) {
                return StubServer.Reply.ok(map("errorCode", 1, "message", "surveyName and answers required"));
            }
        }
        surveysSent.add(member + "/" + classId);
        server.record("survey/class", what);
        return StubServer.Reply.ok(map("errorCode", 0, "message", "saved"));
    }

    // ---- group lessons ---------------------------------------------------------------------

    private JsonObject slotData() {
        return gl.getAsJsonObject("slot");
    }

    /** The orientation class's slot (classType CROC): the GL slot with the schedule and class ids of gl.json "croc". */
    private JsonObject crocSlot() {
        JsonObject sd = slotData().deepCopy();
        gl.getAsJsonObject("croc").getAsJsonObject("slot").entrySet().forEach(e -> sd.add(e.getKey(), e.getValue()));
        return sd;
    }

    private String crocServiceType() {
        return str(gl.getAsJsonObject("croc").getAsJsonArray("categories").get(0).getAsJsonObject(), "serviceType");
    }

    /** The start of class k (k = 0, 1, ...) of the slot (GL or orientation class). */
    private long slotStart(JsonObject sd, long k) {
        return t0 + (sd.get("startInMinutes").getAsLong() + k * sd.get("periodMinutes").getAsLong()) * MINUTE;
    }

    private long freeze(JsonObject sd, long k) {
        return slotStart(sd, k) + sd.get("freezeAfterStartSeconds").getAsLong() * 1000;
    }

    /** The class one can join now or next: the first whose freeze time has not passed. */
    private long currentSlot(JsonObject sd) {
        long k = 0;
        while (freeze(sd, k) <= now()) k++;
        return k;
    }

    private int classId(JsonObject sd, long k) {
        return sd.get("firstClassId").getAsInt() + (int) k;
    }

    private JsonObject topicOn(long millis) {
        int day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).getDayOfWeek().getValue();
        for (JsonElement e : gl.getAsJsonArray("topics")) {
            if (e.getAsJsonObject().get("dayOfWeek").getAsInt() == day) return e.getAsJsonObject();
        }
        throw new IllegalStateException("no GL topic for weekday " + day);
    }

    /** The topic of class k: the orientation class's own, else the GL topic of its day. */
    private JsonObject glTopic(boolean croc, JsonObject sd, long k) {
        return croc ? gl.getAsJsonObject("croc").getAsJsonObject("topic") : topicOn(slotStart(sd, k));
    }

    private List<Map<String, Object>> weeklyTopics() {
        LocalDate monday = LocalDate.now(ZoneOffset.UTC).with(DayOfWeek.MONDAY);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            LocalDate d = monday.plusDays(i);
            JsonObject t = topicOn(d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
            list.add(map("date", d.toString(), "dayOfWeek", i + 1, "topic", str(t, "topic"),
                    "previewLink", server.baseUrl() + GL_PREVIEW + "?topicId=" + t.get("topicId").getAsInt()));
        }
        return list;
    }

    private int couponsLeft(String member) {
        int c = gl.getAsJsonObject("context").get("couponLeft").getAsInt();
        return c < 0 ? c : Math.max(0, c - couponsUsed.getOrDefault(member, 0));
    }

    private JsonObject glContext(String member) {
        JsonObject ctx = gl.getAsJsonObject("context").deepCopy();
        ctx.getAsJsonObject("studentCourse").addProperty("academicLevel", str(user(member), "academicLevel"));
        ctx.addProperty("couponLeft", couponsLeft(member));
        ctx.addProperty("errorCode", 0);
        return ctx;
    }

    private List<Object> categories(JsonArray kind, JsonObject sd, long k, String level, String language) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : kind) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("level", level);
            if (language != null && !language.isEmpty()) c.addProperty("language", language);
            c.addProperty("startTime", iso(slotStart(sd, k)));
            c.addProperty("endTime", iso(slotStart(sd, k) + 25 * MINUTE));
            list.add(c);
        }
        return list;
    }

    /** classType CROC: the orientation class (gl.json "croc"); academicLevel and languageCode: its categories' (the user's level when not given). */
    private Map<String, Object> glClasses(String member, Map<String, String> q) {
        JsonObject u = user(member);
        boolean croc = "CROC".equals(q.get("classType"));
        JsonObject sd = croc ? crocSlot() : slotData();
        long k = currentSlot(sd);
        String level = q.get("academicLevel") != null ? q.get("academicLevel") : str(u, croc ? "crocLevel" : "academicLevel");
        JsonObject t = glTopic(croc, sd, k);
        Map<String, Object> topic = map("topic", str(t, "topic"), "description", str(t, "description"),
                "previewLink", server.baseUrl() + GL_PREVIEW + "?topicId=" + t.get("topicId").getAsInt(),
                "topicImageUrl", gl.get("topicImageUrl").getAsString(),
                "date", Instant.ofEpochMilli(slotStart(sd, k)).atZone(ZoneOffset.UTC).toLocalDate().toString(),
                "axisLevel", str(t, "axisLevel"), "topicId", t.get("topicId").getAsInt(), "descriptionBlurb", 0, "topicBlurb", 0);
        Map<String, Object> forSurvey = null;
        for (Map<String, Object> due : surveysDue(member)) {
            if ("GLClassSurvey".equals(due.get("surveyName"))) {
                forSurvey = map("classId", due.get("classId"), "teacherId", due.get("teacherId"), "topic", str(t, "topic"),
                        "topicImageUrl", gl.get("topicImageUrl").getAsString().replace("$size$", "460x288"),
                        "classStartTime", due.get("classStartTime"), "surveyName", "GLClassSurvey", "teacherName", due.get("teacherName"));
            }
        }
        boolean open = u.get(croc ? "canAccessCROC" : "canAccessGL").getAsBoolean();
        JsonObject cats = gl.getAsJsonObject("categories");
        Map<String, Object> countdown = map("hasEvcClass", open, "hasAvailableClass", open,
                "secondsToClassStart", (slotStart(sd, k) - now()) / 1000, "secondsToClassFreeze", (freeze(sd, k) - now()) / 1000,
                "normalCategories", categories(croc ? gl.getAsJsonObject("croc").getAsJsonArray("categories") : cats.getAsJsonArray("normal"), sd, k, level, q.get("languageCode")),
                "bilingualCategories", categories(croc ? new JsonArray() : cats.getAsJsonArray("bilingual"), sd, k, level, q.get("languageCode")));
        return map("errorCode", 0, "requireTechCheck", sd.get("requireTechCheck").getAsBoolean(),
                "countdown", countdown, "topic", topic, "classForSurvey", forSurvey);
    }

    /** 0 seat (tokens), 100 wait for a seat, 2001 not open yet, 2002 no seat (frozen or no coupon). */
    private StubServer.Reply glJoin(String member, JsonObject req) {
        JsonArray cats = req.getAsJsonArray("classCategories");
        if (cats == null || cats.size() == 0) return StubServer.Reply.json(400, map("errorCode", 400, "message", "classCategories required"));
        String startTime = str(cats.get(0).getAsJsonObject(), "startTime");
        boolean croc = crocServiceType().equals(str(cats.get(0).getAsJsonObject(), "serviceType"));
        JsonObject sd = croc ? crocSlot() : slotData();
        long k = currentSlot(sd);
        if (!iso(slotStart(sd, k)).equals(startTime)) return StubServer.Reply.ok(map("errorCode", 2002));
        if (now() < slotStart(sd, k) - gl.getAsJsonObject("context").get("preOpenClassThreshold").getAsLong() * 1000) {
            return StubServer.Reply.ok(map("errorCode", 2001));
        }
        List<String> seated = glSeats.computeIfAbsent(classId(sd, k), x -> new ArrayList<>());
        if (!seated.contains(member)) {
            if (couponsLeft(member) == 0) return StubServer.Reply.ok(map("errorCode", 2002));
            if (seated.size() >= sd.get("seats").getAsInt()) return StubServer.Reply.ok(map("errorCode", 100));
            seated.add(member);
            couponsUsed.merge(member, 1, Integer::sum);
        }
        Attendance a = null;
        for (Attendance x : attendances.values()) {
            if ("GL".equals(x.kind) && x.memberId.equals(member) && x.classId == classId(sd, k)) a = x;
        }
        if (a == null) a = attend(member, "GL", classId(sd, k), glTopic(croc, sd, k).get("topicId").getAsInt(),
                slotStart(sd, k), slotStart(sd, k) + 25 * MINUTE, str(user(member), "studentName"));
        return StubServer.Reply.ok(map("errorCode", 0, "teacherId", sd.get("teacherId").getAsInt(), "classId", classId(sd, k),
                "attendanceToken", a.attendanceToken, "accessKey", a.accessKey));
    }

    private StubServer.Reply glCancel(String member) {
        for (JsonObject sd : new JsonObject[]{slotData(), crocSlot()}) {
            int classId = classId(sd, currentSlot(sd));
            List<String> seated = glSeats.getOrDefault(classId, new ArrayList<>());
            if (seated.remove(member)) {
                couponsUsed.merge(member, -1, Integer::sum);
                attendances.values().removeIf(a -> "GL".equals(a.kind) && a.memberId.equals(member) && a.classId == classId);
            }
        }
        return StubServer.Reply.ok(map("errorCode", 0));
    }

    private StubServer.Reply glExit(String member, JsonObject req) {
        int classId = req.has("classId") ? req.get("classId").getAsInt() : -1;
        List<String> seated = glSeats.get(classId);
        if (seated == null || !seated.remove(member)) {
            return StubServer.Reply.json(404, map("errorCode", 404, "message", "not in class " + classId));
        }
        JsonObject sd = classId >= crocSlot().get("firstClassId").getAsInt() ? crocSlot() : slotData();
        long start = slotStart(sd, classId - sd.get("firstClassId").getAsInt());
        glAttended.computeIfAbsent(member, x -> new ArrayList<>()).add(map("classId", classId, "classStartTime", iso(start),
                "teacherId", slotData().get("teacherId").getAsInt(), "teacherName", str(slotData(), "teacherName")));
        return StubServer.Reply.ok(map("errorCode", 0));
    }

    private StubServer.Reply glPreview(String topicId) {
        for (JsonElement e : gl.getAsJsonArray("topics")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("topicId").getAsString().equals(topicId)) {
                return StubServer.Reply.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h1>"
                        + html(str(t, "topic")) + "</h1><p>" + html(str(t, "description")) + "</p></body></html>");
            }
        }
        return StubServer.Reply.html(404, "<p>No such topic</p>");
    }

    // ---- FreePL (QR code trial classes) ----------------------------------------------------

    private static String freePlMember(JsonObject info) {
        for (String k : new String[]{"startTime", "endTime", "contentId", "uniqueId", "role", "name", "layoutCode", "externalSysCode", "hashCode"}) {
            if (str(info, k) == null) throw halt(400, map("errorCode", 400, "message", k + " required"));
        }
        return str(info, "memberId") != null ? str(info, "memberId") : "freepl-" + str(info, "uniqueId");
    }

    /** 409 with subStatus -202 (more than 15 minutes before the start) or -203 (over). */
    private StubServer.Reply freePlEnter(JsonObject info) {
        String member = freePlMember(info);
        long start, end;
        int topicId;
        try {
            start = Long.parseLong(str(info, "startTime"));
            end = Long.parseLong(str(info, "endTime"));
            topicId = Integer.parseInt(str(info, "contentId"));
        } catch (NumberFormatException e) {
            return StubServer.Reply.json(400, map("errorCode", 400, "message", "startTime/endTime: epoch milliseconds; contentId: a topic id"));
        }
        if (now() < start - 15 * MINUTE) return StubServer.Reply.json(409, map("subStatus", -202));
        if (now() > end) return StubServer.Reply.json(409, map("subStatus", -203));
        Attendance a = attend(member, "FREEPL", 0, topicId, start, end, str(info, "name"));
        return StubServer.Reply.ok(map("errorCode", 0, "attendanceToken", a.attendanceToken, "accessKey", a.accessKey));
    }

    // ---- EVC: class bootstrap, load-state, logs --------------------------------------------

    private Attendance attendance(StubServer.Call c, JsonObject req) {
        Attendance a = attendances.get(str(req, "attendanceToken"));
        String key = c.header("X-AccessKey");
        if (a == null || (key != null && !key.equals(a.accessKey))) throw halt(403);
        return a;
    }

    private StubServer.Reply evc(StubServer.Call c) {
        String p = c.path.substring(EVC.length());
        if (p.equals("meeting/api/log") || p.equals("meeting/api/logverbose")) {
            server.record(p.substring("meeting/api/".length()), map("body", c.body()));
            return StubServer.Reply.ok(map("errorCode", 0));
        }
        JsonObject req = c.json();
        Attendance a = attendance(c, req);
        if (p.equals("meeting/api/bootstrap")) {
            List<Map<String, Object>> components = new ArrayList<>();
            for (Map.Entry<String, String> e : a.componentTokens.entrySet()) {
                components.add(map("componentTypeCode", e.getKey(), "componentToken", e.getValue(), "attendanceToken", a.attendanceToken,
                        "endpoints", map("syncChannelName", "/class/" + a.kind + "-" + a.classId + "/" + e.getKey(),
                                "webApiUrl", server.baseUrl() + EVC + e.getKey() + "/api/",
                                "syncUrl", server.baseUrl() + WEBSYNC_PATH)));
            }
            return StubServer.Reply.ok(map("useWebSocket", true, "layout", null, "roles", null, "components", components));
        }
        for (String component : COMPONENTS) {
            if (!p.equals(component + "/api/loadstate")) continue;
            if (!"meeting".equals(component) && !a.componentTokens.get(component).equals(str(req, "componentToken"))) throw halt(403);
            if (a.end < now()) return StubServer.Reply.json(410, map("errorCode", 410, "message", "the class is over"));
            return StubServer.Reply.ok(loadState(component, a));
        }
        return StubServer.Reply.json(404, map("errorCode", 404, "message", "no such call: " + c.path));
    }

    private Map<String, Object> loadState(String component, Attendance a) {
        Map<String, Object> st = map("attendanceRefCode", a.attendanceToken, "displayName", a.displayName, "topSequenceNo", 0);
        switch (component) {
            case "media":
                String options = media.get("mediaServerOptions").toString()
                        .replace("\"{port}\"", String.valueOf(server.port)).replace("{host}", server.host);
                JsonObject o = GSON.fromJson(options, JsonObject.class);
                if (a.kind.equals("TC")) { // a tech check: its channels, and the media server's peer in its conference
                    for (Map.Entry<String, JsonElement> ch : media.getAsJsonObject("techCheck").entrySet()) {
                        o.addProperty(ch.getKey(), ch.getValue().getAsString().replace("{attendance}", a.attendanceToken));
                    }
                    synchronized (peers) {
                        if (!peers.containsKey(a.attendanceToken)) {
                            peers.put(a.attendanceToken, MediaPeer.join(str(o, "publicStateWebSyncServerScheme") + "://" + server.host + ":" + server.port
                                            + str(o, "publicStateWebSyncServerPathWithPrefixedForwardSlash"), str(o, "conferenceChannel"),
                                    o.get("videoServerWidth").getAsInt(), o.get("videoServerHeight").getAsInt(), o.get("videoClientRate").getAsInt()));
                        }
                    }
                }
                st.put("mediaServerOptions", o);
                st.put("timeoutForRemoteOffer", media.get("timeoutForRemoteOffer").getAsInt());
                break;
            case "meeting":
                st.putAll(map("startTime", a.start, "endTime", a.end, "state", 1, "timeToLive", Math.max(0, a.end - now()) / 1000,
                        "roleCode", "S", "externalUserId", a.memberId, "uiGroups", null, "meetingMeta", null,
                        "attendances", List.of(map("attendanceRefCode", a.attendanceToken, "roleCode", "S", "displayName", a.displayName,
                                "state", 1, "joinTime", now(), "browser", "", "device", "android"))));
                break;
            case "chat":
                st.putAll(map("roleCode", "S", "messages", List.of()));
                break;
            case "note":
                st.put("contents", List.of(map("isPrivate", false, "content", "{\"ops\":[]}", "title", "Notes", "noteGuid", "note-" + a.classId)));
                break;
            default: // whiteboard
                st.putAll(map("pointer", null, "page", 1, "step", 0, "isPrivate", false, "isFreeBrowsing", false, "slideContents", List.of(),
                        "material", map("materialPayload", map("TopicId", a.topicId, "Title", topicName(a.topicId),
                                "HtmlMaterialFilePath", server.baseUrl() + "/_shared/whiteboard/topic-" + a.topicId + "/index.html", "AudioFile", List.of()))));
        }
        return st;
    }

    /** The name of a topic that the data names (a PL booking's, a GL topic, the orientation class's), or null. */
    private String topicName(int topicId) {
        List<JsonElement> topics = new ArrayList<>();
        bookings.getAsJsonObject("bookings").entrySet().forEach(m -> m.getValue().getAsJsonArray().forEach(topics::add));
        gl.getAsJsonArray("topics").forEach(topics::add);
        topics.add(gl.getAsJsonObject("croc").get("topic"));
        for (JsonElement e : topics) {
            if (e.getAsJsonObject().get("topicId").getAsInt() == topicId) return str(e.getAsJsonObject(), "topic");
        }
        return null;
    }

    /** The CDN's whiteboard material of a topic (_shared/whiteboard/topic-<topicId>), made from its name; null for no such topic. */
    String material(int topicId) {
        String name = topicName(topicId);
        return name == null ? null : "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(name) + "</title>\n"
                + "<script src=\"/_shared/require.js/require.js\"></script></head>\n"
                + "<body><div id=\"slide\">" + html(name) + " - slide 1</div></body></html>\n";
    }

    private StubServer.Reply track(StubServer.Call c) {
        String which = c.path.substring(TRACK.length()).toLowerCase();
        String kind = which.startsWith("behavior") ? "tracking/behavior" : which.startsWith("visitor") ? "tracking/visitor" : "tracking/class";
        Map<String, String> fields = new LinkedHashMap<>(c.query);
        fields.putAll(c.form());
        server.record(kind, map("path", c.path, "fields", fields));
        return new StubServer.Reply(200, "text/plain", new byte[0]);
    }
}
