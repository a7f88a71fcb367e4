/*
 * Hosts the login screen by showing LoginFragment under the LOGIN tag and keeping two flags across
 * recreation, both of which LoginFragment writes through the public setters. Back closes the email
 * form before it leaves the activity. Session state changes either move on to MainActivity or
 * return to the login fragment. call adds a single Facebook continue-login step ahead of the base
 * handling.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.gtbase.GTBaseActivity;
import com.zalvavik.liveplay.session.AppSession;

public class LoginActivity extends GTBaseActivity {

  protected static final String LOGIN = "login.login";

  private static final String EMAIL_FORM = "login.emailFormView";

  private static final String ATTEMPTED_LOGIN = "login.attemptedContinueLogin";

  /**
   * Mirrors LoginFragment's form state, so onBackPressed can decide what to do without asking the
   * fragment.
   */
  private boolean isOnEmailFormView = false;

  /**
   * Limits the Facebook continue-login in call to one run until LoginFragment resets the flag to
   * false.
   */
  private boolean attemptedContinueLogin = false;

  @Override
  protected Fragment getNewFragment(String fragmentTag) {
    // Any tag other than LOGIN yields null.
    return LOGIN.equals(fragmentTag) ? new LoginFragment() : null;
  }

  @Override
  protected String getDefaultFragmentTag() {
    return LOGIN;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The flags are restored only on recreation; on first creation they keep their false defaults.
    if (savedInstanceState != null) {
      isOnEmailFormView = savedInstanceState.getBoolean(EMAIL_FORM);
      attemptedContinueLogin = savedInstanceState.getBoolean(ATTEMPTED_LOGIN);
    }
  }

  public void setAttemptedContinueLogin(boolean attempted) {
    attemptedContinueLogin = attempted;
  }

  public boolean isOnEmailFormView() {
    return isOnEmailFormView;
  }

  public void setOnEmailFormView(boolean isOnEmailFormView) {
    this.isOnEmailFormView = isOnEmailFormView;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(EMAIL_FORM, isOnEmailFormView);
    outState.putBoolean(ATTEMPTED_LOGIN, attemptedContinueLogin);
  }

  @Override
  public void onBackPressed() {
    // While the email form is shown, Back hides it and returns to the login options. The cast
    // assumes the fragment under LOGIN is a LoginFragment.
    if (isOnEmailFormView()) {
      ((LoginFragment) getFragment(LOGIN)).displayEmailForm(false);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onSessionStateChange(AppSession.State state, Exception exception,
      AppSession.SessionType type) {
    super.onSessionStateChange(state, exception, type);
    // Fragments change only while the activity is resumed; otherwise state changes go through the
    // base handling alone.
    if (isResumed) {
      showFragment(LOADING);
      FragmentManager fm = getSupportFragmentManager();
      // The entry count is read once, and one pop is queued for each entry counted at the start.
      for (int i = 0, size = fm.getBackStackEntryCount(); i < size; i++) {
        fm.popBackStack(); // clear off the back stack
      }
      // Finishing after starting MainActivity removes the login screen from the task.
      if (state.isOpened()) {
        gotoActivity(MainActivity.class);
        finish();
      } else if (state.isClosed()) {
        // A closed app session whose Facebook state is still open keeps the loading view; any
        // other closed state sends the analytics hit and shows the login form.
        if (type == AppSession.SessionType.FACEBOOK && state.getFBState().isOpened()) {
          showFragment(LOADING);
        } else {
          App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_login));
          showFragment(LOGIN);
        }
      }
    }
  }

  @Override
  public void call(final AppSession appSession, final Exception exception) {
    // Keeps this activity as the callback for continueLogin, because inside the Runnable this
    // would refer to the Runnable.
    final AppSession.StatusCallback activity = this;
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (appSession != null) {
          if (appSession.getType() == AppSession.SessionType.FACEBOOK
              && !attemptedContinueLogin
              && appSession.requireAPILogin()) {
            // The flag is set before continueLogin runs, so a callback arriving from that call
            // takes the other branch.
            attemptedContinueLogin = true;
            appSession.continueLogin(appSession.getState(), exception, activity,
                appSession.getFbSession(), true);
          } else if (appSession.requireRegistrationForm()) {
            appSession.resetRegistrationFormDisplayFlag();
          }
        }
      }
    });
    // When call arrives off the UI thread, the base handling here can run before the posted block.
    super.call(appSession, exception);
  }

}
