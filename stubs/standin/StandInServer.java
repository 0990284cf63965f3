/*
 * Runs an HTTP server on a free loopback port whose single handler sends each request, by path
 * prefix, to the video API under /api/v3.0, the OAuth paths under /auth/oauth or the operator
 * paths under /tv, and answers anything else with 404. Answers are computed from a JSON catalog
 * read once in the constructor, which expands each series into numbered episode entries, together
 * with in-memory state. That state covers issued tokens and codes, per-login entitlements,
 * bookmarks, favourites, watch marks and confirmed messages. API paths need an access token that
 * issue() handed out, sent as a Bearer header or an access_token parameter, or they get 401;
 * tokens come from the OAuth code or refresh exchange or from /tv/auth.json with a valid login and
 * password. Non-200 outcomes, and some 200s, leave the routes as a thrown Answer, which handle()
 * turns into status, body and, for a 302, the Location header. Entitlements start empty for every
 * account and change only through grant() and revoke().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN SERVER for the three services the app talks to and that can't be had here: the ETVnet
 * API (/api/v3.0/...), its OAuth service (/auth/oauth/...) and the TV operator's server (/tv/...).
 * It runs in-process on a free loopback port, reads its catalog from stubs/catalog.json (or the
 * file named by the system property "actavatv.catalog") and computes every answer from that data,
 * the request and what it keeps in memory (tokens, bookmarks, votes, settings, confirmations).
 * Entitlements (etvnetvod, channellive, channel packages) are "not paid" until a test's own call
 * to grant() gives them.
 */
public class StandInServer {
    static final String API = "/api/v3.0";
    static final TimeZone SERVER_ZONE = TimeZone.getTimeZone("Europe/Moscow");

    private final JSONObject catalog;
    private final HttpServer server;
    /** access token -> login; refresh token -> login; OAuth code -> login. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    private final Map<String, Set<Long>> bookmarks = new ConcurrentHashMap<>();
    private final Map<String, Set<Long>> favorites = new ConcurrentHashMap<>();
    private final Map<Long, Integer> watchStatus = new ConcurrentHashMap<>();
    /** Confirmed message ids, and every request path the server answered. */
    public final List<String> confirmations = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<Long, JSONObject> media = new LinkedHashMap<>();
    /** The one picture served for every channel icon and media thumbnail. */
    private final byte[] placeholder = Files.readAllBytes(Paths.get("stubs/placeholder.png"));

    public StandInServer() throws IOException, JSONException {
        String file = System.getProperty("actavatv.catalog", "stubs/catalog.json");
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        JSONArray list = catalog.getJSONArray("media");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            media.put(m.getLong("id"), m);
            // A series lists its episodes by count; each episode is made from it.
            for (int n = 1; n <= m.optInt("episodes"); n++) {
                JSONObject e = new JSONObject(m.toString()).put("id", m.getLong("id") + n).put("parent", m.getLong("id"))
                        .put("series_num", n).put("name", m.getString("name") + ", серия " + n).put("episodes", 0)
                        .put("duration", 45).put("editors", false).put("featured", false);
                media.put(e.getLong("id"), e);
            }
        }
        JSONArray accounts = catalog.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            grants.put(a.getString("login"), Collections.synchronizedSet(new HashSet<String>()));
            bookmarks.put(a.getString("login"), ids(a.getJSONArray("bookmarks")));
            favorites.put(a.getString("login"), ids(a.getJSONArray("favorites")));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** The base URL to hand to the app's "actavatv.server" property. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Entitlements: "etvnetvod", "channellive", or a live channel package such as "basic". */
    public void grant(String login, String entitlement) {
        grants.get(login).add(entitlement);
    }

    public void revoke(String login, String entitlement) {
        grants.get(login).remove(entitlement);
    }

    /** Forgets an issued access token, as an expiry would. */
    public void expire(String accessToken) {
        accessTokens.remove(accessToken);
    }

    public Set<Long> bookmarksOf(String login) {
        return bookmarks.get(login);
    }

    public JSONObject account(String login) throws JSONException {
        JSONArray accounts = catalog.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("login").equals(login)) return accounts.getJSONObject(i);
        }
        return null;
    }

    private JSONObject account(String login, String password) throws JSONException {
        JSONObject a = login == null ? null : account(login);
        return a != null && a.getString("password").equals(password) ? a : null;
    }

    // ---- HTTP plumbing

    static class Answer extends RuntimeException {
        final int status;
        final byte[] body;
        final String type;

        Answer(int status, Object body) {
            this(status, body.toString(), "application/json; charset=utf-8");
        }

        Answer(int status, String body, String type) {
            this(status, body.getBytes(StandardCharsets.UTF_8), type);
        }

        Answer(int status, byte[] body, String type) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    static class Call {
        String method;
        String path;
        Map<String, String> q = new HashMap<>();
        String body = "";
        String auth;

        String p(String name) {
            return q.get(name);
        }

        int i(String name, int def) {
            String v = q.get(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            Call c = new Call();
            c.method = ex.getRequestMethod();
            c.path = ex.getRequestURI().getPath();
            c.auth = ex.getRequestHeaders().getFirst("Authorization");
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            c.body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            parseQuery(ex.getRequestURI().getRawQuery(), c.q);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseQuery(c.body, c.q);
            requests.add(c.method + " " + c.path);
            Object r = route(c);
            answer = r instanceof Answer ? (Answer) r : new Answer(200, r);
        } catch (Answer a) {
            answer = a;
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Answer(500, "{\"error\": \"server_error\"}", "application/json");
        }
        byte[] out = answer.body;
        ex.getResponseHeaders().set("Content-Type", answer.type);
        if (answer.status == 302) ex.getResponseHeaders().set("Location", new String(out, StandardCharsets.UTF_8));
        ex.sendResponseHeaders(answer.status, answer.status == 204 || answer.status == 302 ? -1 : out.length);
        if (answer.status != 204 && answer.status != 302) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
        ex.close();
    }

    private static void parseQuery(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private Object route(Call c) throws JSONException {
        if (c.path.startsWith(API + "/")) return api(c, loginOf(c), c.path.substring(API.length()));
        if (c.path.startsWith("/auth/oauth/")) return oauth(c);
        if (c.path.startsWith("/tv/")) return operator(c);
        throw new Answer(404, new JSONObject().put("error", "not_found"));
    }

    // ---- OAuth and tokens

    private JSONObject issue(String login) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, login);
        refreshTokens.put(refresh, login);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "Bearer").put("expires_in", 3600);
    }

    private Object oauth(Call c) throws JSONException {
        if (c.path.equals("/auth/oauth/token")) {
            String login = null;
            if ("refresh_token".equals(c.p("grant_type")) && c.p("refresh_token") != null) {
                login = refreshTokens.remove(c.p("refresh_token"));
            } else if ("authorization_code".equals(c.p("grant_type")) && c.p("code") != null) {
                login = codes.remove(c.p("code"));
            }
            if (login == null) throw new Answer(400, new JSONObject().put("error", "invalid_grant"));
            return issue(login);
        }
        if (c.path.equals("/auth/oauth/authorize")) {
            JSONObject a = account(c.p("login"), c.p("password"));
            if (a == null) {
                return new Answer(200, "<html><body><form method='get'>"
                        + "<input type='hidden' name='redirect_uri' value='" + c.p("redirect_uri") + "'/>"
                        + "<input name='login'/><input name='password' type='password'/><input type='submit'/>"
                        + "</form></body></html>", "text/html; charset=utf-8");
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, a.getString("login"));
            throw new Answer(302, c.p("redirect_uri") + "?code=" + code, "text/plain");
        }
        throw new Answer(404, new JSONObject().put("error", "not_found"));
    }

    private String loginOf(Call c) throws JSONException {
        String token = c.p("access_token");
        if (c.auth != null && c.auth.startsWith("Bearer ")) token = c.auth.substring(7);
        String login = token == null ? null : accessTokens.get(token);
        if (login == null) throw new Answer(401, new JSONObject().put("error", "unauthorized"));
        return login;
    }

    // ---- the operator's server

    private JSONObject user(Call c) throws JSONException {
        JSONObject body = c.body.startsWith("{") ? new JSONObject(c.body) : new JSONObject();
        JSONObject a = account(c.p("u") != null ? c.p("u") : body.optString("u", null),
                c.p("p") != null ? c.p("p") : body.optString("p", null));
        if (a == null) throw new Answer(403, new JSONObject().put("error", "invalid_login"));
        return a;
    }

    private Object operator(Call c) throws JSONException {
        String path = c.path;
        if (path.equals("/tv/auth.json")) return issue(user(c).getString("login"));
        if (path.equals("/tv/message.json")) {
            JSONObject a = user(c);
            Set<String> g = grants.get(a.getString("login"));
            JSONObject m = a.optJSONObject("message");
            boolean pending = m != null && !confirmations.contains(a.getString("login") + ":" + m.getInt("msg_id"));
            return new JSONObject().put("channellive", g.contains("channellive")).put("etvnetvod", g.contains("etvnetvod"))
                    .put("msg_id", pending ? m.getInt("msg_id") : 0).put("message", pending ? m.getString("text") : "");
        }
        if (path.equals("/tv/message/confirm.json")) {
            JSONObject a = user(c);
            confirmations.add(a.getString("login") + ":" + new JSONObject(c.body).getInt("msg_id"));
            return new JSONObject().put("status", "ok");
        }
        if (path.equals("/tv/update.json")) {
            if (account(c.p("login")) == null) throw new Answer(403, new JSONObject().put("error", "invalid_login"));
            return catalog.getJSONObject("update");
        }
        if (path.startsWith("/tv/files/")) {
            if (!path.substring(10).equals(catalog.getJSONObject("update").getString("file"))) {
                throw new Answer(404, new JSONObject().put("error", "not_found"));
            }
            return new Answer(200, "stand-in update, version " + catalog.getJSONObject("update").getInt("version"),
                    "application/vnd.android.package-archive");
        }
        if (path.matches("/tv/(icons/\\d+\\.png|thumbs/\\d+\\.jpg)")) {
            long id = Long.parseLong(path.replaceAll("\\D", ""));
            if (path.startsWith("/tv/icons/")) liveChannel(id);
            else if (!media.containsKey(id)) throw new Answer(404, new JSONObject().put("error", "not_found"));
            return new Answer(200, placeholder, "image/png");
        }
        if (path.equals("/tv/timezones.json")) {
            return new JSONObject().put("data", new JSONObject().put("timezones", catalog.getJSONArray("timezones"))
                    .put("live_qualities", catalog.getJSONArray("live_qualities")));
        }
        if (path.equals("/tv/settings.json")) {
            JSONObject s = user(c).optJSONObject("settings");
            if (s == null) return data(new JSONArray());
            String name = "";
            JSONArray q = catalog.getJSONArray("live_qualities");
            for (int i = 0; i < q.length(); i++) {
                if (q.getJSONObject(i).getString("code").equals(s.getString("live_quality"))) name = q.getJSONObject(i).getString("name");
            }
            return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("tz_name", s.getString("tz_name"))
                    .put("live_quality", name).put("live_quality_code", s.getString("live_quality"))));
        }
        if (path.equals("/tv/settings/update.json")) {
            JSONObject body = new JSONObject(c.body);
            user(c).put("settings", new JSONObject().put("tz_name", body.getString("tz_name")).put("live_quality", body.getString("live_quality")));
            return new JSONObject().put("status", "ok");
        }
        if (path.equals("/tv/pult.json")) {
            JSONArray pult = user(c).getJSONArray("pult");
            JSONArray data = new JSONArray();
            for (int i = 0; i < pult.length(); i++) {
                JSONObject p = pult.getJSONObject(i);
                data.put(new JSONObject(p.toString()).put("name", liveChannel(p.getLong("etvnetid")).getString("name")));
            }
            return new JSONObject().put("data", data);
        }
        if (path.equals("/tv/time.json")) {
            user(c);
            JSONArray zones = catalog.getJSONArray("timezones");
            JSONArray data = new JSONArray();
            for (int i = 0; i < zones.length(); i++) {
                String tz = zones.getJSONObject(i).getString("tz_name");
                data.put(new JSONObject().put("tz_name", tz).put("time", format("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone(tz), new Date())));
            }
            return new JSONObject().put("data", data);
        }
        if (path.equals("/tv/widget.html")) {
            return new Answer(200, "<html><body style='color:#fff'>" + format("dd.MM.yyyy HH:mm", SERVER_ZONE, new Date())
                    + "</body></html>", "text/html; charset=utf-8");
        }
        throw new Answer(404, new JSONObject().put("error", "not_found"));
    }

    // ---- the ETVnet API

    private Object api(Call c, String login, String path) throws JSONException {
        String[] s = path.replaceAll("\\.json$", "").substring(1).split("/");
        if (path.equals("/hardcoded/message.json")) return data(catalog.getJSONObject("hardcoded_message"));
        if (!s[0].equals("video") || s.length < 2) throw new Answer(404, new JSONObject().put("error", "not_found"));
        if (s[1].equals("channels")) return data(catalog.getJSONArray("channels"));
        if (s[1].equals("genres")) return genres(c);
        if (s[1].equals("bookmarks")) return bookmarks(c, login, s);
        if (s[1].equals("live")) return live(c, login, s);
        if (s[1].equals("media")) return media(c, login, s);
        throw new Answer(404, new JSONObject().put("error", "not_found"));
    }

    private static JSONObject data(Object data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    private Object bookmarks(Call c, String login, String[] s) throws JSONException {
        Set<Long> marks = bookmarks.get(login);
        JSONArray folders = account(login).getJSONArray("bookmark_folders");
        if (s.length == 3 && s[2].equals("folders")) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < folders.length(); i++) {
                JSONObject f = folders.getJSONObject(i);
                out.put(new JSONObject().put("id", f.getLong("id")).put("title", f.getString("title"))
                        .put("items_count", f.getJSONArray("items").length()));
            }
            return data(new JSONObject().put("folders", out));
        }
        if (s.length == 3 && s[2].equals("items")) return page(c, login, select(marks), "bookmarks");
        if (s.length == 5 && s[2].equals("folders")) {
            for (int i = 0; i < folders.length(); i++) {
                if (folders.getJSONObject(i).getString("id").equals(s[3])) return page(c, login, select(ids(folders.getJSONObject(i).getJSONArray("items"))), "bookmarks");
            }
        }
        if (s.length == 4 && s[2].equals("items")) {
            Long id = Long.valueOf(s[3]);
            if (c.method.equals("POST")) {
                marks.add(id);
                throw new Answer(201, new JSONObject().put("status", "created"));
            }
            if (c.method.equals("DELETE")) {
                marks.remove(id);
                throw new Answer(204, "", "text/plain");
            }
            if (marks.contains(id)) return data(json(media.get(id), login));
        }
        throw new Answer(404, new JSONObject().put("error", "not_found"));
    }

    private Object genres(Call c) throws JSONException {
        List<JSONObject> base = "yes".equals(c.p("today")) ? newArrivals() : topLevel();
        JSONArray genres = catalog.getJSONArray("genres");
        JSONArray out = new JSONArray();
        for (int i = 0; i < genres.length(); i++) {
            JSONObject g = genres.getJSONObject(i);
            if (!String.valueOf(g.opt("parent")).equals(String.valueOf(c.q.containsKey("parent") ? c.p("parent") : null))) continue;
            int count = 0;
            for (JSONObject m : base) {
                if (ids(m.getJSONArray("genres")).contains(g.getLong("id"))
                        && (c.p("channel") == null || c.p("channel").equals(m.getString("channel")))) count++;
            }
            out.put(new JSONObject().put("id", g.getLong("id")).put("name", g.getString("name")).put("count", count));
        }
        return data(out);
    }

    private Object media(Call c, String login, String[] s) throws JSONException {
        String mode = s.length > 2 ? s[2] : "";
        List<JSONObject> list;
        switch (mode) {
            case "best": list = sorted(topLevel(), "rating", true); break;
            case "top": list = sorted(newArrivals(), "rating", true); break;
            case "newest": list = sorted(topLevel(), "on_air", true); break;
            case "now_watched": list = sorted(topLevel(), "views", true); break;
            case "etvslider": list = flagged("editors"); break;
            case "newmedias": list = flagged("featured"); break;
            case "recommend": list = unwatched(sorted(topLevel(), "rating", true)); break;
            case "history": list = watched(); break;
            case "search": list = search(c.p("q")); break;
            case "archive": list = filter(topLevel(), null, s.length > 3 ? s[3] : null); break;
            case "new_arrivals": list = filter(newArrivals(), null, s.length > 3 ? s[3] : null); break;
            case "channel":
                list = filter(s[4].equals("new_arrivals") ? newArrivals() : topLevel(), s[3], s.length > 5 ? s[5] : null);
                break;
            default:
                JSONObject m = media.get(Long.valueOf(mode));
                if (m == null) throw new Answer(404, new JSONObject().put("error", "not_found"));
                if (s.length == 3) return data(json(m, login));
                if (s[3].equals("children")) return page(c, login, sorted(children(m.getLong("id")), c.p("order_by"), "desc".equals(c.p("dir"))), "children");
                if (s[3].equals("fivestar")) {
                    JSONArray mark = m.getJSONArray("mark");
                    m.put("mark", new JSONArray().put(mark.getInt(0) + 1).put(mark.getInt(1) + c.i("rate", 0)));
                    return data(mark(m));
                }
                if (!s[3].equals("watch") && !s[3].equals("preview")) throw new Answer(404, new JSONObject().put("error", "not_found"));
                if (s[3].equals("watch")) watchStatus.put(m.getLong("id"), 1);
                return data(new JSONObject().put("url", base() + "/stream/" + s[3] + "/" + m.getLong("id") + "." + c.p("format")
                        + "?bitrate=" + c.p("bitrate") + "&protocol=" + c.p("protocol") + "&server=" + ("1".equals(c.p("other_server")) ? 2 : 1)));
        }
        if (!mode.equals("search") && !mode.equals("history") && c.q.containsKey("order_by")) {
            list = letter(sorted(list, c.p("order_by"), !"asc".equals(c.p("dir"))), c.p("first_letter"));
        }
        return page(c, login, list, "media");
    }

    private Object live(Call c, String login, String[] s) throws JSONException {
        JSONArray channels = catalog.getJSONArray("live_channels");
        if (s.length == 3 && s[2].equals("category")) return data(catalog.getJSONArray("live_categories"));
        if (s.length >= 3 && (s[2].equals("channels") || s[2].equals("category"))) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < channels.length(); i++) {
                JSONObject ch = liveJson(channels.getJSONObject(i), login, c.i("offset", 0));
                if (s[2].equals("category") && !channels.getJSONObject(i).getString("category").equals(s[3])) continue;
                if ("1".equals(c.p("allowed_only")) && ch.getInt("allowed") == 0) continue;
                out.put(ch);
            }
            return data(out);
        }
        if (s.length == 4 && s[2].equals("schedule")) return data(schedule(liveChannel(Long.valueOf(s[3])), c.p("date"), new Date(System.currentTimeMillis() + c.i("offset", 0) * 3600000L), zone(login)));
        if (s.length == 4 && s[2].equals("watch")) {
            JSONObject ch = liveJson(liveChannel(Long.valueOf(s[3])), login, 0);
            if (ch.getInt("allowed") == 0) return new JSONObject().put("error", "channel_not_allowed");
            String bitrate = c.p("bitrate") != null ? c.p("bitrate") : c.p("quality");
            return data(new JSONObject().put("url", base() + "/stream/live/" + s[3] + ".m3u8?format=" + c.p("format") + "&bitrate=" + bitrate
                    + "&tz=" + c.p("tz") + "&offset=" + c.i("offset", 0)));
        }
        if (s.length == 4 && s[3].equals("favorite")) {
            Long id = liveChannel(Long.valueOf(s[2])).getLong("id");
            if (c.method.equals("POST")) {
                favorites.get(login).add(id);
                throw new Answer(201, new JSONObject().put("status", "created"));
            }
            favorites.get(login).remove(id);
            throw new Answer(204, "", "text/plain");
        }
        if (s.length == 3) return data(liveJson(liveChannel(Long.valueOf(s[2])), login, c.i("offset", 0)));
        throw new Answer(404, new JSONObject().put("error", "not_found"));
    }

    // ---- catalog queries

    private JSONObject liveChannel(long id) throws JSONException {
        JSONArray channels = catalog.getJSONArray("live_channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getLong("id") == id) return channels.getJSONObject(i);
        }
        throw new Answer(404, new JSONObject().put("error", "not_found"));
    }

    private JSONObject liveJson(JSONObject ch, String login, int offset) throws JSONException {
        JSONArray files = new JSONArray();
        JSONArray bitrates = ch.getJSONArray("bitrates");
        for (int i = 0; i < bitrates.length(); i++) files.put(new JSONObject().put("format", "mp4").put("bitrate", bitrates.getInt(i)));
        JSONObject current = null;
        Date at = new Date(System.currentTimeMillis() + offset * 3600000L);
        JSONArray today = schedule(ch, null, at, zone(login));
        for (int i = 0; i < today.length(); i++) {
            if (today.getJSONObject(i).getBoolean("current_show")) current = today.getJSONObject(i);
        }
        return new JSONObject().put("id", ch.getLong("id")).put("name", ch.getString("name"))
                .put("icon", base() + "/tv/icons/" + ch.getLong("id") + ".png")
                .put("allowed", grants.get(login).contains(ch.getString("package")) ? 1 : 0)
                .put("favorite", favorites.get(login).contains(ch.getLong("id"))).put("live_format", ch.getString("live_format"))
                .put("files", files).put("schedule", true).put("allowed_schedule_offset_before", 24 * 3600)
                .put("allowed_schedule_offset_after", 0).put("current_show", current == null ? JSONObject.NULL : current);
    }

    /** The user's saved zone; the server's where there is no user or no saved setting. */
    private TimeZone zone(String login) throws JSONException {
        JSONObject a = account(login);
        JSONObject s = a == null ? null : a.optJSONObject("settings");
        return s == null ? SERVER_ZONE : TimeZone.getTimeZone(s.getString("tz_name"));
    }

    /** The channel's day plan on the given date (default today), times in the given zone; "at" is now. */
    private JSONArray schedule(JSONObject ch, String date, Date at, TimeZone zone) throws JSONException {
        if (date == null) date = format("yyyy-MM-dd", zone, at);
        String now = format("yyyy-MM-dd'T'HH:mm:ss", zone, at);
        JSONArray plan = ch.getJSONArray("schedule");
        JSONArray out = new JSONArray();
        for (int i = 0; i < plan.length(); i++) {
            JSONArray item = plan.getJSONArray(i);
            String start = date + "T" + item.getString(0) + ":00";
            String finish = date + "T" + item.getString(1) + ":00";
            out.put(new JSONObject().put("name", item.getString(2)).put("title", item.getString(2)).put("rating", "0")
                    .put("start_time", start).put("finish_time", finish)
                    .put("current_show", start.compareTo(now) <= 0 && now.compareTo(finish) < 0));
        }
        return out;
    }

    private static String format(String pattern, TimeZone zone, Date date) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f.format(date);
    }

    private static Set<Long> ids(JSONArray array) throws JSONException {
        Set<Long> out = Collections.synchronizedSet(new java.util.LinkedHashSet<Long>());
        for (int i = 0; i < array.length(); i++) out.add(array.getLong(i));
        return out;
    }

    private List<JSONObject> topLevel() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : media.values()) if (!m.has("parent")) out.add(m);
        return out;
    }

    private List<JSONObject> children(long parent) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : media.values()) if (m.optLong("parent") == parent) out.add(m);
        return out;
    }

    private List<JSONObject> select(Set<Long> ids) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Long id : ids) if (media.containsKey(id)) out.add(media.get(id));
        return out;
    }

    private List<JSONObject> flagged(String flag) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : topLevel()) if (m.optBoolean(flag)) out.add(m);
        return out;
    }

    /** New arrivals: shown within 30 days before the catalog's latest show. */
    private List<JSONObject> newArrivals() throws JSONException {
        String latest = "";
        for (JSONObject m : topLevel()) if (m.getString("on_air").compareTo(latest) > 0) latest = m.getString("on_air");
        String from = format("yyyy-MM-dd HH:mm:ss", SERVER_ZONE, new Date(parse(latest).getTime() - 30L * 24 * 3600000));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : topLevel()) if (m.getString("on_air").compareTo(from) >= 0) out.add(m);
        return out;
    }

    private static Date parse(String onAir) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(SERVER_ZONE);
            return f.parse(onAir);
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<JSONObject> watched() throws JSONException {
        return select(new java.util.LinkedHashSet<>(watchStatus.keySet()));
    }

    private List<JSONObject> unwatched(List<JSONObject> list) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : list) if (!watchStatus.containsKey(m.getLong("id"))) out.add(m);
        return out;
    }

    private List<JSONObject> search(String q) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        String needle = q == null ? "" : q.toLowerCase(Locale.ROOT);
        for (JSONObject m : topLevel()) {
            if ((m.getString("name") + " " + m.getString("description")).toLowerCase(Locale.ROOT).contains(needle)) out.add(m);
        }
        return out;
    }

    private List<JSONObject> filter(List<JSONObject> list, String channel, String genre) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : list) {
            if (channel != null && !channel.equals(m.getString("channel"))) continue;
            if (genre != null && !ids(m.getJSONArray("genres")).contains(Long.valueOf(genre))) continue;
            out.add(m);
        }
        return out;
    }

    /** first_letter: "" or none for all, EN for Latin, NUM for digits, else that initial. */
    private static List<JSONObject> letter(List<JSONObject> list, String letter) throws JSONException {
        if (letter == null || letter.isEmpty()) return list;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : list) {
            char first = Character.toUpperCase(m.getString("name").charAt(0));
            boolean match = letter.equals("EN") ? first >= 'A' && first <= 'Z'
                    : letter.equals("NUM") ? Character.isDigit(first) : letter.equalsIgnoreCase(String.valueOf(first));
            if (match) out.add(m);
        }
        return out;
    }

    /** order_by: on_air, simple_name, precalc_rating, sort_by_star, series_num, or a catalog field. */
    private static List<JSONObject> sorted(List<JSONObject> list, String field, final boolean desc) throws JSONException {
        if (field == null) return list;
        final String key = field.equals("simple_name") ? "name" : field.equals("precalc_rating") ? "rating" : field;
        List<JSONObject> out = new ArrayList<>(list);
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                try {
                    int r = key.equals("sort_by_star") ? Double.compare(stars(a), stars(b)) : compareValues(a.opt(key), b.opt(key));
                    return desc ? -r : r;
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return out;
    }

    /** Votes and their mean mark, 0 to 10; the catalog keeps the count and the sum. */
    private static JSONObject mark(JSONObject m) throws JSONException {
        return new JSONObject().put("count", m.getJSONArray("mark").getInt(0)).put("total", Math.round(stars(m)));
    }

    private static double stars(JSONObject m) throws JSONException {
        JSONArray mark = m.getJSONArray("mark");
        return mark.getInt(0) == 0 ? 0 : (double) mark.getInt(1) / mark.getInt(0);
    }

    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private JSONObject page(Call c, String login, List<JSONObject> list, String key) throws JSONException {
        int perPage = c.i("per_page", 20);
        int pages = Math.max(1, (list.size() + perPage - 1) / perPage);
        int page = Math.min(Math.max(1, c.i("page", 1)), pages);
        int start = (page - 1) * perPage;
        int end = Math.min(list.size(), start + perPage);
        JSONArray items = new JSONArray();
        for (JSONObject m : list.subList(start, end)) items.put(json(m, login));
        JSONObject pagination = new JSONObject().put("count", list.size()).put("page", page).put("start", start + 1)
                .put("end", end).put("per_page", perPage).put("pages", pages)
                .put("has_next", page < pages).put("has_previous", page > 1);
        return data(new JSONObject().put("pagination", pagination).put(key, items));
    }

    private JSONObject json(JSONObject m, String login) throws JSONException {
        long id = m.getLong("id");
        JSONObject channel = null;
        JSONArray channels = catalog.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString("id").equals(m.getString("channel"))) channel = channels.getJSONObject(i);
        }
        JSONArray files = new JSONArray();
        boolean container = m.optInt("episodes") > 0;
        for (int br : new int[]{400, 800, 1200}) files.put(new JSONObject().put("format", m.optBoolean("wmv") ? "wmv" : "mp4").put("bitrate", br));
        String genreName = "";
        JSONArray genres = catalog.getJSONArray("genres");
        for (int i = 0; i < genres.length(); i++) {
            if (genres.getJSONObject(i).getLong("id") == m.getJSONArray("genres").getLong(0)) genreName = genres.getJSONObject(i).getString("name");
        }
        return new JSONObject().put("id", id).put("name", m.getString("name")).put("short_name", m.getString("name"))
                .put("description", m.getString("description")).put("rating", m.getInt("rating"))
                .put("duration", m.getInt("duration")).put("year", m.getInt("year")).put("thumb", base() + "/tv/thumbs/" + id + ".jpg")
                .put("series_num", m.optInt("series_num")).put("on_air", m.getString("on_air"))
                .put("watch_status", watchStatus.containsKey(id) ? watchStatus.get(id) : 0)
                .put("parent", m.has("parent") ? m.get("parent") : JSONObject.NULL)
                .put("channel", channel).put("mark", mark(m))
                .put("tag", genreName).put("type", container ? "Container" : "MediaObject")
                .put("children_count", m.optInt("episodes")).put("files", files);
    }
}
