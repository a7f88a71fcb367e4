/*
 * Keeps the signed-in user's session: a server session key, profile fields, a State of flags and,
 * for the Facebook type, a weak link to the Facebook SDK session. A login request goes through API
 * with a LoginHandler on the main looper, which hands the server's result map to completeLogin or
 * failLogin. completeLogin fills the fields, writes the session to a cache file, makes it the
 * active session in App and calls the StatusCallback. The static cur* helpers read the active
 * session through getActiveSession, which hides any session that has no key. Static login data
 * (the email/password cache and the logging-in flag) is guarded by STATIC_LOCK, and instance
 * fields by a per-object lock. A session can be rebuilt from the cache file or from an Android
 * Bundle, both stored as MultiMap packages whose field order follows the savedSession projection.
 */
package com.zalvavik.liveplay.session;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.translation.JSONTranslator;
import com.zalvavik.liveplay.util.FileUtil;
import com.zalvavik.liveplay.util.ParseUtil;
import com.zalvavik.liveplay.util.PushUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSession
{
    /**
     * Public so other code can hold the same monitor that guards the password cache, the loggingIn
     * flag, and reads and writes of App's active session.
     */
    public static final Object STATIC_LOCK = new Object();

    /**
     * completeLogin reads the login result by position through ProjectionList, so the order of
     * names in this array must match its getNext sequence: completed registration, session key,
     * bundle id, user, and so on.
     */
    private static final String[] loginProjectionArray = C.api.projection.apiLogin;
    /**
     * Same positional rule for packageSession and unpackageSession; the array is also passed to
     * FileUtil.readJSONFile when the cache file is read.
     */
    private static final String[] savedSessionProjectionArray = C.api.projection.savedSession;

    /**
     * Holds credentials from the last doPasswordLogin until a login fully opens a session; while
     * it is null, autoLogin and the trigger setters do nothing.
     */
    private static LoginPasswordCache loginPasswordCache;
    /**
     * Set true by LoginPasswordCache.login, and set false by LoginHandler after a reply or by the
     * timer in continueLogin; checkSessionOnResumingActivity does nothing while it is true.
     */
    private static boolean loggingIn = false;

    /**
     * Used as both the total time and the tick interval of the CountDownTimer in continueLogin, so
     * onFinish fires once after this many milliseconds.
     */
    private static final int LOGIN_TIMEOUT = C.connection.setting.loginTimeout;

    private SessionType type;

    /**
     * Weak, so this object does not keep the SDK session alive; getFbSession returns null once the
     * referent is collected.
     */
    private WeakReference<Session> fbSessionRef;

    /**
     * setState replaces the whole object, so a State obtained earlier from getState will not see
     * later changes.
     */
    private State state;

    private String sessionKey;
    private String userId;
    private String userName;
    private String userPhoto;
    private String facebookId;
    private String twitterId;

    /**
     * Starts true, so requireRegistrationForm stays false until completeLogin sees an incomplete
     * registration and clears the flag.
     */
    private boolean displayedRegistrationForm = true;

    /**
     * Guards the per-instance fields; the callbacks list is guarded by its own monitor instead.
     */
    private final Object lock = new Object();
    private final List<StatusCallback> callbacks;

    /**
     * Replaces any earlier cache; the new entry starts with triggerAutoLogin false, the boolean
     * default.
     */
    public static void initLoginPasswordCache(String email, String password)
    {
        synchronized(STATIC_LOCK)
        {
            loginPasswordCache = new LoginPasswordCache(email, password);
        }
    }

    public static void clearLoginPasswordCache()
    {
        synchronized(STATIC_LOCK)
        {
            loginPasswordCache = null;
        }
    }

    /**
     * Has no effect when no cache exists, so a changed password is only remembered while a cached
     * login is pending.
     */
    public static void changeCachedPassword(String password)
    {
        synchronized(STATIC_LOCK)
        {
            if(loginPasswordCache != null)
                loginPasswordCache.setPassword(password);
        }
    }

    /**
     * Runs while holding STATIC_LOCK; the nested setLoggingIn call locks the same monitor again,
     * which Java allows. doPasswordLogin then replaces the cache with a new entry holding the same
     * credentials.
     */
    public static void autoLogin(StatusCallback cb)
    {
        synchronized(STATIC_LOCK)
        {
            if(loginPasswordCache != null)
                loginPasswordCache.login(cb);
        }
    }

    /**
     * False whenever no cache exists, whatever flag was set before.
     */
    public static boolean isTriggerAutoLogin()
    {
        synchronized(STATIC_LOCK)
        {
            return loginPasswordCache != null && loginPasswordCache.isTriggerAutoLogin();
        }
    }

    public static void setTriggerAutoLogin(boolean triggerAutoLogin)
    {
        synchronized(STATIC_LOCK)
        {
            if(loginPasswordCache != null)
                loginPasswordCache.setTriggerAutoLogin(triggerAutoLogin);
        }
    }

    /**
     * True only for an active session that has a non-empty key and whose State reports opened.
     */
    public static boolean isLoggedIn()
    {
        AppSession appSsn = AppSession.getActiveSession();
        return appSsn != null && appSsn.isOpened();
    }

    public static boolean isLoggingIn()
    {
        synchronized(STATIC_LOCK)
        {
            return loggingIn;
        }
    }

    public static void setLoggingIn(boolean loggingIn)
    {
        synchronized(STATIC_LOCK)
        {
            AppSession.loggingIn = loggingIn;
        }
    }

    public static AppSession getActiveSession()
    {
        synchronized(STATIC_LOCK)
        {
            AppSession appSsn = App.getActiveSession();
            // Hides App's session when its key is null or "". For example, the keyless session
            // stored by LoginPasswordCache.login is invisible to isLoggedIn and the cur* helpers
            // until completeLogin sets its key.
            if(appSsn != null && (appSsn.getSessionKey() == null || appSsn.getSessionKey().equals("")))
                appSsn = null;
            
            return appSsn;
        }
    }

    public static void setActiveSession(AppSession appSession)
    {
        synchronized(STATIC_LOCK)
        {
            App.setActiveSession(appSession);
        }
    }

    /**
     * type may be null, as for sessions restored from cache or a Bundle before unpackageSession
     * sets it; the State starts closed, with registration counted as complete.
     */
    public AppSession(SessionType type)
    {
        this.type = type;
        this.callbacks = new ArrayList<StatusCallback>();
        this.state = new State();
    }

    public SessionType getType()
    {
        return type;
    }

    /**
     * Null when there is no keyed active session.
     */
    public static SessionType curSessionType()
    {
        AppSession activeSession = getActiveSession();
        return (activeSession != null)? activeSession.getType() : null;
    }

    public State getState()
    {
        synchronized(lock)
        {
            return state;
        }
    }

    public Session getFbSession()
    {
        synchronized(lock)
        {
            Session fbSession = null;
            if(fbSessionRef != null)
                fbSession = fbSessionRef.get();
            return fbSession;
        }
    }

    public String getSessionKey()
    {
        synchronized(lock)
        {
            return sessionKey;
        }
    }

    public static String curSessionKey()
    {
        AppSession activeSession = getActiveSession();
        return (activeSession != null)? activeSession.getSessionKey() : null;
    }

    /**
     * With checkNonNull true, a missing key becomes "": no active session gives "" instead of
     * null, while a present key is returned unchanged. The other cur* overloads below follow the
     * same rule.
     */
    public static String curSessionKey(boolean checkNonNull)
    {
        String sSessionKey = curSessionKey();
        if(checkNonNull && sSessionKey == null)
            sSessionKey = "";
        
        return sSessionKey;
    }

    public String getUserId()
    {
        synchronized(lock)
        {
            return userId;
        }
    }

    public static String curUserId()
    {
        AppSession activeSession = getActiveSession();
        return (activeSession != null)? activeSession.getUserId() : null;
    }

    public static String curUserId(boolean checkNonNull)
    {
        String sUserId = curUserId();
        if(checkNonNull && sUserId == null)
            sUserId = "";
        
        return sUserId;

    }

    public String getUserName()
    {
        synchronized(lock)
        {
            return userName;
        }
    }

    public static String curUserName()
    {
        AppSession activeSession = getActiveSession();
        return (activeSession != null)? activeSession.getUserName() : null;
    }

    public static String curUserName(boolean checkNonNull)
    {
        String sUserName = curUserName();
        if(checkNonNull && sUserName == null)
            sUserName = "";

        return sUserName;
    }

    public String getUserPhoto()
    {
        synchronized(lock)
        {
            return userPhoto;
        }
    }

    public static String curUserPhoto()
    {
        AppSession activeSession = getActiveSession();
        return (activeSession != null)? activeSession.getUserPhoto() : null;
    }

    public static String curUserPhoto(boolean checkNonNull)
    {
        String sUserPhoto = curUserPhoto();
        if(checkNonNull && sUserPhoto == null)
            sUserPhoto = "";

        return sUserPhoto;
    }

    public String getFacebookId()
    {
        synchronized(lock)
        {
            return facebookId;
        }
    }

    public static String curFacebookId()
    {
        AppSession activeSession = getActiveSession();
        return (activeSession != null)? activeSession.getFacebookId() : null;
    }

    public static String curFacebookId(boolean checkNonNull)
    {
        String sFacebookId = curFacebookId();
        if(checkNonNull && sFacebookId == null)
            sFacebookId = "";
        
        return sFacebookId;
    }

    public String getTwitterId()
    {
        synchronized(lock)
        {
            return twitterId;
        }
    }

    public static String curTwitterId()
    {
        AppSession activeSession = getActiveSession();
        return (activeSession != null)? activeSession.getTwitterId() : null;
    }

    public static String curTwitterId(boolean checkNonNull)
    {
        String sTwitterId = curTwitterId();
        if(checkNonNull && sTwitterId == null)
            sTwitterId = "";
        
        return sTwitterId;
    }

    public void setType(SessionType type)
    {
        synchronized(lock)
        {
            this.type = type;
        }
    }

    public void setState(State state)
    {
        synchronized(lock)
        {
            this.state = state;
        }
    }

    /**
     * A null argument stores a reference to null and marks the Facebook state CLOSED. Otherwise
     * the SDK session's current state is copied into State once, and later SDK state changes are
     * not tracked here.
     */
    public void setFbSession(Session fbSession)
    {
        synchronized(lock)
        {
            this.fbSessionRef = new WeakReference<Session>(fbSession);
            if(fbSession != null)
                state.setFBState(fbSession.getState());
            else
                state.setFBState(SessionState.CLOSED);
        }
    }

    public void setSessionKey(String sessionKey)
    {
        synchronized(lock)
        {
            this.sessionKey = sessionKey;
        }
    }

    public void setUserId(String userId)
    {
        synchronized(lock)
        {
            this.userId = userId;
        }
    }

    public void setUserName(String userName)
    {
        synchronized(lock)
        {
            this.userName = userName;
        }
    }

    public void setUserPhoto(String userPhoto)
    {
        synchronized(lock)
        {
            this.userPhoto = userPhoto;
        }
    }

    public void setFacebookId(String facebookId)
    {
        synchronized(lock)
        {
            this.facebookId = facebookId;
        }
    }

    public void setTwitterId(String twitterId)
    {
        synchronized(lock)
        {
            this.twitterId = twitterId;
        }
    }

    /**
     * Returns null when the cache file is missing or unreadable. The restored State is still
     * closed, and checkSessionOnResumingActivity is what marks it open.
     */
    public static AppSession restoreSessionFromCache()
    {
        AppSession appSession = new AppSession(null);
        boolean success = appSession.processSessionCache();
        if(!success)
            appSession = null;

        return appSession;
    }

    /**
     * Does nothing, and does not call cb, while a login is in progress or when context is null. It
     * reuses the keyed active session, or restores one from the cache and marks it open, or
     * creates an empty session with no type. A Facebook session is then linked to the SDK session.
     */
    public static AppSession checkSessionOnResumingActivity(Context context, StatusCallback cb)
    {
        AppSession appSsn = null;

        if(!isLoggingIn() && context != null)
        {
            appSsn = getActiveSession();
            if(appSsn == null)
            {
                appSsn = AppSession.restoreSessionFromCache();
                if(appSsn == null)
                    appSsn = new AppSession(null);
                else
                    appSsn.getState().setOpen(true);
            }

            if(appSsn.getType() == SessionType.FACEBOOK)
            {
                // Uses the SDK's active session if one exists; otherwise it tries to reopen one
                // from the SDK's token cache.
                Session fbSession = Session.getActiveSession();
                if(fbSession == null)
                    fbSession = Session.openActiveSessionFromCache(context);

                appSsn.setFbSession(fbSession);
                // Sets the SDK's active session even when reopening from the cache gave null.
                Session.setActiveSession(fbSession);
            }

            AppSession.setActiveSession(appSsn);
            // On this path cb always receives the session and no exception.
            if(cb != null)
                cb.call(appSsn, null);
        }
        return appSsn;
    }

    /**
     * Caches the credentials before the request starts, so changeCachedPassword and autoLogin can
     * act on them while it runs; the reply is handled by LoginHandler on the main thread.
     */
    public void doPasswordLogin(String email, String password, StatusCallback cb)
    {
        AppSession.initLoginPasswordCache(email, password);

        LoginHandler loginHandler = new LoginHandler(this, cb);
        API api = new API(loginHandler, loginProjectionArray);
        api.doEmailLogin(email, password);
    }

    public void continueLogin(State aState, Exception aException, final StatusCallback cb, final Session aSession, boolean isExplicit)
    {
        // One-shot timeout. If loggingIn is still true after LOGIN_TIMEOUT, it clears the flag and
        // calls cb with the current active session (possibly null) and no exception. If
        // LoginHandler cleared the flag first, the timer does nothing.
        new CountDownTimer(LOGIN_TIMEOUT, LOGIN_TIMEOUT)
        {
            public void onTick(long ms) {}
            
            public void onFinish()
            {
                boolean wasLoggingIn = isLoggingIn();
                setLoggingIn(false);
                if(wasLoggingIn) cb.call(AppSession.getActiveSession(), null);
            }

        }.start();

        // Built before the type check so the Facebook branch can report errors through the API
        // error path.
        LoginHandler loginHandler = new LoginHandler(this, cb);
        API api = new API(loginHandler, loginProjectionArray);

        // Only FACEBOOK sessions do further work; for other types only the timer runs.
        if(type == SessionType.FACEBOOK)
        {
            SessionState fbState = aState.getFBState();
            switch(fbState)
            {
                case OPENED:
                case OPENED_TOKEN_UPDATED:
                case OPENING:
                    // Open or opening SDK states fetch the Graph profile only on explicit logins;
                    // other state changes are ignored here.
                    if(isExplicit)
                    {
                        retrieveFBMe(aSession, api);
                    }
                    break;
                case CLOSED:
                case CLOSED_LOGIN_FAILED:
                    // Closed SDK states clear the SDK session and its token, then fall through to
                    // default, which only breaks.
                    killFbSession();
                default:
                    break;
            }

            // An SDK error is reported through API wrapped in LoginException, and only for
            // explicit logins.
            if(aException != null && isExplicit)
                api.cascadeError(new LoginException(aException));
        }
    }

    /**
     * Asks Graph for the profile and reacts only if this SDK session is still the active one. With
     * no login it logs in to the server with email, name, Facebook id and extras; when already
     * logged in it sends the extras as a user update.
     */
    public static void retrieveFBMe(final Session session, final API api)
    {
        Request request = newFacebookExtendedMeRequest(session, new Request.GraphUserCallback()
        {
            public void onCompleted(GraphUser graphUser, Response response)
            {
                if(session == Session.getActiveSession())
                {
                    if(graphUser != null)
                    {
                        Object emailGraphObj = graphUser.getProperty(C.facebook.graph.email);
                        String sEmail = (emailGraphObj != null)? emailGraphObj.toString() : null;
                        String sName = graphUser.getName();
                        String sFbId = graphUser.getId();

                        Object genderGraphObj = graphUser.getProperty(C.facebook.graph.gender);
                        String sGender = (genderGraphObj != null)? genderGraphObj.toString() : null;

                        // The cast requires the age range property to be a JSONObject or null; the
                        // translated map is dropped later if it is empty.
                        JSONObject joAgeRange = (JSONObject)graphUser.getProperty(C.facebook.graph.ageRange);

                        // Example: gender "female" becomes "f" and a missing gender becomes "n";
                        // location is always null on this path.
                        MultiMap mmExtraParams = generateExtraLoginParameters(AppSession.convertFacebookGender(sGender), JSONTranslator.convertSimpleJSONObject(joAgeRange), null);

                        if(!isLoggedIn())
                            api.doAPILogin(sEmail, sName, sFbId, mmExtraParams);
                        else  // already logged in
                        {
                            api.doUpdateUser(mmExtraParams, true);
                        }
                    }

                    // Checked even when a profile was received, so one response can both trigger a
                    // login and report an error.
                    FacebookRequestError fre = response.getError();
                    if(fre != null)
                        api.cascadeError(new LoginException(new FacebookLoginException(fre.getErrorMessage())));
                }
            }
        });

        request.executeAsync();
    }

    /**
     * Adapts a GraphUser callback to a plain Request.Callback by reading the response's graph
     * object as a GraphUser; with a null callback the response is discarded. The request is only
     * built here, and the caller must execute it.
     */
    public static Request newFacebookExtendedMeRequest(final Session session, final Request.GraphUserCallback callback)
    {
        Request.Callback wrapper = new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                if(callback != null)
                    callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
            }
        };

        Bundle parameters = new Bundle();
        parameters.putString("fields", "email, name, gender, age_range");
        return new Request(session, "me", parameters, null, wrapper);
    }

    /**
     * Only the exact strings "male" and "female" map to "m" and "f"; null, other case forms and
     * any other value give "n".
     */
    public static String convertFacebookGender(String facebookGender)
    {
        String result = "n";
        if("male".equals(facebookGender))
            result = "m";
        else if("female".equals(facebookGender))
            result = "f";
        return result;
    }

    /**
     * Adds only non-null values, and the age range only when it is non-empty. Example: ("m", an
     * empty map, null) gives a map holding just gender "m".
     */
    public static MultiMap generateExtraLoginParameters(String sGender, MultiMap ageRange, String sLocation)
    {
        MultiMap mmExtraParams = new MultiMap();
        if(sGender != null)
            mmExtraParams.putString("gender", sGender);
        if(ageRange != null && !ageRange.isEmpty())
            mmExtraParams.putMap("ageGroupJson", ageRange);
        if(sLocation != null)
            mmExtraParams.putString("location", sLocation);
        return mmExtraParams;
    }

    public boolean isOpened()
    {
        synchronized(lock)
        {
            // A null state counts as not opened.
            return state != null && state.isOpened();
        }
    }

    public boolean isClosed()
    {
        synchronized(lock)
        {
            return state != null && state.isClosed();
        }
    }

    public boolean requireAPILogin()
    {
        synchronized(lock)
        {
            // True only when a state exists and is not opened, so a null state does not ask for a
            // login.
            return state != null && !state.isOpened();
        }
    }

    public boolean requireRegistrationForm()
    {
        synchronized(lock)
        {
            // True only after completeLogin found an incomplete registration, and before
            // resetRegistrationFormDisplayFlag runs.
            return (!state.isCompletedRegistration() && !displayedRegistrationForm);
        }
    }

    public void resetRegistrationFormDisplayFlag()
    {
        synchronized(lock)
        {
            // Marks the form as shown, so requireRegistrationForm stays false until the next login
            // with an incomplete registration.
            displayedRegistrationForm = true;
        }
    }

    public void setRegistrationComplete(boolean completedRegistration)
    {
        synchronized(lock)
        {
            state.setCompletedRegistration(completedRegistration);
        }
    }

    public static void curSessionSetRegistrationComplete(boolean completedRegistration)
    {
        AppSession currentSession = AppSession.getActiveSession();
        if(currentSession != null)
            currentSession.setRegistrationComplete(completedRegistration);
    }

    public final void addCallback(StatusCallback cb)
    {
        // Locks the list itself rather than lock; null and duplicate callbacks are ignored.
        synchronized(callbacks)
        {
            if(cb != null && !callbacks.contains(cb))
                callbacks.add(cb);
        }
    }

    public final void removeCallback(StatusCallback cb)
    {
        synchronized(callbacks)
        {
            callbacks.remove(cb);
        }
    }

    /**
     * Reads the ten result fields by position, so the getNext calls must keep the array's order.
     * The user id, name and photo come from the nested user map, while the Twitter and Facebook
     * ids come from the top-level map.
     */
    private void completeLogin(MultiMap resultMap, StatusCallback cb)
    {
        String COMPLETED_REGISTRATION, SESSION_KEY, BUNDLE_ID, USER, USER_ID, USER_NAME, USER_PHOTO, TWITTER_ID, FACEBOOK_ID, FIRST_LOGIN;

        ProjectionList loginResultFields = new ProjectionList(loginProjectionArray);
        COMPLETED_REGISTRATION = loginResultFields.getNext();
        SESSION_KEY = loginResultFields.getNext();
        BUNDLE_ID = loginResultFields.getNext();
        USER = loginResultFields.getNext();
        USER_ID = loginResultFields.getNext();
        USER_NAME = loginResultFields.getNext();
        USER_PHOTO = loginResultFields.getNext();
        TWITTER_ID = loginResultFields.getNext();
        FACEBOOK_ID = loginResultFields.getNext();
        FIRST_LOGIN = loginResultFields.getNext();

        setSessionKey(resultMap.getString(SESSION_KEY));

        // A bundle id of 0 or less leaves App's current bundle id unchanged.
        if(resultMap.getInt(BUNDLE_ID) > 0)
            App.setBundleId(resultMap.getInt(BUNDLE_ID));

        MultiMap userMap = resultMap.getMap(USER);
        setUserId(userMap.getString(USER_ID));
        setUserName(userMap.getString(USER_NAME));
        setUserPhoto(userMap.getString(USER_PHOTO));
        setTwitterId(resultMap.getString(TWITTER_ID));
        setFacebookId(resultMap.getString(FACEBOOK_ID));

        // Registration is assumed complete unless the result explicitly says otherwise.
        state.setCompletedRegistration(true);

        // Example: a result with completedRegistration false and a session key marks registration
        // incomplete, enables the form and closes the SDK session. When the key is absent the flag
        // stays true.
        if(resultMap.containsKey(COMPLETED_REGISTRATION) && !resultMap.getBoolean(COMPLETED_REGISTRATION) && sessionKey != null)
        {
            state.setCompletedRegistration(false);
            displayedRegistrationForm = false;
            killFbSession();
        }

        state.setOpen(true);
        // firstLogin is true only when registration is complete and the server reports a first
        // login; an incomplete registration always gives false.
        state.setFirstLogin(state.isCompletedRegistration() && resultMap.getBoolean(FIRST_LOGIN));

        // isOpened also needs completed registration and an absent, open or opening Facebook
        // state, so a login that still needs the registration form keeps the cached credentials.
        if(state.isOpened())
            AppSession.clearLoginPasswordCache();

        try
        {
            // Order matters: if saving throws, setActiveSession is skipped, so the session is not
            // published, and cb receives a SessionException instead.
            saveSession();
            setActiveSession(this);
            cb.call(this, null);
        }
        catch(IOException ioe)
        {
            cb.call(this, new SessionException(C.exception.session.msg.detail.cacheSave, ioe));
        }
        catch(JSONException je)
        {
            cb.call(this, new SessionException(C.exception.session.msg.detail.cacheSave, je));
        }

        // Runs after the callback, whether saving succeeded or not.
        PushUtil.loginUser();  // Register the user for push notifications.
    }

    /**
     * Clears the fields and the cache file before the callback sees e, which is passed on
     * unchanged.
     */
    private void  failLogin(Exception e, StatusCallback cb)
    {
        killSession();
        cb.call(this, e);
    }

    /**
     * With no keyed active session it does nothing and does not call cb. The killed object stays
     * in App but has no key, so getActiveSession returns null afterwards.
     */
    public static void logout(StatusCallback cb)
    {
        AppSession aSession = getActiveSession();
        if(aSession != null)
        {
            aSession.killSession();
            cb.call(aSession, null);
        }
    }

    /**
     * Deserialises the MultiMap stored under "session" by saveSession(AppSession, Bundle). Read or
     * cast failures go to App.resolveException and null is returned. cb is registered as a
     * listener, not called, and the restored State is left closed.
     */
    public static AppSession restoreSession(AppSession.StatusCallback cb, Bundle inState)
    {
        AppSession appSsn = null;
        if(inState != null)
        {
            byte[] serializedSession = inState.getByteArray("session");
            if(serializedSession != null)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(serializedSession);

                try
                {
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    MultiMap mmSessionPackage = (MultiMap)ois.readObject();

                    AppSession restoredSsn = new AppSession(null);
                    restoredSsn.unpackageSession(mmSessionPackage);
                    if(cb != null)
                        restoredSsn.addCallback(cb);
                    if(restoredSsn.getType() == SessionType.FACEBOOK)
                        restoredSsn.setFbSession(Session.getActiveSession());
                    appSsn = restoredSsn;
                }
                catch(ClassNotFoundException cnfe)
                {
                    App.resolveException(new SessionException(C.exception.session.msg.detail.bundleRestore, cnfe));
                }
                catch(ClassCastException cce)
                {
                    App.resolveException(new SessionException(C.exception.session.msg.detail.bundleRestore, cce));
                }
                catch(IOException ioe)
                {
                    App.resolveException(new SessionException(C.exception.session.msg.detail.bundleRestore, ioe));
                }
            }
        }
        return appSsn;
    }

    /**
     * Returns false when the file is missing, unreadable or not valid JSON; otherwise it unpacks
     * the fields and returns true.
     */
    private boolean processSessionCache()
    {
        boolean result = false;
        MultiMap mmSession;
        try
        {
            mmSession = FileUtil.readJSONFile(savedSessionProjectionArray, FileUtil.getCacheFile(C.io.cache.filename.session));
            if(mmSession == null)
                return result;
        }
        catch(IOException | JSONException ioe)
        {
            return result;
        }

        unpackageSession(mmSession);

        return true;
    }

    /**
     * Does nothing if the bundle already holds a "session" entry, so the first save into a given
     * bundle is the one kept.
     */
    public static void saveSession(AppSession appSession, Bundle outState)
    {
        if(outState != null && appSession != null && !outState.containsKey("session"))
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try
            {
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(appSession.packageSession());
            }
            catch(IOException ioe)
            {
                App.resolveException(new SessionException(C.exception.session.msg.detail.bundleSave, ioe));
            }

            outState.putByteArray("session", baos.toByteArray());
        }
    }

    /**
     * Overwrites the cache file; IOException and JSONException propagate to completeLogin, which
     * reports them through the callback.
     */
    private void saveSession() throws IOException, JSONException
    {
        FileUtil.writeToJSONFile(packageSession(), FileUtil.getCacheFile(C.io.cache.filename.session));
    }

    /**
     * Acts on the SDK's global active session, not the weak reference, and does nothing when there
     * is none. Clearing the token stops the SDK from reopening that session from its cache.
     */
    private void killFbSession()
    {
        Session fbSession = Session.getActiveSession();
        if(fbSession != null)
        {
            fbSession.closeAndClearTokenInformation();
            setFbSession(null);
            Session.setActiveSession(null);
        }
    }

    /**
     * Clearing the key makes getActiveSession ignore this object. The type and the registration
     * flags are kept. It returns the result of File.delete, which is false when no cache file
     * existed, and the callers here ignore it.
     */
    private boolean killSession()
    {
        if(type == SessionType.FACEBOOK)
            killFbSession();

        state.setOpen(false);  // Set session state to closed.
        setSessionKey(null);
        setUserId(null);
        setUserName(null);
        setUserPhoto(null);
        setTwitterId(null);
        setFacebookId(null);
        PushUtil.logoutUser();  // Unregister the user from push notifications.

        File cachedSsn = FileUtil.getCacheFile(C.io.cache.filename.session);
        return cachedSsn.delete();
    }

    /**
     * The getNext order must match the savedSession array. Every value is stored as a string
     * except completed registration, which is a boolean; the bundle id is taken from App, not from
     * this object.
     */
    private MultiMap packageSession()
    {
        String SESSION_KEY, SESSION_TYPE, BUNDLE_ID, USER_ID, USER_NAME, USER_PHOTO, TWITTER_ID, FACEBOOK_ID, COMPLETED_REGISTRATION;

        ProjectionList savedSessionFields = new ProjectionList(C.api.projection.savedSession);
        SESSION_KEY = savedSessionFields.getNext();
        SESSION_TYPE = savedSessionFields.getNext();
        BUNDLE_ID = savedSessionFields.getNext();
        USER_ID = savedSessionFields.getNext();
        USER_NAME = savedSessionFields.getNext();
        USER_PHOTO = savedSessionFields.getNext();
        TWITTER_ID = savedSessionFields.getNext();
        FACEBOOK_ID = savedSessionFields.getNext();
        COMPLETED_REGISTRATION = savedSessionFields.getNext();

        MultiMap mmSessionPackage = new MultiMap();
        mmSessionPackage.putString(SESSION_KEY, getSessionKey());
        // A null type is stored as a null string.
        mmSessionPackage.putString(SESSION_TYPE, (getType() != null)? getType().toString() : null);
        mmSessionPackage.putString(BUNDLE_ID, String.valueOf(App.getBundleId()));
        mmSessionPackage.putString(USER_ID, getUserId());
        mmSessionPackage.putString(USER_NAME, getUserName());
        mmSessionPackage.putString(USER_PHOTO, getUserPhoto());
        mmSessionPackage.putString(TWITTER_ID, getTwitterId());
        mmSessionPackage.putString(FACEBOOK_ID, getFacebookId());
        mmSessionPackage.putBoolean(COMPLETED_REGISTRATION, (state != null)? state.completedRegistration : false);

        return mmSessionPackage;
    }

    /**
     * Reverses packageSession using the same field order. Enum.valueOf needs the exact constant
     * name written by packageSession, EMAIL or FACEBOOK. The open flag is not restored, so State
     * keeps the value it was constructed with.
     */
    private void unpackageSession(MultiMap con)
    {
        String SESSION_KEY, SESSION_TYPE, BUNDLE_ID, USER_ID, USER_NAME, USER_PHOTO, TWITTER_ID, FACEBOOK_ID, COMPLETED_REGISTRATION;

        ProjectionList savedSessionFields = new ProjectionList(C.api.projection.savedSession);
        SESSION_KEY = savedSessionFields.getNext();
        SESSION_TYPE = savedSessionFields.getNext();
        BUNDLE_ID = savedSessionFields.getNext();
        USER_ID = savedSessionFields.getNext();
        USER_NAME = savedSessionFields.getNext();
        USER_PHOTO = savedSessionFields.getNext();
        TWITTER_ID = savedSessionFields.getNext();
        FACEBOOK_ID = savedSessionFields.getNext();
        COMPLETED_REGISTRATION = savedSessionFields.getNext();

        setSessionKey(con.getString(SESSION_KEY));
        setType(Enum.valueOf(SessionType.class, con.getString(SESSION_TYPE)));
        App.setBundleId(ParseUtil.parseInt(con.getString(BUNDLE_ID)));
        setUserId(con.getString(USER_ID));
        setUserName(con.getString(USER_NAME));
        setUserPhoto(con.getString(USER_PHOTO));
        setTwitterId(con.getString(TWITTER_ID));
        setFacebookId(con.getString(FACEBOOK_ID));
        setRegistrationComplete(con.getBoolean(COMPLETED_REGISTRATION));
    }

    @Override
    public String toString()
    {
        // Builds multi-line text for debugging; it reads the fields without taking lock.
        String result = "Session:\n";
        result += "Session Key - " + sessionKey + "\n";
        result += "User ID - " + userId + "\n";
        result += "User Name - " + userName + "\n";
        result += "User Photo URL - " + userPhoto + "\n";
        result += "Facebook ID - " + facebookId + "\n";
        result += "Twitter ID - " + twitterId + "\n";

        result += "\n";
        return result;
    }

    public enum SessionType
    { EMAIL, FACEBOOK };

    /**
     * Gets null as the exception on success. The timeout, logout and
     * checkSessionOnResumingActivity paths always pass null.
     */
    public static interface StatusCallback
    { void call(AppSession session, Exception exception); }

    /**
     * Credentials for one pending password login; the flag marks that an automatic login is
     * wanted.
     */
    private static class LoginPasswordCache
    {
        private boolean triggerAutoLogin;
        private String email;
        private String password;

        private LoginPasswordCache(String email, String password)
        {
            this.email = email;
            this.password = password;
        }

        /**
         * Clears the trigger flag first, so later isTriggerAutoLogin checks do not start a second
         * login. It then makes a new EMAIL session App's active session through App directly and
         * starts the password login.
         */
        private void login(StatusCallback cb)
        {
            triggerAutoLogin = false;
            setLoggingIn(true);

            AppSession appSsn = new AppSession(SessionType.EMAIL);
            App.setActiveSession(appSsn);
            appSsn.doPasswordLogin(email, password, cb);
        }

        public boolean isTriggerAutoLogin()
        {
            return triggerAutoLogin;
        }

        public void setTriggerAutoLogin(boolean triggerAutoLogin)
        {
            this.triggerAutoLogin = triggerAutoLogin;
        }

        public void setPassword(String password)
        {
            this.password = password;
        }

        public void setEmail(String email)
        {
            this.email = email;
        }
    }

    /**
     * Bound to the main looper, so login results are handled on the UI thread. Both references are
     * weak: if the session or callback has been collected, the message is dropped and loggingIn is
     * left unchanged. Callers therefore need to keep their own strong reference to cb.
     */
    private static class LoginHandler extends Handler
    {
        private final WeakReference<AppSession> mAppSessionWeakReference;
        private final WeakReference<StatusCallback> mStatusCallbackWeakReference;

        LoginHandler(AppSession appSession, StatusCallback cb)
        {
            super(Looper.getMainLooper());
            mAppSessionWeakReference = new WeakReference<AppSession>(appSession);
            mStatusCallbackWeakReference = new WeakReference<StatusCallback>(cb);
        }

        @Override
        public void handleMessage(Message msg)
        {
            AppSession appSession = mAppSessionWeakReference.get();
            StatusCallback cb = mStatusCallbackWeakReference.get();
            if(msg != null && msg.getData() != null && appSession != null && cb != null)
            {
                String LOGIN_RESPONSE_CODE, ERROR;

                // The message bundle carries a serialised Exception under "error" and a MultiMap
                // under "result".
                Exception loginError = (Exception)msg.getData().getSerializable("error");
                // The error and result checks are independent, so a message carrying both is
                // handled by both branches.
                if(loginError != null)  // Check whether request had an internal error
                    appSession.failLogin(new LoginException(loginError), cb);

                MultiMap resultMap = (MultiMap)msg.getData().getSerializable("result");
                if(resultMap != null)
                {
                    LOGIN_RESPONSE_CODE = C.api.keyName.code;
                    ERROR = C.api.keyName.error;

                    // A success code goes to completeLogin. Any other code fails the login only
                    // when an error message is present; otherwise no callback is called, though
                    // the flag is still cleared.
                    if(resultMap.getInt(LOGIN_RESPONSE_CODE) == C.api.resultCode.success)
                        appSession.completeLogin(resultMap, cb);
                    else
                    {
                        String errMsg = resultMap.getString(ERROR);
                        if(errMsg != null)
                            appSession.failLogin(new LoginException(errMsg), cb);
                    }
                }

                // Clearing the flag here makes the continueLogin timer skip its callback when it
                // fires later.
                setLoggingIn(false);
            }
        }
    }

    /**
     * Session errors; the texts and the silent, report and surface flags all come from the session
     * group in C.
     */
    public static class SessionException extends GTException
    {
        public SessionException()
        {
            super();
        }

        public SessionException(String detailMessage)
        {
            super(detailMessage);
        }

        public SessionException(Throwable throwable)
        {
            super(throwable);
        }

        public SessionException(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
        }

        @Override
        public String getTypeMessage()
        {
            return C.exception.session.msg.debug;
        }

        @Override
        public String getUserFriendlyMessage()
        {
            return C.exception.session.msg.userfriendly;
        }

        @Override
        public void initializeFlags()
        {
            setSilent(C.exception.session.silent);
            setShouldSendErrorReport(C.exception.session.sendErrorReport);
            setShouldSurface(C.exception.session.surface);
        }
    }

    /**
     * Facebook login errors, used when a Graph response carries an error; texts and flags come
     * from the fblogin group in C.
     */
    public static class FacebookLoginException extends GTException
    {
        public FacebookLoginException()
        {
            super();
        }

        public FacebookLoginException(String detailMessage)
        {
            super(detailMessage);
        }

        public FacebookLoginException(Throwable throwable)
        {
            super(throwable);
        }

        public FacebookLoginException(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
        }

        @Override
        public String getTypeMessage()
        {
            return C.exception.fblogin.msg.debug;
        }

        @Override
        public String getUserFriendlyMessage()
        {
            return C.exception.fblogin.msg.userfriendly;
        }

        @Override
        public void initializeFlags()
        {
            setSilent(C.exception.fblogin.silent);
            setShouldSendErrorReport(C.exception.fblogin.sendErrorReport);
            setShouldSurface(C.exception.fblogin.surface);
        }
    }

    /**
     * Login errors, wrapping either an exception or a server error message; texts and flags come
     * from the login group in C.
     */
    public static class LoginException extends GTException
    {
        public LoginException()
        {
            super();
        }

        public LoginException(String detailMessage)
        {
            super(detailMessage);
        }

        public LoginException(Throwable throwable)
        {
            super(throwable);
        }

        public LoginException(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
        }

        @Override
        public String getTypeMessage()
        {
            return C.exception.login.msg.debug;
        }

        @Override
        public String getUserFriendlyMessage()
        {
            return C.exception.login.msg.userfriendly;
        }

        @Override
        public void initializeFlags()
        {
            setSilent(C.exception.login.silent);
            setShouldSendErrorReport(C.exception.login.sendErrorReport);
            setShouldSurface(C.exception.login.surface);
        }
    }

    /**
     * Combined login flags. isClosed is not the negation of isOpened: with open and registration
     * complete but fbState CREATED, isOpened is false (CREATED is neither opened nor OPENING) and
     * isClosed is also false (CREATED is not closed).
     */
    public static class State
    {
        private boolean open;
        private boolean firstLogin;  // true only for a first login with completed registration
        private boolean completedRegistration;
        private SessionState fbState;

        /**
         * Registration defaults to complete, so only an explicit false from the server stops the
         * session from opening.
         */
        public State(SessionState fbState)
        {
            super();
            this.open = false;
            this.firstLogin = false;
            this.completedRegistration = true;
            this.fbState = fbState;
        }

        /**
         * fbState is left null, which isOpened treats as having no Facebook condition.
         */
        public State(boolean open)
        {
            super();
            this.open = open;
            this.firstLogin = false;
            this.completedRegistration = true;
        }

        public State()
        {
            this(false);
        }

        public boolean isOpened()
        {
            // Example: open true, fbState OPENING and registration complete gives true; the same
            // with registration incomplete gives false.
            return open && (fbState == null || fbState.isOpened() || fbState == SessionState.OPENING) && completedRegistration;
        }

        public boolean isClosed()
        {
            // True if any one of the three conditions fails; a null fbState never makes it true.
            return !open || (fbState != null && fbState.isClosed()) || !completedRegistration;
        }

        public void setOpen(boolean open)
        {
            this.open = open;
        }

        public boolean getOpen()
        {
            return open;
        }

        public boolean isCompletedRegistration()
        {
            return completedRegistration;
        }

        public void setCompletedRegistration(boolean completedRegistration)
        {
            this.completedRegistration = completedRegistration;
        }

        public boolean isFirstLogin()
        {
            return firstLogin;
        }

        public void setFirstLogin(boolean regThisSession)
        {
            this.firstLogin = regThisSession;
        }

        public void setFBState(SessionState fbState)
        {
            this.fbState = fbState;
        }

        public SessionState getFBState()
        {
            return fbState;
        }
    }
}
