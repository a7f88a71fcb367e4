// Stand-in for Parse's REST API (api.parse.com/1/) as the app's Parse SDK reaches it (through TlsTunnel), for
// the app's push registration: objects saved to classes/<name> (the installation with its channels, the user's
// fields, the installation's user pointer), the login at users with authData (anonymous) and, at logout, the
// user's deletion; kept in memory with the object ids and session tokens made here. Requests need the app's id
// and client key from seed.json.
package standin.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseHost {
    static final String HOST = "api.parse.com";
    private static final int OBJECT_NOT_FOUND = 101, INVALID_JSON = 107, SESSION_MISSING = 206;

    private final State state;
    private final String appId, clientKey;
    /** class name -> its objects */
    private final Map<String, List<JSONObject>> classes = new HashMap<>();
    /** session token -> the _User's objectId */
    private final Map<String, String> sessions = new HashMap<>();

    ParseHost(State state, JSONObject app) {
        this.state = state;
        appId = app == null ? "" : app.optString("applicationId");
        clientKey = app == null ? "" : app.optString("clientKey");
    }

    /** The saved objects of a class, as stored. */
    public List<JSONObject> objects(String className) {
        synchronized (state) {
            return new ArrayList<>(classes.getOrDefault(className, new ArrayList<>()));
        }
    }

    BackendServer.Reply rest(BackendServer.Request r) {
        synchronized (state) {
            if (!appId.equals(r.headers.get("x-parse-application-id")) || !clientKey.equals(r.headers.get("x-parse-client-key")))
                return BackendServer.Reply.json(401, State.error(0, "unauthorized"));
            JSONObject body;
            try {
                body = r.body.isEmpty() ? new JSONObject() : new JSONObject(r.body);
            } catch (JSONException e) {
                return BackendServer.Reply.json(400, State.error(INVALID_JSON, "invalid JSON"));
            }
            String[] seg = r.path.replaceFirst("^/1/", "").split("/");
            if (seg.length == 1 && seg[0].equals("users") && "POST".equals(r.method)) return logIn(body);
            if (seg.length == 2 && seg[0].equals("classes") && "POST".equals(r.method)) return create(seg[1], body);
            if (seg.length == 3 && seg[0].equals("classes") && "PUT".equals(r.method))
                return update(seg[1], seg[2], body, r.headers.get("x-parse-session-token"));
            if (seg.length == 3 && seg[0].equals("classes") && "DELETE".equals(r.method))
                return delete(seg[1], seg[2], r.headers.get("x-parse-session-token"));
            return BackendServer.Reply.json(404, State.error(OBJECT_NOT_FOUND, "unknown address " + r.method + " " + r.path));
        }
    }

    /** Login with authData: the user linked to the same service id, else a new one (201). */
    private BackendServer.Reply logIn(JSONObject body) {
        JSONObject authData = body.optJSONObject("authData");
        if (authData == null || !authData.keys().hasNext()) return BackendServer.Reply.json(400, State.error(INVALID_JSON, "authData missing"));
        String service = authData.keys().next();
        String id = authData.optJSONObject(service) == null ? "" : authData.optJSONObject(service).optString("id");
        JSONObject user = State.find(list("_User"), u -> u.optJSONObject("authData") != null
                && u.optJSONObject("authData").optJSONObject(service) != null
                && id.equals(u.optJSONObject("authData").optJSONObject(service).optString("id")));
        boolean created = user == null;
        if (created) {
            user = newObject("_User");
            State.put(user, "username", UUID.randomUUID().toString().replace("-", "").substring(0, 25));
            State.put(user, "authData", authData);
        }
        String token = UUID.randomUUID().toString().replace("-", ""); // a legacy session: the SDK asked for no revocable one
        sessions.put(token, user.optString("objectId"));
        JSONObject reply;
        try {
            reply = new JSONObject(user.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        State.put(reply, "sessionToken", token);
        return BackendServer.Reply.json(created ? 201 : 200, reply);
    }

    /** POST classes/<name>; an installation with a known installationId is that one, updated. */
    private BackendServer.Reply create(String className, JSONObject ops) {
        JSONObject o = className.equals("_Installation") && ops.has("installationId")
                ? State.find(list(className), x -> ops.optString("installationId").equals(x.optString("installationId"))) : null;
        boolean created = o == null;
        if (created) o = newObject(className);
        apply(o, ops);
        JSONObject reply = new JSONObject();
        State.put(reply, "objectId", o.optString("objectId"));
        State.put(reply, "createdAt", o.optString("createdAt"));
        return BackendServer.Reply.json(created ? 201 : 200, reply);
    }

    /** PUT classes/<name>/<id>; a _User only with its own session token. */
    private BackendServer.Reply update(String className, String objectId, JSONObject ops, String sessionToken) {
        JSONObject o = State.find(list(className), x -> objectId.equals(x.optString("objectId")));
        if (o == null) return BackendServer.Reply.json(404, State.error(OBJECT_NOT_FOUND, "object not found for update"));
        if (className.equals("_User") && !objectId.equals(sessions.get(sessionToken)))
            return BackendServer.Reply.json(400, State.error(SESSION_MISSING, "cannot modify user " + objectId));
        apply(o, ops);
        JSONObject reply = new JSONObject();
        State.put(reply, "updatedAt", o.optString("updatedAt"));
        return BackendServer.Reply.json(200, reply);
    }

    /** DELETE classes/<name>/<id>; a _User only with its own session token, which ends with it. */
    private BackendServer.Reply delete(String className, String objectId, String sessionToken) {
        JSONObject o = State.find(list(className), x -> objectId.equals(x.optString("objectId")));
        if (o == null) return BackendServer.Reply.json(404, State.error(OBJECT_NOT_FOUND, "object not found for delete"));
        if (className.equals("_User") && !objectId.equals(sessions.get(sessionToken)))
            return BackendServer.Reply.json(400, State.error(SESSION_MISSING, "cannot delete user " + objectId));
        list(className).remove(o);
        sessions.values().removeIf(objectId::equals);
        return BackendServer.Reply.json(200, new JSONObject());
    }

    /** Plain values are set (pointers as given); {"__op": "AddUnique"} adds the objects the list lacks. */
    private static void apply(JSONObject o, JSONObject ops) {
        for (Iterator<String> it = ops.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equals("objectId") || k.equals("createdAt") || k.equals("updatedAt")) continue;
            JSONObject op = ops.optJSONObject(k);
            if (op == null || !op.optString("__op").equals("AddUnique")) {
                State.put(o, k, ops.opt(k));
                continue;
            }
            JSONArray list = o.optJSONArray(k) == null ? new JSONArray() : o.optJSONArray(k), given = op.optJSONArray("objects");
            for (int i = 0; given != null && i < given.length(); i++) {
                boolean has = false;
                for (int j = 0; j < list.length(); j++) has |= String.valueOf(list.opt(j)).equals(String.valueOf(given.opt(i)));
                if (!has) list.put(given.opt(i));
            }
            State.put(o, k, list);
        }
        State.put(o, "updatedAt", now());
    }

    private JSONObject newObject(String className) {
        JSONObject o = new JSONObject();
        State.put(o, "objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10));
        State.put(o, "createdAt", now());
        State.put(o, "updatedAt", now());
        list(className).add(o);
        return o;
    }

    private List<JSONObject> list(String className) {
        return classes.computeIfAbsent(className, k -> new ArrayList<>());
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
