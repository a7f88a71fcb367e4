/*
 * Builds the login screen and starts email and Facebook logins. onCreateView inflates the layout
 * and, according to the HAS_ switches, shows email login, sign-up and the Facebook button. onClick
 * and the nested listener route taps into a password login, the sign-up page or
 * facebookLoginButtonOnClick. onResume can restart a Facebook login through a logout followed by a
 * button click. onActivityResult hands the Facebook authorize result to the button or reports a
 * cancel. The continue-login and form flags in LoginActivity are kept in step through its setters,
 * and three flags of this fragment are saved across recreation.
 */
package com.zalvavik.liveplay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;
import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.gtbase.GTBaseFragment;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.util.DisplayUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class LoginFragment extends GTBaseFragment {
  
  private static final String INIT_LOGIN_FLAG = "initiatedLogin";
  
  private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList(
      App.getContext().getResources().getStringArray(R.array.setting_fb_publish_permissions));
  
  private static final String EMAIL_FORM = "isOnEmailFormView";
  
  private static final String PENDING_PUBLISH_KEY = "pendingPublishAuthorization";
  
  /**
   * Set when a new Facebook login starts and saved across recreation, so onResume can start that
   * login again.
   */
  private boolean initiatedLogin;
  
  private boolean isOnEmailFormView;
  
  /**
   * While set, an authorize result is passed on to the Facebook button even when it is canceled.
   */
  private boolean pendingPublishAuthorization;
  
  /**
   * Stays null when the host is not a LoginActivity; every use is null-checked, so in that case
   * the activity flags are simply not updated.
   */
  private LoginActivity loginParent;
  
  /**
   * The feature switches are read once, when the class loads, from the application context, so
   * they stay fixed for the life of the process.
   */
  public static final boolean HAS_EMAIL_LOGIN = App.getContext().getResources()
      .getBoolean(R.bool.setting_login_email);
  
  public static final boolean HAS_REGISTRATION = App.getContext().getResources()
      .getBoolean(R.bool.setting_registration);
  
  public static final boolean HAS_FACEBOOK = App.getContext().getResources()
      .getBoolean(R.bool.setting_login_facebook);
  
  private LoginButton btnLoginFacebook;
  
  private EditText etEmailAddress;
  
  private EditText etPassword;
  
  private View ltLoginOptions;
  
  private View ltEmailLoginForm;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only initiatedLogin is restored here; the other two saved flags are read back in
    // onCreateView.
    if (savedInstanceState != null) {
      initiatedLogin = savedInstanceState.getBoolean(INIT_LOGIN_FLAG);
    }
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (parent instanceof LoginActivity) {
      loginParent = (LoginActivity) parent;
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(INIT_LOGIN_FLAG, initiatedLogin);
    outState.putBoolean(EMAIL_FORM, isOnEmailFormView);
    outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishAuthorization);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    if (btnLoginFacebook != null) {
      // The button is detached while the fragment is paused and attached again in onResume.
      btnLoginFacebook.setFragment(null);
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
    if (HAS_FACEBOOK && btnLoginFacebook != null) {
      btnLoginFacebook.setFragment(this);
      if (initiatedLogin || App.isTriggerAutoFacebookLogin()) {
        // Logs out first; the callback then clears the auto-login trigger, clicks the Facebook
        // button so the login starts from a logged-out session, and passes the logout result on to
        // parent.
        AppSession.logout(new AppSession.StatusCallback() {
          
          public void call(AppSession session, Exception exception) {
            App.setTriggerAutoFacebookLogin(false);
            btnLoginFacebook.performClick();
            parent.call(session, exception);
          }
        });
      }
    }
    if (HAS_EMAIL_LOGIN) {
      if (AppSession.isTriggerAutoLogin()) {
        // Email auto login reports to parent as its callback.
        AppSession.autoLogin(parent);
      }
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Restored here because displayEmailForm below needs the saved form state once the views are
    // rebuilt.
    if (savedInstanceState != null) {
      pendingPublishAuthorization =
          savedInstanceState.getBoolean(PENDING_PUBLISH_KEY);
      isOnEmailFormView = savedInstanceState.getBoolean(EMAIL_FORM);
    }
    View loginLayout = inflater.inflate(R.layout.login, container, false);
    if (loginLayout != null) {
      // Setting the background
      ImageView imgBackground =
          (ImageView) loginLayout.findViewById(R.id.imgBackground);
      DisplayUtil.bindResourceImage(imgBackground, R.drawable.login_bg);
      imgBackground.setVisibility(View.VISIBLE);
      
      if (HAS_EMAIL_LOGIN) {
        // Initialize email login
        View ltEmailLogin = loginLayout.findViewById(R.id.ltEmailLogin);
        View btnLoginEmail = loginLayout.findViewById(R.id.btnLoginEmail);
        ltLoginOptions = loginLayout.findViewById(R.id.ltLoginOptions);
        ltEmailLoginForm = loginLayout.findViewById(R.id.ltEmailLoginForm);
        View btnLoginEmailForm =
            loginLayout.findViewById(R.id.btnLoginEmailForm);
        
        // Each part is enabled only when its views exist in the layout; otherwise that feature
        // stays hidden.
        if (ltEmailLogin != null && btnLoginEmail != null) {
          btnLoginEmail.setOnClickListener(this);
          ltEmailLogin.setVisibility(View.VISIBLE);
        }
        
        if (ltEmailLoginForm != null && btnLoginEmailForm != null) {
          btnLoginEmailForm.setOnClickListener(this);
          etEmailAddress =
              (EditText) loginLayout.findViewById(R.id.etLoginFormEmail);
          etPassword =
              (EditText) loginLayout.findViewById(R.id.etLoginFormPassword);
          // Applies the restored state, so a recreated screen still shows the form if it was open,
          // and the activity's flag is updated to match.
          displayEmailForm(isOnEmailFormView);
        }
        if (HAS_REGISTRATION) {
          View btnSignUp = loginLayout.findViewById(R.id.btnSignUp);
          if (btnSignUp != null) {
            btnSignUp.setOnClickListener(this);
            btnSignUp.setVisibility(View.VISIBLE);
          }
        }
      }
      if (HAS_FACEBOOK) {
        // Initialize facebook login
        btnLoginFacebook =
            (LoginButton) loginLayout.findViewById(R.id.btnLoginFacebook);
        if (btnLoginFacebook != null) {
          btnLoginFacebook.setVisibility(View.VISIBLE);
          btnLoginFacebook.setFragment(this);
          btnLoginFacebook.setReadPermissions(Arrays.asList(getResources()
              .getStringArray(R.array.setting_fb_permissions)));
          btnLoginFacebook.setBackgroundResource(R.drawable.btn_signin);
          btnLoginFacebook.setCompoundDrawables(null, null, null, null);
          // Taps go through a listener that holds only a weak reference, so the listener does not
          // keep this fragment reachable.
          btnLoginFacebook
              .setOnClickListener(new FacebookLoginOnClickListener(this));
        }
      }
    }
    return loginLayout;
  }
  
  
  protected void displayEmailForm(boolean display) {
    // The form and the login options are never visible together, and the activity's copy of the
    // flag is updated to match so Back behaves correctly.
    isOnEmailFormView = display;
    if (display) {
      if (ltEmailLoginForm != null) {
        ltEmailLoginForm.setVisibility(View.VISIBLE);
      }
      if (ltLoginOptions != null) {
        ltLoginOptions.setVisibility(View.GONE);
      }
    } else {
      if (ltEmailLoginForm != null) {
        ltEmailLoginForm.setVisibility(View.GONE);
      }
      if (ltLoginOptions != null) {
        ltLoginOptions.setVisibility(View.VISIBLE);
      }
    }
    if (loginParent != null) {
      loginParent.setOnEmailFormView(display);
    }
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public void onActivityResult(int codeRequested, int codeResponse, Intent data) {
    super.onActivityResult(codeRequested, codeResponse, data);
    // Only the Facebook login request is handled here; other results go no further than super.
    if (codeRequested == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
      // get authorization
      if (pendingPublishAuthorization || codeResponse != Activity.RESULT_CANCELED) {
        if (loginParent != null) {
          loginParent.setAttemptedContinueLogin(false);
        }
        if (HAS_FACEBOOK) {
          if (btnLoginFacebook != null) {
            btnLoginFacebook.onActivityResult(codeRequested, codeResponse,
                data);
          }
          initiatedLogin = false;
        }
      } else {
        // Example: a RESULT_CANCELED response with no pending publish clears initiatedLogin, marks
        // continue-login as attempted so the activity does not retry, and reports a LoginException
        // that wraps the cancel.
        if (pendingPublishAuthorization &&
            codeResponse == Activity.RESULT_CANCELED) {
          pendingPublishAuthorization = false;
        } else {
          initiatedLogin = false;
          if (loginParent != null) {
            loginParent.setAttemptedContinueLogin(true);
          }
          App.resolveException(new AppSession.LoginException(
              new FacebookOperationCanceledException()));
        }
      }
    }
  }
  
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btnLoginEmail:
        displayEmailForm(true);
        break;
      case R.id.btnSignUp:
        openWebView(C.connection.url.registrationUrl);
        break;
      case R.id.btnLoginEmailForm:
        if (etEmailAddress != null && etPassword != null) {
          String email = "" + etEmailAddress.getText();
          String password = "" + etPassword.getText();
          // The new EMAIL session is made active before doPasswordLogin starts, with parent as the
          // callback.
          AppSession.setLoggingIn(true);
          AppSession newSession = new AppSession(AppSession.SessionType.EMAIL);
          App.setActiveSession(newSession);
          newSession.doPasswordLogin(email, password, parent);
          App.toastMsg(getString(R.string.txt_loading_login));
          // Hides the soft keyboard for both fields.
          InputMethodManager imm = (InputMethodManager) parent
              .getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);
          imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
          // When either field is missing, the case falls through to default, which only breaks.
          break;
        }
      default:
        break;
    }
  }
  
  public void facebookLoginButtonOnClick() {
    AppSession appSession = App.getActiveSession();
    // When the Facebook state is already open, no new login starts: the session is marked as
    // FACEBOOK and handed directly to LoginActivity.call with the retry flag cleared. Without
    // loginParent, only initiatedLogin is cleared.
    if (loggedInHalfway(appSession)) {
      initiatedLogin = false;
      if (loginParent != null) {
        loginParent.setAttemptedContinueLogin(false);
        appSession.setType(AppSession.SessionType.FACEBOOK);
        loginParent.call(appSession, null);
      }
    } else {
      // Marks a new login, so onResume and onActivityResult can tell that one is under way.
      initiatedLogin = true;
      AppSession.setLoggingIn(true);
      App.sendAnalyticsScreenNameHit(getString(
          R.string.analytics_key_view_login_fb));
    }
  }
  
  @SuppressWarnings("deprecation")
  /**
   * this identifies whether or not the user has logged in halfway,
   * i.e. the facebook session state of the given session is already opened.
   * in that case the parent activity is notified of the call directly.
   */
  private boolean loggedInHalfway(AppSession session) {
    // A null session, state or Facebook state each give false.
    if (session != null) {
      AppSession.State state = session.getState();
      if (state != null) {
        SessionState fbState = state.getFBState();
        if (fbState != null) {
          return fbState.isOpened();
        }
      }
    }
    return false;
  }
  
  public void openWebView(String url) {
    // The URL opens in whichever app handles ACTION_VIEW.
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }
  
  /**
   * Nested class declaration that is used to forward clicks on the facebook
   * login button to the fragment.
   */
  private static class FacebookLoginOnClickListener implements
      View.OnClickListener {
    
    WeakReference<LoginFragment> loginFragmentWR;
    
    FacebookLoginOnClickListener(LoginFragment targetFragment) {
      loginFragmentWR = new WeakReference<LoginFragment>(targetFragment);
    }
    
    public void onClick(View v) {
      // Clicks are dropped when Facebook login is switched off or the fragment has already been
      // collected.
      if (HAS_FACEBOOK) {
        LoginFragment loginFragment = loginFragmentWR.get();
        if (loginFragment != null) {
          loginFragment.facebookLoginButtonOnClick();
        }
      }
    }
  }
}
