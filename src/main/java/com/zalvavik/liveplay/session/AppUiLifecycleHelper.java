/*
 * Forwards an activity's lifecycle events to a Facebook UiLifecycleHelper and keeps the app-wide
 * AppSession in step with the Facebook session. The Facebook helper exists only after the session
 * type is set to FACEBOOK, either by setSessionType or by an authorization result in
 * onActivityResult. Events before that reach only the AppSession logic. Each Facebook status
 * change is folded into the active AppSession and reported to the status callback, which is
 * attached to the active session in onResume and detached in onPause.
 */
package com.zalvavik.liveplay.session;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

public class AppUiLifecycleHelper {
    private final Activity activity;
    private final AppSession.StatusCallback callback;
    /**
     * Null until the session type becomes FACEBOOK; every lifecycle method checks for null before
     * forwarding.
     */
    private UiLifecycleHelper fbUiHelper;

    private AppSession.SessionType sessionType;

    public AppUiLifecycleHelper(Activity activity,
                                AppSession.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public AppSession.SessionType getSessionType() {
        return sessionType;
    }

    /**
     * Creates the Facebook helper at most once, and switching to another type later keeps the
     * existing helper. Call this before onCreate so the helper receives onCreate.
     */
    public void setSessionType(AppSession.SessionType sessionType) {
        this.sessionType = sessionType;

        if (sessionType == AppSession.SessionType.FACEBOOK && this.fbUiHelper == null) {
            Session.StatusCallback fbCallback = new Session.StatusCallback() {
                @Override
                public void call(Session fbSession, SessionState fbState, Exception exception) {
                    handleFBSessionCallback(fbSession, fbState, exception);
                }
            };
            this.fbUiHelper = new UiLifecycleHelper(this.activity, fbCallback);
        }
    }

    private void handleFBSessionCallback(Session fbSession, SessionState fbState,
                                         Exception exception) {
        // Reuses the active session or creates one of the current type. It then updates the
        // session's type and Facebook session before publishing it as the active session.
        AppSession appSession = AppSession.getActiveSession();
        if (appSession == null) {
            appSession = new AppSession(this.sessionType);
        }

        if (appSession.getType() != this.sessionType) {
            appSession.setType(this.sessionType);
        }

        if (appSession.getFbSession() != fbSession) {
            appSession.setFbSession(fbSession);
        }

        AppSession.setActiveSession(appSession);

        // Any exception is wrapped in SessionException; a successful change passes null as the
        // error.
        if (exception != null) {
            callback.call(appSession, new AppSession.SessionException(exception));
        } else {
            callback.call(appSession, null);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        if (this.fbUiHelper != null) {
            this.fbUiHelper.onCreate(savedInstanceState);
        }

        AppSession session = AppSession.getActiveSession();
        if (session == null) {
            // A saved session is restored only when no session is active and saved state exists,
            // so an existing active session is never replaced here.
            if (savedInstanceState != null) {
                AppSession.setActiveSession(AppSession.restoreSession(callback,
                        savedInstanceState));
            }
        }
    }

    public void onResume() {
        if (this.fbUiHelper != null) {
            this.fbUiHelper.onResume();
        }

        AppSession session = AppSession.getActiveSession();
        if (session != null && this.callback != null) {
            session.addCallback(this.callback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.onActivityResult(requestCode, resultCode, data, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data,
                                 FacebookDialog.Callback dialogCallback) {
        // An authorization result switches the type to FACEBOOK first. This creates the helper if
        // needed, so the result below can be forwarded to it.
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            setSessionType(AppSession.SessionType.FACEBOOK);
        }

        if (this.fbUiHelper != null) {
            this.fbUiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        if (this.fbUiHelper != null) {
            this.fbUiHelper.trackPendingDialogCall(pendingCall);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (this.fbUiHelper != null) {
            this.fbUiHelper.onSaveInstanceState(outState);
        }

        // Saves whatever session is active, which may be null.
        AppSession.saveSession(AppSession.getActiveSession(), outState);
    }

    public void onPause() {
        if (this.fbUiHelper != null) {
            this.fbUiHelper.onPause();
        }

        if (this.callback != null) {
            AppSession session = AppSession.getActiveSession();
            if (session != null) {
                // Mirrors the addCallback in onResume, so the callback is attached only between
                // resume and pause.
                session.removeCallback(this.callback);
            }
        }
    }

    public void onDestroy() {
        if (this.fbUiHelper != null) {
            this.fbUiHelper.onDestroy();
        }
    }

}
