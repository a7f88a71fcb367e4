/*
 * Turns API requests into URLs, runs each one through a new HttpTasker and hands every reply back
 * to a caller's Handler as a Message. Actions (ActionType) go through performAction, which sends
 * POST parameters as an HttpOutputMap body and other parameters in the query string. Object reads
 * (ObjectType, optionally under a ListScope) go through handleWithData as queued GET requests.
 * Both paths end in httpRequest, which registers this object as the listener and attaches the
 * Progress set by with(). The reply returns through onHttpResponse, where createResultMessage
 * splits the raw text, optionally translates it to JSON and packs result, contentType, encoding
 * and error into the Message data.
 */
package com.zalvavik.liveplay.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalvavik.liveplay.component.callback.Progress;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.translation.JSONTranslator;
import com.zalvavik.liveplay.translation.exception.TranslateException;
import com.zalvavik.liveplay.util.LogUtil;
import com.zalvavik.liveplay.web.HttpTasker;
import com.zalvavik.liveplay.web.model.HttpOutputMap;

import java.util.Map;

import org.json.JSONException;

public class APIConnector implements HttpTasker.HttpResponseListener
{
    /**
     * Each action carries its URL path string and whether it is sent as POST and as multipart. The
     * one-argument form is a non-multipart GET, and the two-argument form is non-multipart.
     * isMultipart only matters when isPost is true, because performAction reads it only when it
     * builds a POST body.
     */
    public enum ActionType
    {
        LOGIN(C.connection.url.action.login, true),
        API_LOGIN(C.connection.url.action.apiLogin, true),
        JOIN(C.connection.url.action.join),
        ACCEPT(C.connection.url.action.accept),
        CLAIM(C.connection.url.action.claim, true, true),
        SAVE(C.connection.url.action.save),
        UPDATE_USER(C.connection.url.action.updateUser, true),
        UPDATE_USER_FIRST_WRITE(C.connection.url.action.updateUserFirstWrite, true),
        CHANGE_PASSWORD(C.connection.url.action.changePassword, true),
        UPLOAD_PROFILE_PICTURE(C.connection.url.action.uploadProfilePicture, true, true),
        RATE(C.connection.url.action.rate),
        FOLLOW(C.connection.url.action.follow),
        COMMENT(C.connection.url.action.comment, true),
        CHALLENGE_PEER(C.connection.url.action.challengePeer),
        DELETE_CLAIM(C.connection.url.action.deleteClaim),
        HIDE_CONTENT(C.connection.url.action.hideContent),
        UNACCEPT(C.connection.url.action.unaccept),
        REGISTER(C.connection.url.action.register, true),
        SETTINGS(C.connection.url.action.settings, true),
        PURCHASE(C.connection.url.action.purchaseItem, true),
        REDEEM(C.connection.url.action.redeemItem);

        private String urlString;
        private boolean isPost;
        private boolean isMultipart;

        /**
         * Reverse lookup by exact URL string. It returns the first constant in declaration order
         * whose string equals the argument, and null for a null or unknown string.
         */
        public static ActionType fromString(String urlString)
        {
            if (urlString != null)
            {
                for (ActionType type : values())
                {
                    if (urlString.equals(type.getUrlString()))
                        return type;
                }
            }

            return null;
        }

        private ActionType(String urlString)
        {
            this(urlString, false);
        }

        private ActionType(String urlString, boolean isPost)
        {
            this(urlString, isPost, false);
        }

        private ActionType(String urlString, boolean isPost, boolean isMultipart)
        {
            this.urlString = urlString;
            this.isPost = isPost;
            this.isMultipart = isMultipart;
        }

        public String getUrlString()
        {
            return urlString;
        }

        public boolean isPost()
        {
            return isPost;
        }

        public boolean isMultipart()
        {
            return isMultipart;
        }
    }

    /**
     * Path segments for objects read through handleWithData. Several constants reuse the same
     * strings as ListScope constants, so one resource name can appear either as the parent scope
     * or as the fetched type.
     */
    public enum ObjectType
    {
        BUNDLE(C.connection.url.object.bundles),
        GAME(C.connection.url.object.games),
        CATEGORY(C.connection.url.object.categories),
        CHALLENGE(C.connection.url.object.challenges),
        ACCEPTS(C.connection.url.object.accepts),
        CLAIM(C.connection.url.object.claims),
        USER(C.connection.url.object.users),
        ACHIEVEMENT(C.connection.url.object.achievements),
        STORE(C.connection.url.object.store),
        PURCHASES(C.connection.url.object.purchases),
        COMMENT(C.connection.url.object.comments),
        SCORE(C.connection.url.object.score),
        FOLLOWER(C.connection.url.object.followers),
        FOLLOWING(C.connection.url.object.following),
        FEATURED(C.connection.url.object.featured),
        VALIDATOR(C.connection.url.object.validator),
        NOTIFICATION(C.connection.url.object.notifications),
        UNREAD(C.connection.url.object.unread),
        WIDGET(C.connection.url.object.widget),
        PEER(C.connection.url.object.peer);

        private String urlString;

        /**
         * Same first-match lookup as ActionType.fromString; it returns null when nothing matches.
         */
        public static ObjectType fromString(String urlString)
        {
            if (urlString != null)
            {
                for (ObjectType type : values())
                {
                    if (urlString.equals(type.getUrlString()))
                        return type;
                }
            }

            return null;
        }

        private ObjectType(String urlString)
        {
            this.urlString = urlString;
        }

        public String getUrlString()
        {
            return urlString;
        }
    }

    /**
     * Parent segment placed before the object type in a scoped URL. BASE holds an empty string,
     * which buildUrl skips, so with BASE the scope id becomes the first path segment.
     */
    public enum ListScope
    {
        BUNDLE(C.connection.url.object.bundles),
        GAME(C.connection.url.object.games),
        CHALLENGE(C.connection.url.object.challenges),
        CLAIM(C.connection.url.object.claims),
        USER(C.connection.url.object.users),
        NOTIFICATION(C.connection.url.object.notifications),
        BASE();

        private String urlString;

        /**
         * Because BASE holds the empty string, fromString("") returns BASE rather than null.
         */
        public static ListScope fromString(String urlString)
        {
            if (urlString != null)
            {
                for (ListScope scope : values())
                {
                    if (urlString.equals(scope.getUrlString()))
                        return scope;
                }
            }

            return null;
        }

        private ListScope()
        {
            this("");
        }

        private ListScope(String urlString)
        {
            this.urlString = urlString;
        }

        public String getUrlString()
        {
            return urlString;
        }
    }

    private Handler handler;
    /**
     * setProjections changes only this field; the translator built in the constructor is not
     * rebuilt with the new projections.
     */
    private String[] projections;
    /**
     * This flag is read together with translator: a result is translated only when the flag is
     * true and a translator exists. An instance built with translateJSON false and later switched
     * on still delivers raw strings.
     */
    private boolean translateJSON;
    private JSONTranslator translator;
    /**
     * Handed to each HttpTasker when the request starts, so it has to be set through with() before
     * calling a request method.
     */
    private Progress progress;

    public APIConnector(Handler handler)
    {
        this(handler, null, false);
    }

    /**
     * Supplying projections this way turns JSON translation on.
     */
    public APIConnector(Handler handler, String[] projections)
    {
        this(handler, projections, true);
    }

    /**
     * The constructor is the only place that creates the translator.
     */
    public APIConnector(Handler handler, String[] projections, boolean translateJSON)
    {
        this.handler = handler;
        this.projections = projections;
        this.translateJSON = translateJSON;

        if (translateJSON)
            translator = new JSONTranslator(projections);
    }

    public Handler getHandler()
    {
        return handler;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public String[] getProjections()
    {
        return projections;
    }

    public void setProjections(String[] projections)
    {
        this.projections = projections;
    }

    public boolean isTranslateJSON()
    {
        return translateJSON;
    }

    public void setTranslateJSON(boolean translateJSON)
    {
        this.translateJSON = translateJSON;
    }

    public void performAction(ActionType actionType, Map<String, String> parameters)
    {
        performAction(actionType, parameters, null);
    }

    public void performAction(ActionType actionType, HttpOutputMap parameters)
    {
        performAction(actionType, null, parameters);
    }

    /**
     * The URL is built first, so for a GET action the map parameters go into the query string and
     * no body is sent. For a POST action, map parameters are wrapped in a new HttpOutputMap with
     * the action's multipart flag and take precedence; a prebuilt HttpOutputMap is used only when
     * no map is given. With a non-POST action, an HttpOutputMap argument is not sent at all.
     */
    private void performAction(ActionType actionType, Map<String, String> mapParameters, HttpOutputMap outputParameters)
    {
        boolean post = actionType.isPost();
        String urlString = buildUrlFromAction(actionType, mapParameters);
        HttpOutputMap output = null;

        if (post)
        {
            if (mapParameters != null)
                output = new HttpOutputMap(actionType.isMultipart(), mapParameters);
            else if (outputParameters != null)
                output = outputParameters;
        }

        // Goes through the two-argument httpRequest, so action requests run with enforceQueue
        // false.
        httpRequest(urlString, output);
    }

    public void handleWithData(ObjectType type, String objectId, Map<String, String> parameters)
    {
        handleWithData(type, objectId, null, null, parameters);
    }

    /**
     * Scoped list read. objectId is used as the scope's id, not as the object's id, and it is
     * dropped when scope is null. With scope string S, objectId "42" and type string T, the path
     * is S/42/T.
     */
    public void handleWithData(ObjectType type, ListScope scope, String objectId, Map<String, String> parameters)
    {
        handleWithData(type, null, scope, scope == null ? null : objectId, parameters);
    }

    /**
     * The public overloads fill only one of objectId and scopeId. The path is therefore either
     * type/objectId or scope/scopeId/type.
     */
    private void handleWithData(ObjectType type, String objectId, ListScope scope, String scopeId, Map<String, String> parameters)
    {
        String urlString = buildUrlFromObject(type, objectId, scope, scopeId, parameters);

        // Uses the single-argument httpRequest, so object reads are GET requests with no body and
        // enforceQueue true.
        httpRequest(urlString);
    }

    public static String buildUrlFromAction(ActionType action, Map<String, String> parameters)
    {
        return buildUrl(action.isPost(), parameters, action.getUrlString());
    }

    /**
     * Components are passed in the order scope, scopeId, type, id, and buildUrl skips any that are
     * null or empty.
     */
    public static String buildUrlFromObject(ObjectType type, String id, ListScope scope, String scopeId, Map<String, String> parameters)
    {
        return buildUrl(parameters, scope == null ? null : scope.getUrlString(), scopeId, type != null ? type.getUrlString() : null, id);
    }

    public void httpRequest(String completeURL)
    {
        httpRequest(completeURL, true);
    }

    public void httpRequest(String completeURL, HttpOutputMap output)
    {
        httpRequest(completeURL, output, false);
    }

    public void httpRequest(String completeURL, boolean enforceQueue)
    {
        httpRequest(completeURL, null, enforceQueue);
    }

    public void httpRequest(String completeURL, HttpOutputMap output, boolean enforceQueue)
    {
        // For GET requests the logged URL includes every query parameter.
        LogUtil.log("APIConnector", "CALLING API URL: " + completeURL);

        // The reply comes back through onHttpResponse on this object and goes to whatever handler
        // is set when it arrives.
        new HttpTasker(completeURL, this, output).with(progress).enforceQueue(enforceQueue).execute();
    }

    private static String buildUrl(Map<String, String> parameters, String... components)
    {
        return buildUrl(false, parameters, components);
    }

    /**
     * Path components are joined with '/' after C.connection.url.apibase, with no separator before
     * the first one, and then C.connection.url.extension is appended. Example: the components
     * (null, "", "a", "7") give apibase + "a/7" + extension.
     */
    private static String buildUrl(boolean post, Map<String, String> parameters, String... components)
    {
        StringBuilder urlBuilder = new StringBuilder(C.connection.url.apibase);
        boolean firstComponent = true;

        for (String component : components)
        {
            if (component != null && !component.equals(""))
            {
                urlBuilder.append(firstComponent ? "" : '/');
                urlBuilder.append(component);
                firstComponent = false;
            }
        }

        urlBuilder.append(C.connection.url.extension);

        // POST leaves parameters out of the URL because performAction sends them as the body.
        // Otherwise the reused flag picks '?' for the first entry and '&' for the rest, in the
        // map's iteration order. Keys and values are appended verbatim with no escaping, so
        // {"page":"2"} adds "?page=2".
        if (!post)
        {
            firstComponent = true;

            if (parameters != null && !parameters.isEmpty())
            {
                for (Map.Entry<String, String> entry : parameters.entrySet())
                {
                    urlBuilder.append(firstComponent ? '?' : '&');
                    urlBuilder.append(entry.getKey());
                    urlBuilder.append('=');
                    urlBuilder.append(entry.getValue());
                    firstComponent = false;
                }
            }
        }

        return urlBuilder.toString();
    }

    @Override
    public void onHttpResponse(String result, Exception e)
    {
        // When an exception is present, the result text is dropped and the Message carries only
        // the error.
        Message msg = createResultMessage(e != null ? null : result, e);

        // The handler is read at delivery time and sendMessage is called on it directly, so it has
        // to be non-null by then.
        handler.sendMessage(msg);
    }

    private Message createResultMessage(String result, Exception e)
    {
        Message msg = Message.obtain();

        if (msg != null)
        {
            Bundle data = new Bundle();

            // A null or empty result writes no result, contentType or encoding keys, so the
            // receiver sees only error, or an empty Bundle.
            if (result != null && !result.equals(""))
            {
                // The raw result holds the content, the content type and the encoding, split by the boundary delimiter
                String[] resultTokens = result.split(C.connection.delimiter.boundaryPart);
                String response = "";
                String contentType = null;
                String encoding = null;

                // split treats the delimiter as a regular expression and drops trailing empty
                // tokens. With delimiter d, "body" + d + d yields one token, so response is "body"
                // and contentType and encoding stay null.
                if (resultTokens.length > 0)
                    response = resultTokens[0];

                if (resultTokens.length > 1)
                    contentType = resultTokens[1];

                if (resultTokens.length > 2)
                    encoding = resultTokens[2];

                // A translated result is stored under "result" as a Serializable and an
                // untranslated one as a String, so receivers have to read the key with the
                // matching getter.
                if (translateJSON && translator != null)
                {
                    try
                    {
                        data.putSerializable("result", translator.parseJSONString(response));
                    }
                    catch (JSONException je)
                    {
                        // A parse failure becomes the message's error and no "result" key is
                        // written, but contentType and encoding are still added below.
                        e = new TranslateException(C.exception.translate.msg.detail.incompleteSource.internet, je).makeNoise().surface();
                    }
                }
                else
                {
                    data.putString("result", response);
                }

                if (contentType != null)
                    data.putString("contentType", contentType);

                if (encoding != null)
                    data.putString("encoding", encoding);
            }

            if (e != null)
                data.putSerializable("error", e);

            msg.setData(data);
        }

        return msg;
    }

    /**
     * Delivers an error in the same Bundle layout as a network reply, with only "error" set and no
     * request made.
     */
    public void sendError(Exception e)
    {
        Message msg = createResultMessage(null, e);

        handler.sendMessage(msg);
    }

    /**
     * Returns this for chaining, as in new APIConnector(h).with(p).performAction(...). Only
     * requests started afterwards get the Progress.
     */
    public APIConnector with(Progress progress)
    {
        this.progress = progress;

        return this;
    }
}
