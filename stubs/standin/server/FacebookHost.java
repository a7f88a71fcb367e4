// Stand-in for Facebook's servers as the app's Facebook SDK reaches them (through TlsTunnel): a plain
// sign-in and share service, not Facebook. Its login dialog (m.facebook.com/<version>/dialog/oauth) signs in
// a seeded player who has a Facebook id with their email and password and sends the SDK on to its redirect
// with an access token made here; the Graph API (graph.facebook.com) answers with that token the player's
// id, name, email, gender and age range, the token's permissions, and batches of those; the feed dialog
// keeps the post it is given (link, name, message) and sends the SDK on to its success redirect.
package standin.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHost {
    static final String GRAPH = "graph.facebook.com", DIALOGS = "m.facebook.com";
    private static final long TOKEN_SECONDS = 60L * 24 * 3600;
    /** Facebook's age_range lower bounds for the app's age groups 0..8 (State.ageGroupOf reads them back). */
    private static final int[] AGE_FROM = {0, 13, 18, 21, 25, 35, 45, 55, 65};

    private final State state;
    private final List<JSONObject> users;
    private final String appId;
    /** access token -> the stand-in user's id */
    private final Map<String, Integer> tokens = new HashMap<>();
    /** the stand-in user's id -> the permissions granted to the app */
    private final Map<Integer, Set<String>> grants = new HashMap<>();
    private final List<JSONObject> posts = new ArrayList<>();

    FacebookHost(State state, JSONObject app, List<JSONObject> users) {
        this.state = state;
        this.users = users;
        appId = app == null ? "" : app.optString("id");
    }

    /** The posts made through the feed dialog, oldest first. */
    public List<JSONObject> posts() {
        synchronized (state) {
            return new ArrayList<>(posts);
        }
    }

    // ---------------------------------------------------------------- dialogs (m.facebook.com)

    BackendServer.Reply dialog(BackendServer.Request r) {
        synchronized (state) {
            String path = r.path.replaceFirst("^/v\\d+\\.\\d+/", "/");
            boolean post = "POST".equals(r.method);
            if (path.equals("/dialog/oauth")) return post ? signIn(r) : signInPage(r, null);
            if (path.equals("/dialog/feed")) return post ? share(r) : sharePage(r);
            return BackendServer.Reply.html(404, "<p>This page isn't available.</p>");
        }
    }

    private BackendServer.Reply signInPage(BackendServer.Request r, String message) {
        if (!appId.equals(r.get("client_id"))) return BackendServer.Reply.html(400, "<p>Unknown app " + State.esc(String.valueOf(r.get("client_id"))) + ".</p>");
        JSONObject u = userOfToken(r.get("access_token"));
        String fields = u != null ? "<p>Continue as " + State.esc(u.optString("name")) + "</p>"
                : "<p><label>Email <input name=\"email\" type=\"email\"></label></p><p><label>Password <input name=\"pass\" type=\"password\"></label></p>";
        return BackendServer.Reply.html(200, (message == null ? "" : "<p>" + State.esc(message) + "</p>")
                + "<h1>Log in to use your Facebook account with the app</h1><p>It asks for: " + State.esc(String.valueOf(r.get("scope"))) + "</p>"
                + form(r, "email", "pass") + fields + "<p><button>OK</button></p></form>");
    }

    /** The sign-in form's answer: the player by email and password (or the token the dialog was given), a new token. */
    private BackendServer.Reply signIn(BackendServer.Request r) {
        if (!appId.equals(r.get("client_id"))) return signInPage(r, null);
        JSONObject u = userOfToken(r.get("access_token"));
        if (u == null) {
            String email = r.get("email"), pass = r.get("pass");
            u = State.find(users, x -> !x.optString("fbId").isEmpty() && x.optString("email").equalsIgnoreCase(String.valueOf(email).trim()));
            if (u == null || !u.optString("password").equals(pass)) return signInPage(r, "Wrong email or password.");
        }
        Set<String> granted = grants.computeIfAbsent(u.optInt("id"), k -> new LinkedHashSet<>(Arrays.asList("public_profile")));
        for (String p : (r.get("scope") == null ? "" : r.get("scope")).split(",")) if (!p.trim().isEmpty()) granted.add(p.trim());
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.optInt("id"));
        return BackendServer.Reply.redirect(r.get("redirect_uri") + "#access_token=" + token + "&expires_in=" + TOKEN_SECONDS
                + "&granted_scopes=" + enc(String.join(",", granted)) + "&e2e=" + enc(String.valueOf(r.get("e2e"))));
    }

    private BackendServer.Reply sharePage(BackendServer.Request r) {
        if (userOfToken(r.get("access_token")) == null) return BackendServer.Reply.html(401, "<p>Please log in to Facebook first.</p>");
        return BackendServer.Reply.html(200, "<h1>Share on Facebook</h1><p>" + State.esc(String.valueOf(r.get("message"))) + "</p><p><a href=\""
                + State.esc(String.valueOf(r.get("link"))) + "\">" + State.esc(String.valueOf(r.get("name"))) + "</a></p>"
                + form(r) + "<p><button>Post</button></p></form>");
    }

    /** The feed dialog's Post: the post is kept, the SDK goes on to its redirect with the post's id. */
    private BackendServer.Reply share(BackendServer.Request r) {
        JSONObject u = userOfToken(r.get("access_token"));
        if (u == null || !appId.equals(r.get("app_id"))) return BackendServer.Reply.html(401, "<p>Please log in to Facebook first.</p>");
        JSONObject p = new JSONObject();
        State.put(p, "id", u.optString("fbId") + "_" + (posts.size() + 1));
        State.put(p, "from", u.optString("fbId"));
        for (String k : new String[]{"link", "name", "message", "caption", "description", "picture"})
            State.put(p, k, r.get(k) == null ? "" : r.get(k));
        State.put(p, "time", System.currentTimeMillis());
        posts.add(p);
        return BackendServer.Reply.redirect(r.get("redirect_uri") + "?post_id=" + enc(p.optString("id")));
    }

    /** A form that posts back to the dialog with its parameters, but the named ones, as hidden fields. */
    private static String form(BackendServer.Request r, String... left) {
        StringBuilder f = new StringBuilder("<form method=\"post\" action=\"" + State.esc(r.path) + "\">");
        for (Map.Entry<String, String> e : r.params.entrySet())
            if (!Arrays.asList(left).contains(e.getKey()))
                f.append("<input type=\"hidden\" name=\"").append(State.esc(e.getKey())).append("\" value=\"").append(State.esc(e.getValue())).append("\">");
        return f.toString();
    }

    // ---------------------------------------------------------------- Graph API (graph.facebook.com)

    BackendServer.Reply graph(BackendServer.Request r) {
        synchronized (state) {
            String path = r.path.replaceFirst("^/v\\d+\\.\\d+(/|$)", "/");
            if (path.equals("/") && "POST".equals(r.method) && r.get("batch") != null) return batch(r.get("batch"));
            return graphCall(r.method, path, r.params);
        }
    }

    private BackendServer.Reply graphCall(String method, String path, Map<String, String> params) {
        if (!path.equals("/me") && !path.equals("/me/permissions"))
            return graphError(400, "Unsupported " + method.toLowerCase() + " request: " + path, "GraphMethodException", 100);
        JSONObject u = userOfToken(params.get("access_token"));
        if (u == null) return graphError(400, "Invalid OAuth access token.", "OAuthException", 190);
        if (path.equals("/me/permissions")) {
            JSONArray data = new JSONArray();
            for (String p : grants.get(u.optInt("id"))) {
                JSONObject o = new JSONObject();
                State.put(o, "permission", p);
                State.put(o, "status", "granted");
                data.put(o);
            }
            JSONObject o = new JSONObject();
            State.put(o, "data", data);
            return BackendServer.Reply.json(200, o);
        }
        return BackendServer.Reply.json(200, me(u, params.get("fields")));
    }

    /** The player as the Graph API gives them: the asked fields (id and name without "fields"). */
    private JSONObject me(JSONObject u, String fields) {
        JSONObject all = new JSONObject();
        State.put(all, "id", u.optString("fbId"));
        State.put(all, "name", u.optString("name"));
        if (grants.get(u.optInt("id")).contains("email")) State.put(all, "email", u.optString("email"));
        String g = u.optString("gender");
        if (g.equals("m") || g.equals("f")) State.put(all, "gender", g.equals("m") ? "male" : "female");
        int group = u.optInt("ageGroup", -1);
        if (group >= 0 && group < AGE_FROM.length) {
            JSONObject range = new JSONObject();
            State.put(range, "min", AGE_FROM[group]);
            if (group + 1 < AGE_FROM.length) State.put(range, "max", AGE_FROM[group + 1] - 1);
            State.put(all, "age_range", range);
        }
        JSONObject out = new JSONObject();
        for (String f : (fields == null ? "id,name" : fields).split(",")) {
            Object v = all.opt(f.trim());
            if (v != null) State.put(out, f.trim(), v);
        }
        if (!out.has("id")) State.put(out, "id", all.optString("id"));
        return out;
    }

    /** A batch: each entry's relative_url answered as its own call, its reply as {code, body}. */
    private BackendServer.Reply batch(String json) {
        JSONArray entries, out = new JSONArray();
        try {
            entries = new JSONArray(json);
        } catch (JSONException e) {
            return graphError(400, "The batch parameter must be a JSON array.", "GraphBatchException", 190);
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            String url = e == null ? "" : e.optString("relative_url");
            Map<String, String> params = new HashMap<>();
            int q = url.indexOf('?');
            BackendServer.parseQuery(q < 0 ? null : url.substring(q + 1), params, true);
            String path = ("/" + (q < 0 ? url : url.substring(0, q))).replaceFirst("^//", "/").replaceFirst("^/v\\d+\\.\\d+(/|$)", "/");
            BackendServer.Reply reply = graphCall(e == null ? "GET" : e.optString("method", "GET"), path, params);
            JSONObject o = new JSONObject();
            State.put(o, "code", reply.status);
            State.put(o, "body", new String(reply.body, StandardCharsets.UTF_8));
            out.put(o);
        }
        return BackendServer.Reply.json(200, out);
    }

    private static BackendServer.Reply graphError(int status, String message, String type, int code) {
        JSONObject e = new JSONObject();
        State.put(e, "message", message);
        State.put(e, "type", type);
        State.put(e, "code", code);
        JSONObject o = new JSONObject();
        State.put(o, "error", e);
        return BackendServer.Reply.json(status, o);
    }

    private JSONObject userOfToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : State.find(users, u -> u.optInt("id") == id);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
