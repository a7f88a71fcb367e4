package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.zalvavik.liveplay.component.callback.FacebookFirstWriteUpdateHandler;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.FacebookShareActivity;
import com.zalvavik.liveplay.ui.LoginActivity;
import com.zalvavik.liveplay.ui.MainActivity;
import com.zalvavik.liveplay.util.FileUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Facebook's servers can't be reached from this host (and the proxy setting keeps every call here).
 * The test stands in for Facebook's login screen: it answers the SDK's LoginActivity with a token,
 * as that screen does after the user agrees.
 */
public class FacebookTest extends PlayerTestBase {
	/** Facebook's login screen says yes: the SDK's result with a token for the asked permissions. */
	private static Intent facebookAgrees(Intent asked) throws Exception {
		Serializable request = asked.getSerializableExtra("request");
		Method permissions = request.getClass().getDeclaredMethod("getPermissions");
		permissions.setAccessible(true);
		@SuppressWarnings("unchecked")
		AccessToken token = AccessToken.createFromExistingAccessToken("standin-token", new Date(System.currentTimeMillis() + 3600000),
				new Date(), AccessTokenSource.WEB_VIEW, (List<String>) permissions.invoke(request));
		Method result = Class.forName("com.facebook.AuthorizationClient$Result")
				.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
		result.setAccessible(true);
		return new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) result.invoke(null, request, token));
	}

	@Test
	public void facebookLoginOpensTheSessionAndAsksFacebookForTheUser() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> login.findViewById(R.id.btnLoginFacebook).isShown());
		login.findViewById(R.id.btnLoginFacebook).performClick();
		Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LoginActivity", asked.getComponent().getClassName());

		InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
		shadowOf(login).receiveResult(asked, Activity.RESULT_OK, facebookAgrees(asked));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
		// The token carries what the request asked for: setting_fb_permissions.
		assertEquals(Arrays.asList("public_profile", "email", "user_friends"), Session.getActiveSession().getPermissions());
		// The session goes to AppSession, which asks Facebook for the user ("me"): that is where this host stops.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login failed Login failed Facebook login failed - java.io.IOException"));
		assertTrue(received("/api/login_api.json").isEmpty());
		assertTrue(login.findViewById(R.id.btnLoginFacebook).isShown());
	}

	/** A token Facebook gave on an earlier login, opened as the SDK opens a cached one. */
	private static void facebookSessionWith(String... permissions) {
		Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), AccessToken.createFromExistingAccessToken(
				"standin-token", new Date(System.currentTimeMillis() + 3600000), new Date(), AccessTokenSource.WEB_VIEW,
				Arrays.asList(permissions)), null);
	}

	@Test
	public void sharingAClaimBuildsTheFeedDialogWithTheClaimsLink() throws Exception {
		MainActivity main = login("alice@example.com", "alice123");
		facebookSessionWith("public_profile", "publish_actions");
		Activity claimScreen = claimScreen(main);
		waitFor(() -> claimScreen.findViewById(R.id.ltFacebook).isShown());
		claimScreen.findViewById(R.id.cbFacebookShare).performClick();
		claim(claimScreen, "Durian, and it was great");
		follow(claimScreen, FacebookShareActivity.class);

		Dialog feed = ShadowDialog.getLatestDialog();
		assertTrue(feed instanceof WebDialog && feed.isShowing());
		String url = Uri.decode(shadowOf(findWebView(feed.getWindow().getDecorView())).getLastLoadedUrl());
		assertTrue(url.startsWith("https://m.facebook.com/"));
		JSONObject newest = call("games/1/claims", "session_key", sessionOf("alice@example.com", "alice123")).getJSONArray("list").getJSONObject(0);
		assertEquals("Durian, and it was great", newest.getString("text"));
		assertTrue(url.contains("link=http://localhost/claim?id=" + newest.getInt("id") + "&name=Try a dish you have never eaten&"));
	}

	@Test
	public void aReturningFacebookPlayerIsAskedForOnResumeOfTheMainScreen() throws Exception {
		// Dev logged in with Facebook before: the server's session, the app's saved session, Facebook's cached token.
		String key = call("login_api", "secret_key", "liveplay-standin-secret", "fb_id", "100000000000004", "email",
				"dev@example.com", "username", "Dev Kumar").getString("session_key");
		MultiMap saved = new MultiMap();
		String[] values = {key, "FACEBOOK", "1", "4", "Dev Kumar", "", "", "100000000000004"};
		String[] keys = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.projection_saved_session);
		for (int i = 0; i < values.length; i++) saved.putString(keys[i], values[i]);
		saved.putBoolean("completed_registration", true);
		FileUtil.writeToJSONFile(saved, FileUtil.getCacheFile("session"));
		facebookSessionWith("public_profile", "email");
		Session.setActiveSession(null);

		Activity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
		MainActivity main = follow(launcher, MainActivity.class);
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Take a photo of a sunrise"));
		assertEquals(AppSession.SessionType.FACEBOOK, AppSession.curSessionType());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Facebook login failed - java.io.IOException"));
		assertTrue(received("/api/update_user_first_write.json").isEmpty());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(FacebookFirstWriteUpdateHandler.FACEBOOK_FIRST_WRITE_PERFORMED, false));
	}

	private static WebView findWebView(android.view.View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}
}
