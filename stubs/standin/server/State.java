// Stand-in for the app's backend: the in-memory state (seeded from seed.json), every API call's rules
// and the JSON replies, whose key names are the ones the app's res/values/projections.xml reads.
package standin.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {
    static final int NORMAL = 1, QUIZ = 2, PREDICTION = 3, KEY = 5, INFO = 6, QUIZREPEAT = 7, POLL = 8, CODE = 9;
    static final int HI5 = 1, VOUCH = 2, DOUBT = 3, EASY = 4, HARD = 5, LOL = 6;
    static final String SECRET = "liveplay-standin-secret";

    private final String base;
    private final JSONObject bundle;
    private final List<JSONObject> quests, playerTypes, categories, users, challenges, accepts, claims, comments,
            votes, follows, peers, notifications, hidden = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    /** Facebook's and Parse's servers, as the app's SDKs reach them. */
    public final FacebookHost facebook;
    public final ParseHost parse;
    private int nextId = 1000;

    public static JSONObject readSeed(File f) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + f + ": " + e.getMessage(), e);
        }
    }

    State(JSONObject seed, String base) {
        this.base = base;
        bundle = seed.optJSONObject("bundle");
        quests = list(seed, "quests");
        playerTypes = list(seed, "playerTypes");
        categories = list(seed, "categories");
        users = list(seed, "users");
        challenges = list(seed, "challenges");
        accepts = list(seed, "accepts");
        claims = list(seed, "claims");
        comments = list(seed, "comments");
        votes = list(seed, "votes");
        follows = list(seed, "follows");
        peers = list(seed, "peers");
        notifications = list(seed, "notifications");
        facebook = new FacebookHost(this, seed.optJSONObject("facebookApp"), users);
        parse = new ParseHost(this, seed.optJSONObject("parseApp"));
        JSONObject s = seed.optJSONObject("sessions");
        if (s != null) for (Iterator<String> it = s.keys(); it.hasNext(); ) {
            String k = it.next();
            sessions.put(k, s.optInt(k));
        }
    }

    /** Seed lists; "minutesAgo" becomes an absolute "time". */
    private static List<JSONObject> list(JSONObject seed, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = seed.optJSONArray(key);
        long now = System.currentTimeMillis();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            put(o, "time", now - o.optLong("minutesAgo") * 60000L);
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- routing

    private static final List<String> OBJECTS = Arrays.asList("bundles", "games", "categories", "challenges", "accepts",
            "claims", "users", "achievements", "store", "purchases", "comments", "score", "followers", "following",
            "featured", "validator", "notifications", "unread", "widget", "peer");

    /** Answers one /api/... request. */
    public synchronized JSONObject api(BackendServer.Request r) {
        String p = r.path.substring("/api/".length());
        if (!p.endsWith(".json")) return error(404, "Unknown address " + r.path);
        String[] seg = p.substring(0, p.length() - ".json".length()).split("/");
        Integer session = sessions.get(r.get("session_key"));

        if (seg.length == 1 && seg[0].equals("login")) return login(r);
        if (seg.length == 1 && seg[0].equals("login_api")) return loginApi(r);
        if (session == null) return error(401, "Please log in again.");
        int me = session;

        if (seg.length == 1 && !OBJECTS.contains(seg[0])) {
            String action = seg[0];
            switch (action) {
                case "update_user": case "update_user_first_write": return updateUser(me, r);
                case "accept": return accept(me, r.get("type_id"), true);
                case "unaccept": return accept(me, r.get("type_id"), false);
                case "rate": return rate(me, r);
                case "follow": return follow(me, r.get("type_id"));
                case "comment": return comment(me, r);
                case "claim": return claim(me, r);
                case "delete_claim": return deleteClaim(me, r.get("type_id"));
                case "hide_content": return hide(me, r);
                case "challenge_peer": return challengePeer(me, r);
                default: return error(404, "Unknown action " + action);
            }
        }

        String scope = null, scopeId = null, object, id = null;
        if (seg.length == 1) object = seg[0];
        else if (seg.length == 2 && OBJECTS.contains(seg[1])) { scope = seg[0]; object = seg[1]; }
        else if (seg.length == 2) { object = seg[0]; id = seg[1]; }
        else if (seg.length == 3) { scope = seg[0]; scopeId = seg[1]; object = seg[2]; }
        else if (seg.length == 4) { scope = seg[0]; scopeId = seg[1]; object = seg[2]; id = seg[3]; }
        else return error(404, "Unknown address " + r.path);

        switch (object) {
            case "categories": return categoriesList(r, scope, scopeId);
            case "challenges": return id != null ? challengeObject(me, id) : challengeList(me, r, scope, scopeId);
            case "accepts": return acceptsList(me, r, scopeUser(scope, scopeId, me));
            case "peer": return peerList(me, r, scopeUser(scope, scopeId, me));
            case "claims": return id != null ? claimObject(me, id) : claimList(me, r, scope, scopeId);
            case "comments": return commentList(r, scope, scopeId);
            case "score": return scoreList(r);
            case "users": return id != null ? userObject(me, id) : error(404, "User id missing");
            case "widget": return widget(scopeUser(scope, scopeId, me));
            case "followers": case "following": return followList(me, r, scopeUser(scope, scopeId, me), object.equals("following"));
            case "featured": return featuredList(me, r);
            case "notifications": return notificationList(me, r);
            case "unread": return unreadCount(me);
            default: return error(404, "Not available: " + object);
        }
    }

    /** The user a users/{id}/... address names, else the session's user. */
    private static int scopeUser(String scope, String scopeId, int me) {
        return "users".equals(scope) && scopeId != null ? toInt(scopeId) : me;
    }

    // ---------------------------------------------------------------- session

    private JSONObject login(BackendServer.Request r) {
        if (!SECRET.equals(r.get("secret_key"))) return error(403, "This app is not allowed to log in.");
        String email = r.get("email"), password = r.get("password");
        if (isBlank(email) || isBlank(password)) return error(400, "Please enter your email and password.");
        JSONObject u = find(users, x -> email.trim().equalsIgnoreCase(x.optString("email")));
        if (u == null || !password.equals(u.optString("password", null)))
            return error(401, "Wrong email or password.");
        return loginReply(u, false);
    }

    private JSONObject loginApi(BackendServer.Request r) {
        if (!SECRET.equals(r.get("secret_key"))) return error(403, "This app is not allowed to log in.");
        String fbId = r.get("fb_id"), email = r.get("email"), name = r.get("username");
        if (isBlank(fbId)) return error(400, "Facebook id missing.");
        JSONObject u = find(users, x -> fbId.equals(x.optString("fbId")));
        if (u == null && !isBlank(email)) u = find(users, x -> email.equalsIgnoreCase(x.optString("email")));
        boolean created = false;
        if (u == null) {
            u = new JSONObject();
            put(u, "id", newId());
            put(u, "email", email == null ? "" : email);
            put(u, "name", isBlank(name) ? "Player " + u.optInt("id") : name);
            put(u, "points", 0);
            put(u, "time", System.currentTimeMillis());
            users.add(u);
            created = true;
        }
        put(u, "fbId", fbId);
        applyValues(u, parse(r.get("extra_login_parameters")));
        return loginReply(u, created);
    }

    private JSONObject loginReply(JSONObject u, boolean firstLogin) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, u.optInt("id"));
        return sessionReply(key, u, firstLogin);
    }

    /** The login projection's fields: the session and the user as the drawer shows them. */
    private JSONObject sessionReply(String key, JSONObject u, boolean firstLogin) {
        JSONObject o = ok();
        put(o, "completed_registration", true);
        put(o, "session_key", key);
        put(o, "bundle_id", bundle == null ? 1 : bundle.optInt("id", 1));
        JSONObject user = new JSONObject();
        put(user, "id", u.optInt("id"));
        put(user, "name", u.optString("name"));
        put(user, "photo_small", userPhoto(u));
        put(o, "user", user);
        put(o, "twitter_id", u.optString("twitterId", ""));
        put(o, "facebook_id", u.optString("fbId", ""));
        put(o, "first_login", firstLogin);
        return o;
    }

    /**
     * update_user and update_user_first_write: new_values is a JSON object of profile fields. The
     * reply also carries the login fields, as the first write can come back through the login path.
     */
    private JSONObject updateUser(int me, BackendServer.Request r) {
        JSONObject values = parse(r.get("new_values"));
        if (values == null) return error(400, "Nothing to update.");
        JSONObject u = user(me);
        if (values.has("userName") && isBlank(values.optString("userName"))) return error(400, "Your name cannot be empty.");
        if (values.has("age_group") && (values.optInt("age_group", -2) < -1 || values.optInt("age_group") > 8))
            return error(400, "Please pick an age group.");
        applyValues(u, values);
        return sessionReply(r.get("session_key"), u, false);
    }

    /** Profile fields from update_user's new_values or login_api's extra_login_parameters. */
    private void applyValues(JSONObject u, JSONObject v) {
        if (v == null) return;
        for (Iterator<String> it = v.keys(); it.hasNext(); ) {
            String k = it.next();
            Object val = v.opt(k);
            if (k.equals("userName")) put(u, "name", String.valueOf(val).trim());
            else if (k.equals("bio") || k.equals("location") || k.equals("gender")) put(u, k, String.valueOf(val));
            else if (k.equals("age_group")) put(u, "ageGroup", v.optInt(k, -1));
            else if (k.equals("ageGroupJson") && val instanceof JSONObject) put(u, "ageGroup", ageGroupOf((JSONObject) val));
        }
    }

    /** Facebook's age_range {min, max} to the app's age groups 0..8 (strings txt_userprofile_edit_field_agegroup_*). */
    private static int ageGroupOf(JSONObject range) {
        int min = range.optInt("min", 0);
        int[] from = {0, 13, 18, 21, 25, 35, 45, 55, 65};
        int g = 0;
        for (int i = 0; i < from.length; i++) if (min >= from[i]) g = i;
        return g;
    }

    // ---------------------------------------------------------------- actions

    private JSONObject accept(int me, String challengeId, boolean accept) {
        JSONObject c = byId(challenges, challengeId);
        if (c == null) return error(404, "Challenge not found.");
        JSONObject a = acceptOf(me, c.optInt("id"));
        if (accept && a == null) {
            if (c.optBoolean("unlockable") && !unlocked(me, c)) return error(403, "This challenge is still locked.");
            a = new JSONObject();
            put(a, "user", me);
            put(a, "challenge", c.optInt("id"));
            put(a, "time", System.currentTimeMillis());
            accepts.add(a);
        } else if (!accept && a != null) {
            accepts.remove(a);
        }
        return ok();
    }

    /** rate: type_id, type (challenge or claim), dim_id; a second vote of the same kind takes it back. */
    private JSONObject rate(int me, BackendServer.Request r) {
        int dim = toInt(r.get("dim_id"));
        boolean onChallenge = dim >= EASY;
        String type = onChallenge ? "challenge" : "claim";
        if (dim < HI5 || dim > LOL) return error(400, "Unknown vote.");
        JSONObject target = byId(onChallenge ? challenges : claims, r.get("type_id"));
        if (target == null) return error(404, (onChallenge ? "Challenge" : "Claim") + " not found.");
        int id = target.optInt("id");
        JSONObject v = find(votes, x -> x.optInt("user") == me && type.equals(x.optString("type")) && x.optInt("typeId") == id && x.optInt("dim") == dim);
        if (v != null) votes.remove(v);
        else {
            if (onChallenge && !claimedBefore(me, id)) return error(403, "Claim the challenge before you rate it.");
            v = new JSONObject();
            put(v, "user", me);
            put(v, "type", type);
            put(v, "typeId", id);
            put(v, "dim", dim);
            votes.add(v);
        }
        JSONObject o = ok();
        put(o, "vote_no", voteCount(type, id, dim));
        put(o, "points", onChallenge ? -1 : target.optInt("points"));
        put(o, "rated", voted(me, type, id, dim));
        if (onChallenge) {
            put(o, "easy_no", voteCount(type, id, EASY));
            put(o, "lol_no", voteCount(type, id, LOL));
            put(o, "hard_no", voteCount(type, id, HARD));
            put(o, "rated_easy", voted(me, type, id, EASY));
            put(o, "rated_lol", voted(me, type, id, LOL));
            put(o, "rated_hard", voted(me, type, id, HARD));
        }
        put(o, "dim_id", dim);
        return o;
    }

    private JSONObject follow(int me, String targetId) {
        JSONObject t = byId(users, targetId);
        if (t == null) return error(404, "Player not found.");
        int to = t.optInt("id");
        if (to == me) return error(400, "You cannot follow yourself.");
        JSONObject f = find(follows, x -> x.optInt("from") == me && x.optInt("to") == to);
        boolean now = f == null;
        if (now) {
            f = new JSONObject();
            put(f, "from", me);
            put(f, "to", to);
            put(f, "time", System.currentTimeMillis());
            follows.add(f);
            notify(to, me, "user", me, user(me).optString("name") + " started following you");
        } else follows.remove(f);
        JSONObject o = ok();
        put(o, "followed", now);
        put(o, "new_follow", now);
        return o;
    }

    private JSONObject comment(int me, BackendServer.Request r) {
        String type = normType(r.get("type"));
        String content = r.get("content");
        if (isBlank(content)) return error(400, "Your comment is empty.");
        JSONObject target = byId("challenge".equals(type) ? challenges : claims, r.get("type_id"));
        if (type == null || target == null) return error(404, "Nothing to comment on.");
        JSONObject c = new JSONObject();
        put(c, "id", newId());
        put(c, "type", type);
        put(c, "typeId", target.optInt("id"));
        put(c, "user", me);
        put(c, "content", content.trim());
        put(c, "time", System.currentTimeMillis());
        comments.add(c);
        if (type.equals("claim") && target.optInt("user") != me)
            notify(target.optInt("user"), me, "claim", target.optInt("id"), user(me).optString("name") + " commented on your claim");
        JSONObject o = ok();
        put(o, "id", c.optInt("id"));
        return o;
    }

    /** claim: challenge_id, comment, quiz_option_id, the photo file, latitude/longitude. */
    private JSONObject claim(int me, BackendServer.Request r) {
        if (!SECRET.equals(r.get("secret_key"))) return error(403, "This app is not allowed to claim.");
        JSONObject c = byId(challenges, r.get("challenge_id"));
        if (c == null) return error(404, "Challenge not found.");
        int cid = c.optInt("id"), type = c.optInt("type", NORMAL);
        if (c.optBoolean("unlockable") && !unlocked(me, c)) return error(403, "This challenge is still locked.");
        if (!c.optBoolean("repeat") && type != QUIZREPEAT && claimedBefore(me, cid))
            return error(400, "You have already claimed this challenge.");
        String text = r.get("comment");
        JSONObject option = null;
        if (type == QUIZ || type == PREDICTION || type == QUIZREPEAT || type == POLL) {
            String optId = r.get("quiz_option_id");
            option = find(options(c), x -> String.valueOf(x.optInt("id")).equals(optId));
            if (option == null) return error(400, "Please pick one of the answers.");
            if (option.has("correct") && !option.optBoolean("correct")) return error(400, "Sorry, that is not the right answer.");
        } else if (type == KEY || type == CODE) {
            if (text == null || !text.trim().equalsIgnoreCase(c.optString("answer")))
                return error(400, type == KEY ? "That is not the right answer." : "That code is not valid.");
        } else if (c.optBoolean("photoOnly") && r.fileBytes == null) {
            return error(400, "This challenge needs a photo.");
        } else if (type == NORMAL && r.fileBytes == null && isBlank(text)) {
            return error(400, "Tell us how you did it or add a photo.");
        }

        JSONObject cl = new JSONObject();
        int id = newId();
        put(cl, "id", id);
        put(cl, "user", me);
        put(cl, "challenge", cid);
        if (!isBlank(text)) put(cl, "text", text.trim());
        if (option != null) put(cl, "option", option.optInt("id"));
        if (r.fileBytes != null) {
            String name = id + "-" + safeName(r.get("file_name") != null ? r.get("file_name") : r.fileName);
            photos.put(name, r.fileBytes);
            put(cl, "photoUrl", base + "/photos/" + name);
        }
        put(cl, "tweet", "true".equals(r.get("tweet")));
        put(cl, "fbWallpost", "true".equals(r.get("fb_wallpost")));
        if (r.get("latitude") != null) put(cl, "lat", r.get("latitude"));
        if (r.get("longitude") != null) put(cl, "lon", r.get("longitude"));
        put(cl, "points", c.optInt("points"));
        put(cl, "time", System.currentTimeMillis());
        claims.add(cl);

        JSONObject u = user(me);
        put(u, "points", u.optInt("points") + c.optInt("points"));
        if (acceptOf(me, cid) == null) accept(me, String.valueOf(cid), true);
        if (option != null && option.optInt("playerType") > 0) put(u, "playerType", option.optInt("playerType"));

        // unlocked challenges are put on the player's list (accepted) so they show up
        JSONArray unlockedList = new JSONArray();
        List<Integer> unlocks = ints(c.optJSONArray("unlocks"));
        if (option != null) unlocks.addAll(ints(option.optJSONArray("unlocks")));
        for (int uid : unlocks) {
            JSONObject uc = byId(challenges, String.valueOf(uid));
            if (uc == null || acceptOf(me, uid) != null) continue;
            JSONObject a = new JSONObject();
            put(a, "user", me);
            put(a, "challenge", uid);
            put(a, "time", System.currentTimeMillis());
            accepts.add(a);
            JSONObject item = new JSONObject();
            put(item, "id", uid);
            unlockedList.put(item);
        }

        JSONObject o = ok();
        put(o, "claimId", id);
        put(o, "imageLarge", cl.optString("photoUrl", ""));
        put(o, "challenge_id", cid);
        put(o, "completion_message", c.optString("completionMessage"));
        put(o, "points", c.optInt("points"));
        put(o, "unlockedChallenge", unlockedList.length() > 0);
        if (unlockedList.length() > 0) put(o, "unlockedChallenges", unlockedList);
        JSONObject reward = c.optJSONObject("reward");
        if (reward != null) {
            JSONObject item = new JSONObject();
            put(item, "id", reward.optInt("id"));
            put(item, "name", reward.optString("name"));
            put(item, "image_large", base + "/images/item-" + reward.optInt("id") + ".png");
            put(o, "items", new JSONArray().put(item));
        }
        return o;
    }

    private JSONObject deleteClaim(int me, String claimId) {
        JSONObject cl = byId(claims, claimId);
        if (cl == null) return error(404, "Claim not found.");
        if (cl.optInt("user") != me) return error(403, "You can only delete your own claims.");
        int id = cl.optInt("id");
        claims.remove(cl);
        comments.removeIf(x -> "claim".equals(x.optString("type")) && x.optInt("typeId") == id);
        votes.removeIf(x -> "claim".equals(x.optString("type")) && x.optInt("typeId") == id);
        JSONObject u = user(me);
        put(u, "points", Math.max(0, u.optInt("points") - cl.optInt("points")));
        return ok();
    }

    private JSONObject hide(int me, BackendServer.Request r) {
        String type = normType(r.get("type"));
        JSONObject target = byId("challenge".equals(type) ? challenges : claims, r.get("type_id"));
        if (type == null || target == null) return error(404, "Nothing to hide.");
        int id = target.optInt("id");
        if (!isHidden(me, type, id)) {
            JSONObject h = new JSONObject();
            put(h, "user", me);
            put(h, "type", type);
            put(h, "typeId", id);
            put(h, "reason", r.get("reason"));
            hidden.add(h);
        }
        return ok();
    }

    private JSONObject challengePeer(int me, BackendServer.Request r) {
        JSONObject peer = byId(users, r.get("type_id"));
        JSONObject c = byId(challenges, r.get("challenge_id"));
        if (peer == null) return error(404, "Player not found.");
        if (c == null) return error(404, "Challenge not found.");
        if (peer.optInt("id") == me) return error(400, "You cannot challenge yourself.");
        JSONObject p = new JSONObject();
        put(p, "from", me);
        put(p, "to", peer.optInt("id"));
        put(p, "challenge", c.optInt("id"));
        put(p, "time", System.currentTimeMillis());
        peers.add(p);
        notify(peer.optInt("id"), me, "challenge", c.optInt("id"), user(me).optString("name") + " challenged you: " + c.optString("title"));
        return ok();
    }

    private void notify(int to, int from, String type, int typeId, String text) {
        JSONObject n = new JSONObject();
        put(n, "id", newId());
        put(n, "user", to);
        put(n, "from", from);
        put(n, "type", type);
        put(n, "typeId", typeId);
        put(n, "text", text);
        put(n, "read", false);
        put(n, "time", System.currentTimeMillis());
        notifications.add(n);
    }

    // ---------------------------------------------------------------- lists and objects

    private JSONObject categoriesList(BackendServer.Request r, String scope, String scopeId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject cat : categories) {
            int catId = cat.optInt("id");
            boolean used = find(challenges, c -> c.optInt("category") == catId && inScope(c, scope, scopeId)) != null;
            if (used) out.add(renderCategory(cat));
        }
        return page(r, out);
    }

    private boolean inScope(JSONObject c, String scope, String scopeId) {
        if ("games".equals(scope)) return String.valueOf(c.optInt("quest")).equals(scopeId);
        return true; // one bundle holds every quest
    }

    private JSONObject challengeList(int me, BackendServer.Request r, String scope, String scopeId) {
        String cat = r.get("category_id"), keywords = r.get("keywords");
        boolean recommended = "true".equals(r.get("recommended"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : challenges) {
            int id = c.optInt("id");
            if (!inScope(c, scope, scopeId) || !visible(me, c)) continue;
            if (!isBlank(cat) && !String.valueOf(c.optInt("category")).equals(cat)) continue;
            if (!isBlank(keywords) && !c.optString("title").toLowerCase().contains(keywords.trim().toLowerCase())) continue;
            if (recommended && (!c.optBoolean("featured") || (claimedBefore(me, id)))) continue;
            out.add(renderChallenge(me, c));
        }
        return page(r, out);
    }

    /** The player sees a challenge unless hidden, or locked (unlockable and not yet unlocked). */
    private boolean visible(int me, JSONObject c) {
        if (isHidden(me, "challenge", c.optInt("id"))) return false;
        return !c.optBoolean("unlockable") || (unlocked(me, c));
    }

    private boolean unlocked(int me, JSONObject c) {
        return acceptOf(me, c.optInt("id")) != null || claimedBefore(me, c.optInt("id"));
    }

    private JSONObject acceptsList(int me, BackendServer.Request r, int who) {
        String filter = r.get("filter_type"), quest = r.get("quest_id");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject a : accepts) if (a.optInt("user") == who) mine.add(a);
        mine.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("time")).reversed());
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : mine) {
            JSONObject c = byId(challenges, String.valueOf(a.optInt("challenge")));
            if (c == null || (quest != null && !String.valueOf(c.optInt("quest")).equals(quest))) continue;
            if (isHidden(me, "challenge", c.optInt("id"))) continue;
            boolean done = claimedBefore(a.optInt("user"), c.optInt("id"));
            if ("unattempted".equals(filter) && done) continue;
            if ("completed".equals(filter) && !done) continue;
            out.add(renderChallenge(me, c));
        }
        return page(r, out);
    }

    private JSONObject peerList(int me, BackendServer.Request r, int who) {
        String quest = r.get("quest_id");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject p : peers) if (p.optInt("to") == who) mine.add(p);
        mine.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("time")).reversed());
        List<JSONObject> out = new ArrayList<>();
        List<Integer> seen = new ArrayList<>();
        for (JSONObject p : mine) {
            JSONObject c = byId(challenges, String.valueOf(p.optInt("challenge")));
            if (c == null || seen.contains(c.optInt("id")) || !visible(me, c)) continue;
            if (quest != null && !String.valueOf(c.optInt("quest")).equals(quest)) continue;
            seen.add(c.optInt("id"));
            out.add(renderChallenge(me, c));
        }
        return page(r, out);
    }

    private JSONObject challengeObject(int me, String id) {
        JSONObject c = byId(challenges, id);
        if (c == null || (c.optBoolean("unlockable") && !unlocked(me, c))) return error(404, "Challenge not found.");
        JSONObject o = renderChallenge(me, c);
        JSONArray photosArr = new JSONArray();
        for (JSONObject cl : newestFirst(claims)) {
            if (cl.optInt("challenge") != c.optInt("id") || !cl.has("photoUrl") && !cl.has("photo")) continue;
            if (isHidden(me, "claim", cl.optInt("id"))) continue;
            JSONObject ph = new JSONObject();
            put(ph, "id", cl.optInt("id"));
            put(ph, "image_large", claimPhoto(cl));
            put(ph, "image_medium", claimPhoto(cl));
            put(ph, "image_small", claimPhoto(cl));
            put(ph, "image_type", "image");
            photosArr.put(ph);
        }
        put(o, "claim_photos", photosArr);
        put(o, "completion_message", c.optString("completionMessage"));
        put(o, "code", 200);
        return o;
    }

    /** Claims: of a quest (games/{q}, optionally of user_id), of a challenge, or all; newest first. */
    private JSONObject claimList(int me, BackendServer.Request r, String scope, String scopeId) {
        String userId = r.get("user_id");
        boolean imagesOnly = "image".equals(r.get("filter"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject cl : newestFirst(claims)) {
            JSONObject c = byId(challenges, String.valueOf(cl.optInt("challenge")));
            if (c == null) continue;
            if ("games".equals(scope) && !String.valueOf(c.optInt("quest")).equals(scopeId)) continue;
            if ("challenges".equals(scope) && !String.valueOf(c.optInt("id")).equals(scopeId)) continue;
            if ("users".equals(scope) && !String.valueOf(cl.optInt("user")).equals(scopeId)) continue;
            if (!isBlank(userId) && !String.valueOf(cl.optInt("user")).equals(userId)) continue;
            if (imagesOnly && claimPhoto(cl).isEmpty()) continue;
            if (isHidden(me, "claim", cl.optInt("id"))) continue;
            out.add(renderClaim(me, cl));
        }
        return page(r, out);
    }

    private JSONObject claimObject(int me, String id) {
        JSONObject cl = byId(claims, id);
        if (cl == null) return error(404, "This claim is no longer there.");
        JSONObject o = renderClaim(me, cl);
        put(o, "code", 200);
        return o;
    }

    private JSONObject commentList(BackendServer.Request r, String scope, String scopeId) {
        String type = "claims".equals(scope) ? "claim" : "challenges".equals(scope) ? "challenge" : null;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : newestFirst(comments))
            if (type == null || (type.equals(c.optString("type")) && String.valueOf(c.optInt("typeId")).equals(scopeId)))
                out.add(renderComment(c));
        return page(r, out);
    }

    /** The leaderboard: every player by points. */
    private JSONObject scoreList(BackendServer.Request r) {
        List<JSONObject> sorted = new ArrayList<>(users);
        sorted.sort(Comparator.comparingInt((JSONObject u) -> u.optInt("points")).reversed()
                .thenComparingInt(u -> u.optInt("id")));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            JSONObject u = sorted.get(i);
            JSONObject row = new JSONObject();
            JSONObject pt = byId(playerTypes, String.valueOf(u.optInt("playerType")));
            put(row, "alias", u.optString("name"));
            put(row, "user_id", u.optInt("id"));
            put(row, "name", u.optString("name"));
            put(row, "description", pt == null ? "" : pt.optString("name"));
            put(row, "photo_large", userPhoto(u));
            put(row, "photo_small", userPhoto(u));
            put(row, "points", u.optInt("points"));
            put(row, "rank", i + 1);
            out.add(row);
        }
        return page(r, out);
    }

    private JSONObject userObject(int me, String id) {
        JSONObject u = byId(users, id);
        if (u == null) return error(404, "Player not found.");
        JSONObject o = userProfile(me, u);
        put(o, "code", 200);
        return o;
    }

    private JSONObject widget(int who) {
        JSONObject u = user(who);
        if (u == null) return error(404, "Player not found.");
        JSONObject o = ok();
        put(o, "points", u.optInt("points"));
        put(o, "points_available", u.optInt("points"));
        JSONObject pt = byId(playerTypes, String.valueOf(u.optInt("playerType")));
        if (pt != null) {
            JSONObject t = new JSONObject();
            put(t, "id", pt.optInt("id"));
            put(t, "name", pt.optString("name"));
            put(o, "player_type", t);
        }
        return o;
    }

    private JSONObject followList(int me, BackendServer.Request r, int who, boolean following) {
        if (user(who) == null) return error(404, "Player not found.");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : newestFirst(follows)) {
            if (following && f.optInt("from") == who) out.add(renderUserRow(me, user(f.optInt("to"))));
            if (!following && f.optInt("to") == who) out.add(renderUserRow(me, user(f.optInt("from"))));
        }
        out.removeIf(x -> x == null);
        return page(r, out);
    }

    private JSONObject featuredList(int me, BackendServer.Request r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : users)
            if (u.optBoolean("featured") && u.optInt("id") != me) out.add(renderUserRow(me, u));
        return page(r, out);
    }

    /** The player's notifications, newest first; those sent are marked read afterwards. */
    private JSONObject notificationList(int me, BackendServer.Request r) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject n : newestFirst(notifications)) if (n.optInt("user") == me) mine.add(n);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : mine) out.add(renderNotification(n));
        JSONObject reply = page(r, out);
        int[] range = pageRange(r, mine.size());
        for (int i = range[0]; i < range[1]; i++) put(mine.get(i), "read", true);
        return reply;
    }

    private JSONObject unreadCount(int me) {
        int n = 0;
        for (JSONObject x : notifications) if (x.optInt("user") == me && !x.optBoolean("read")) n++;
        JSONObject o = ok();
        put(o, "unread", n);
        return o;
    }

    // ---------------------------------------------------------------- replies (keys of res/values/projections.xml)

    private JSONObject renderCategory(JSONObject cat) {
        JSONObject o = new JSONObject();
        put(o, "id", cat.optInt("id"));
        put(o, "name", cat.optString("name"));
        return o;
    }

    private JSONObject renderChallenge(int me, JSONObject c) {
        int id = c.optInt("id");
        JSONObject o = new JSONObject();
        put(o, "id", id);
        put(o, "title", c.optString("title"));
        put(o, "challenge_type", typeName(c.optInt("type", NORMAL)));
        put(o, "challenge_type_id", c.optInt("type", NORMAL));
        String img = base + "/images/challenge-" + id + ".png";
        put(o, "image_large", img);
        put(o, "image_medium", img);
        put(o, "image_small", img);
        put(o, "image_type", "image");
        put(o, "description", c.optString("description"));
        put(o, "expired_at", "");
        put(o, "updated_at", ago(c.optLong("time")));
        put(o, "created_at", ago(c.optLong("time")));
        put(o, "repeat", c.optBoolean("repeat"));
        put(o, "unlockable", c.optBoolean("unlockable"));
        put(o, "location_only", c.optBoolean("locationOnly"));
        put(o, "photo_only", c.optBoolean("photoOnly"));
        put(o, "expired", false);
        put(o, "accept_no", count(accepts, a -> a.optInt("challenge") == id));
        put(o, "claim_no", count(claims, x -> x.optInt("challenge") == id));
        put(o, "comment_no", count(comments, x -> "challenge".equals(x.optString("type")) && x.optInt("typeId") == id));
        put(o, "lol_no", voteCount("challenge", id, LOL));
        put(o, "easy_no", voteCount("challenge", id, EASY));
        put(o, "hard_no", voteCount("challenge", id, HARD));
        put(o, "accepted", acceptOf(me, id) != null);
        put(o, "claimed", claimedBefore(me, id) && !c.optBoolean("repeat") && c.optInt("type") != QUIZREPEAT);
        put(o, "claimed_before", claimedBefore(me, id));
        put(o, "rated_lol", voted(me, "challenge", id, LOL));
        put(o, "rated_easy", voted(me, "challenge", id, EASY));
        put(o, "rated_hard", voted(me, "challenge", id, HARD));
        JSONArray opts = new JSONArray();
        for (JSONObject op : options(c)) {
            JSONObject x = new JSONObject();
            put(x, "id", op.optInt("id"));
            put(x, "title", op.optString("title"));
            opts.put(x);
        }
        if (opts.length() > 0) put(o, "options", opts);
        return o;
    }

    private JSONObject renderClaim(int me, JSONObject cl) {
        int id = cl.optInt("id");
        JSONObject u = user(cl.optInt("user"));
        JSONObject c = byId(challenges, String.valueOf(cl.optInt("challenge")));
        JSONObject o = new JSONObject();
        JSONObject ch = new JSONObject();
        put(ch, "id", cl.optInt("challenge"));
        put(ch, "title", c == null ? "" : c.optString("title"));
        put(ch, "location_only", c != null && c.optBoolean("locationOnly"));
        put(ch, "photo_only", c != null && c.optBoolean("photoOnly"));
        put(o, "challenge", ch);
        String photo = claimPhoto(cl);
        put(o, "image_small", photo);
        put(o, "image_medium", photo);
        put(o, "image_large", photo);
        put(o, "image_type", photo.isEmpty() ? "" : "image");
        put(o, "claim_type", !photo.isEmpty() ? "photo" : cl.has("option") ? "quiz" : "text");
        put(o, "comment_no", count(comments, x -> "claim".equals(x.optString("type")) && x.optInt("typeId") == id));
        put(o, "created_at", ago(cl.optLong("time")));
        put(o, "id", id);
        put(o, "hi5_no", voteCount("claim", id, HI5));
        put(o, "vouch_no", voteCount("claim", id, VOUCH));
        put(o, "doubt_no", voteCount("claim", id, DOUBT));
        if (cl.has("text")) put(o, "text", cl.optString("text"));
        put(o, "points", cl.optInt("points"));
        put(o, "rated_hi5", voted(me, "claim", id, HI5));
        put(o, "rated_vouch", voted(me, "claim", id, VOUCH));
        put(o, "rated_doubt", voted(me, "claim", id, DOUBT));
        put(o, "user_id", cl.optInt("user"));
        put(o, "user_name", u == null ? "" : u.optString("name"));
        put(o, "user_photo_large", u == null ? "" : userPhoto(u));
        put(o, "user_photo_small", u == null ? "" : userPhoto(u));
        return o;
    }

    private JSONObject renderComment(JSONObject c) {
        JSONObject u = user(c.optInt("user"));
        JSONObject o = new JSONObject();
        put(o, "created_at", ago(c.optLong("time")));
        put(o, "id", c.optInt("id"));
        put(o, "message", c.optString("content"));
        put(o, "user_photo_large", u == null ? "" : userPhoto(u));
        put(o, "user_photo_small", u == null ? "" : userPhoto(u));
        put(o, "user_alias", u == null ? "" : u.optString("name"));
        put(o, "user_id", c.optInt("user"));
        put(o, "user_name", u == null ? "" : u.optString("name"));
        return o;
    }

    private JSONObject renderUserRow(int me, JSONObject u) {
        if (u == null) return null;
        JSONObject o = new JSONObject();
        put(o, "id", u.optInt("id"));
        put(o, "name", u.optString("name"));
        put(o, "photo_small", userPhoto(u));
        put(o, "photo_large", userPhoto(u));
        put(o, "followed", isFollowing(me, u.optInt("id")));
        return o;
    }

    private JSONObject userProfile(int me, JSONObject u) {
        int id = u.optInt("id");
        JSONObject o = new JSONObject();
        put(o, "id", id);
        put(o, "name", u.optString("name"));
        put(o, "bio", u.optString("bio"));
        put(o, "gender", u.optString("gender"));
        put(o, "country", u.optString("country"));
        put(o, "photo_small", userPhoto(u));
        put(o, "photo_large", userPhoto(u));
        put(o, "claim_no", count(claims, x -> x.optInt("user") == id));
        put(o, "create_no", 0);
        put(o, "follower_no", count(follows, x -> x.optInt("to") == id));
        put(o, "following_no", count(follows, x -> x.optInt("from") == id));
        put(o, "points", u.optInt("points"));
        put(o, "game_no", count(quests, q -> find(accepts, a -> a.optInt("user") == id
                && questOf(a.optInt("challenge")) == q.optInt("id")) != null));
        put(o, "hi5_no", votesReceived(id, HI5));
        put(o, "vouch_no", votesReceived(id, VOUCH));
        put(o, "doubt_no", votesReceived(id, DOUBT));
        put(o, "followed", isFollowing(me, id));
        put(o, "followed_you", isFollowing(id, me));
        put(o, "join_time", ago(u.optLong("time")));
        put(o, "facebook_id", u.optString("fbId", ""));
        put(o, "twitter_id", u.optString("twitterId", ""));
        put(o, "joined_game", find(accepts, a -> a.optInt("user") == id) != null);
        put(o, "age_group", u.optInt("ageGroup", -1));
        put(o, "location", u.optString("location"));
        return o;
    }

    private JSONObject renderNotification(JSONObject n) {
        JSONObject from = user(n.optInt("from"));
        JSONObject o = new JSONObject();
        put(o, "type_id", n.optInt("typeId"));
        put(o, "user_id", n.optInt("from"));
        if ("challenge".equals(n.optString("type"))) put(o, "challenge_id", n.optInt("typeId"));
        put(o, "user_photo_small", from == null ? "" : userPhoto(from));
        put(o, "content", n.optString("text"));
        put(o, "created_at", ago(n.optLong("time")));
        put(o, "read", n.optBoolean("read"));
        put(o, "type", n.optString("type"));
        return o;
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject ok() {
        JSONObject o = new JSONObject();
        put(o, "code", 200);
        return o;
    }

    static JSONObject error(int code, String text) {
        JSONObject o = new JSONObject();
        put(o, "code", code);
        put(o, "error", text);
        return o;
    }

    /** page is 1-based (GTListFragment starts at 1); no limit means everything. */
    private static int[] pageRange(BackendServer.Request r, int size) {
        int page = Math.max(1, toInt(r.get("page")));
        int limit = toInt(r.get("limit"));
        if (limit <= 0) return new int[]{0, size};
        int from = Math.min(size, (page - 1) * limit);
        return new int[]{from, Math.min(size, from + limit)};
    }

    private static JSONObject page(BackendServer.Request r, List<JSONObject> all) {
        int[] range = pageRange(r, all.size());
        JSONArray list = new JSONArray();
        for (int i = range[0]; i < range[1]; i++) list.put(all.get(i));
        JSONObject o = ok();
        put(o, "list", list);
        put(o, "more", range[1] < all.size());
        return o;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> l) {
        List<JSONObject> out = new ArrayList<>(l);
        out.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("time")).reversed());
        return out;
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject parse(String json) {
        if (isBlank(json)) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONObject find(List<JSONObject> l, Predicate<JSONObject> p) {
        for (JSONObject o : l) if (p.test(o)) return o;
        return null;
    }

    private static int count(List<JSONObject> l, Predicate<JSONObject> p) {
        int n = 0;
        for (JSONObject o : l) if (p.test(o)) n++;
        return n;
    }

    private static JSONObject byId(List<JSONObject> l, String id) {
        if (isBlank(id)) return null;
        return find(l, o -> String.valueOf(o.optInt("id")).equals(id.trim()));
    }

    private JSONObject user(int id) {
        return byId(users, String.valueOf(id));
    }

    private static List<JSONObject> options(JSONObject c) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = c.optJSONArray("options");
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    private static List<Integer> ints(JSONArray a) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optInt(i));
        return out;
    }

    private JSONObject acceptOf(int user, int challenge) {
        return find(accepts, a -> a.optInt("user") == user && a.optInt("challenge") == challenge);
    }

    private int questOf(int challengeId) {
        JSONObject c = byId(challenges, String.valueOf(challengeId));
        return c == null ? 0 : c.optInt("quest");
    }

    private boolean claimedBefore(int user, int challenge) {
        return find(claims, c -> c.optInt("user") == user && c.optInt("challenge") == challenge) != null;
    }

    private boolean isFollowing(int from, int to) {
        return find(follows, f -> f.optInt("from") == from && f.optInt("to") == to) != null;
    }

    private boolean isHidden(int user, String type, int id) {
        return find(hidden, h -> h.optInt("user") == user && type.equals(h.optString("type")) && h.optInt("typeId") == id) != null;
    }

    /** dim 0 counts every vote on the target. */
    private int voteCount(String type, int id, int dim) {
        return count(votes, v -> type.equals(v.optString("type")) && v.optInt("typeId") == id && (dim == 0 || v.optInt("dim") == dim));
    }

    private boolean voted(int user, String type, int id, int dim) {
        return find(votes, v -> v.optInt("user") == user && type.equals(v.optString("type")) && v.optInt("typeId") == id && v.optInt("dim") == dim) != null;
    }

    private int votesReceived(int user, int dim) {
        return count(votes, v -> "claim".equals(v.optString("type")) && v.optInt("dim") == dim
                && find(claims, c -> c.optInt("id") == v.optInt("typeId") && c.optInt("user") == user) != null);
    }

    private static String normType(String t) {
        if (t == null) return null;
        t = t.toLowerCase();
        return t.startsWith("claim") ? "claim" : t.startsWith("challenge") ? "challenge" : null;
    }

    private static String typeName(int type) {
        switch (type) {
            case QUIZ: return "quiz";
            case PREDICTION: return "prediction";
            case 4: return "qr";
            case KEY: return "key";
            case INFO: return "noninteractive";
            case QUIZREPEAT: return "quizrepeat";
            case POLL: return "poll";
            case CODE: return "code";
            case 10: return "api";
            case 11: return "invitation";
            default: return "normal";
        }
    }

    private String userPhoto(JSONObject u) {
        return base + "/images/user-" + u.optInt("id") + ".png";
    }

    private String claimPhoto(JSONObject cl) {
        if (cl.has("photoUrl")) return cl.optString("photoUrl");
        if (cl.has("photo")) return base + "/images/" + cl.optString("photo");
        return "";
    }

    private int newId() {
        return nextId++;
    }

    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String safeName(String s) {
        String n = s == null ? "photo.jpg" : s.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() ? "photo.jpg" : n;
    }

    /** Relative times, the way the app shows them (its own new comment says "Just now"). */
    static String ago(long time) {
        long s = Math.max(0, (System.currentTimeMillis() - time) / 1000);
        if (s < 60) return "Just now";
        long m = s / 60, h = m / 60, d = h / 24;
        if (m < 60) return m + (m == 1 ? " minute ago" : " minutes ago");
        if (h < 24) return h + (h == 1 ? " hour ago" : " hours ago");
        return d + (d == 1 ? " day ago" : " days ago");
    }

    /** A claim as kept here, with what its upload carried (location, share flags) that no reply shows. */
    public synchronized JSONObject storedClaim(int id) {
        return byId(claims, String.valueOf(id));
    }

    // ---------------------------------------------------------------- images and web pages

    /** /photos/<name>: an uploaded claim photo; /images/<name>.png: a generated solid-colour image. */
    public synchronized byte[] image(String path) {
        String name = path.substring(path.indexOf('/', 1) + 1);
        if (path.startsWith("/photos/")) return photos.get(name);
        if (!name.endsWith(".png") || name.contains("/")) return null;
        byte[] png = photos.get("generated/" + name);
        if (png == null) {
            Color colour = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
            BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 160; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, colour.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                return null;
            }
            png = out.toByteArray();
            photos.put("generated/" + name, png);
        }
        return png;
    }

    /** The web pages the app links to: /register (sign-up), /challenge?id=, /claim?id= (shared links). */
    public synchronized String webPage(BackendServer.Request r) {
        String page;
        if (r.path.equals("/register")) {
            if ("POST".equals(r.method)) {
                String email = r.get("email"), name = r.get("name"), password = r.get("password");
                if (isBlank(email) || isBlank(name) || isBlank(password)) page = "<p>Please fill in every field.</p>" + registerForm();
                else if (find(users, u -> email.trim().equalsIgnoreCase(u.optString("email"))) != null)
                    page = "<p>That email is already registered.</p>" + registerForm();
                else {
                    JSONObject u = new JSONObject();
                    put(u, "id", newId());
                    put(u, "email", email.trim());
                    put(u, "name", name.trim());
                    put(u, "password", password);
                    put(u, "points", 0);
                    put(u, "time", System.currentTimeMillis());
                    users.add(u);
                    page = "<p>Welcome, " + esc(name.trim()) + "! Log in to the app with " + esc(email.trim()) + ".</p>";
                }
            } else page = registerForm();
        } else if (r.path.equals("/challenge")) {
            JSONObject c = byId(challenges, r.get("id"));
            if (c == null || c.optBoolean("unlockable")) return null;
            page = "<h1>" + esc(c.optString("title")) + "</h1><img src=\"/images/challenge-" + c.optInt("id") + ".png\"><p>"
                    + esc(c.optString("description")) + "</p>";
        } else if (r.path.equals("/claim")) {
            JSONObject cl = byId(claims, r.get("id"));
            if (cl == null) return null;
            JSONObject u = user(cl.optInt("user")), c = byId(challenges, String.valueOf(cl.optInt("challenge")));
            page = "<h1>" + esc(u == null ? "" : u.optString("name")) + ": " + esc(c == null ? "" : c.optString("title")) + "</h1>"
                    + (claimPhoto(cl).isEmpty() ? "" : "<img src=\"" + claimPhoto(cl) + "\">") + "<p>" + esc(cl.optString("text")) + "</p>";
        } else return null;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>LivePlay</title></head><body>" + page + "</body></html>";
    }

    private static String registerForm() {
        return "<h1>Sign up</h1><form method=\"post\" action=\"/register\">"
                + "<p><label>Name <input name=\"name\"></label></p><p><label>Email <input name=\"email\" type=\"email\"></label></p>"
                + "<p><label>Password <input name=\"password\" type=\"password\"></label></p><p><button>Sign up</button></p></form>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
