package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.zalvavik.liveplay.component.callback.FacebookFirstWriteUpdateHandler;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.ChallengeProfileActivity;
import com.zalvavik.liveplay.ui.ClaimChallengeActivity;
import com.zalvavik.liveplay.ui.FacebookShareActivity;
import com.zalvavik.liveplay.ui.LoginActivity;
import com.zalvavik.liveplay.ui.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.BackendServer;

/**
 * Facebook's servers are the stand-in's FacebookHost, reached over HTTPS through its tunnel. A WebView loads no
 * page under Robolectric: the test does the browser's part in each Facebook dialog with the stand-in's answers.
 */
public class FacebookTest extends PlayerTestBase {
	/**
	 * The browser in the dialog the activity shows: loads its page from the stand-in, posts the page's form with
	 * the fields the user fills in, and hands the dialog's WebViewClient the redirect that the stand-in answered.
	 */
	private static String browse(Dialog dialog, String... filledIn) throws Exception {
		assertTrue(dialog instanceof WebDialog && dialog.isShowing());
		WebView web = findWebView(dialog.getWindow().getDecorView());
		String url = shadowOf(web).getLastLoadedUrl();
		String page;
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\">").matcher(page);
		assertTrue(page, form.find());
		List<String> fields = new ArrayList<>();
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page);
		while (hidden.find()) Collections.addAll(fields, unescape(hidden.group(1)), unescape(hidden.group(2)));
		Collections.addAll(fields, filledIn);
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), unescape(form.group(1))).openConnection();
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		post.getOutputStream().write(form(fields.toArray(new String[0])).getBytes(StandardCharsets.UTF_8));
		assertEquals(302, post.getResponseCode());
		String redirect = post.getHeaderField("Location");
		post.getInputStream().close();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		return redirect;
	}

	private static String unescape(String html) {
		return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/**
	 * Runs the SDK's LoginActivity that the screen asked for, through its sign-in dialog, and hands its result back.
	 * A screen may take the result on a background thread: the main thread's next message waits for that.
	 */
	private static void facebookDialogFor(Activity screen, Callable<Boolean> resultTaken, String... filledIn) throws Exception {
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).getNextStartedActivity();
		assertEquals("com.facebook.LoginActivity", asked.getComponent().getClassName());
		// Started for a result, as the host starts it: with the caller's package.
		ActivityController<com.facebook.LoginActivity> started = Robolectric.buildActivity(com.facebook.LoginActivity.class, asked);
		shadowOf(started.get()).setCallingPackage(screen.getPackageName());
		Activity facebook = started.setup().get();
		browse(ShadowDialog.getLatestDialog(), filledIn);
		waitFor(facebook::isFinishing);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		shadowOf(screen).receiveResult(asked, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
		for (long end = System.currentTimeMillis() + 15000; !resultTaken.call() && System.currentTimeMillis() < end; ) Thread.sleep(20);
	}

	/** Dev (Facebook id 100000000000004) logs in with "Log in with Facebook": the main screen it leads to. */
	private static MainActivity facebookLogin() throws Exception {
		ActivityController<LoginActivity> started = Robolectric.buildActivity(LoginActivity.class).setup();
		Activity login = started.get();
		waitFor(() -> login.findViewById(R.id.btnLoginFacebook).isShown());
		login.findViewById(R.id.btnLoginFacebook).performClick();
		facebookDialogFor(login, () -> true, "email", "dev@example.com", "pass", "dev123");
		MainActivity main = follow(login, MainActivity.class);
		assertTrue(login.isFinishing());
		started.pause().stop().destroy(); // as the host ends a finished activity: its Facebook callbacks go
		return main;
	}

	@Test
	public void facebookLoginLogsTheFacebookPlayerIn() throws Exception {
		MainActivity main = facebookLogin();
		// The token carries what the request asked for: setting_fb_permissions.
		assertEquals(Arrays.asList("public_profile", "email", "user_friends"), Session.getActiveSession().getPermissions());
		BackendServer.Request apiLogin = received("/api/login_api.json").get(0);
		assertEquals("100000000000004", apiLogin.get("fb_id"));
		assertEquals("dev@example.com", apiLogin.get("email"));
		assertEquals("Dev Kumar", apiLogin.get("username"));
		assertEquals(AppSession.SessionType.FACEBOOK, AppSession.curSessionType());
		assertEquals("4", AppSession.curUserId());
		assertEquals("Dev Kumar", AppSession.curUserName());
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Take a photo of a sunrise"));
	}

	@Test
	public void theFirstWriteSendsTheFacebookProfileOnceOnResume() throws Exception {
		MainActivity main = facebookLogin();
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main).getBoolean(FacebookFirstWriteUpdateHandler.FACEBOOK_FIRST_WRITE_PERFORMED, false));
		List<BackendServer.Request> writes = received("/api/update_user_first_write.json");
		assertEquals(1, writes.size());
		// Facebook's profile of Dev: gender and age range.
		JSONObject values = new JSONObject(writes.get(0).get("new_values"));
		assertEquals("m", values.getString("gender"));
		assertEquals(25, values.getJSONObject("ageGroupJson").getInt("min"));

		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		waitFor(() -> true);
		assertEquals(1, received("/api/update_user_first_write.json").size());
	}

	@Test
	public void aClaimIsSharedOnFacebookWithItsLink() throws Exception {
		MainActivity main = facebookLogin();
		// Dev has claimed "Try a dish you have never eaten" before: he accepts "Say hello to a neighbour" and claims it.
		ListView list = main.findViewById(R.id.frmFragment).findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains("Say hello to a neighbour"));
		row(list, 2).findViewById(R.id.btnChallengeSelf).performClick();
		assertEquals(ChallengeProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> texts(row(list, 2)).contains("Do It"));
		row(list, 2).findViewById(R.id.btnChallengeSelf).performClick();
		Activity claimScreen = follow(main, ClaimChallengeActivity.class);
		waitFor(() -> claimScreen.findViewById(R.id.ltFacebook).isShown());
		claimScreen.findViewById(R.id.cbFacebookShare).performClick();
		// The publish permission: Facebook's dialog knows Dev from the session's token and asks only to confirm. The
		// claim screen hands the result on to Facebook's session from a background thread.
		facebookDialogFor(claimScreen, () -> Session.getActiveSession().getPermissions().contains("publish_actions"));

		claim(claimScreen, "Said hello to Mrs Tan next door");
		Activity share = follow(claimScreen, FacebookShareActivity.class);
		browse(ShadowDialog.getLatestDialog());
		waitFor(share::isFinishing);

		JSONObject newest = call("games/1/claims", "session_key", sessionOf("dev@example.com", "dev123")).getJSONArray("list").getJSONObject(0);
		assertEquals("Said hello to Mrs Tan next door", newest.getString("text"));
		JSONObject post = server.state().facebook.posts().get(0);
		assertEquals("http://localhost/claim?id=" + newest.getInt("id"), post.getString("link"));
		assertEquals("Say hello to a neighbour", post.getString("name"));
		assertEquals("Said hello to Mrs Tan next door", post.getString("message"));
	}

	private static WebView findWebView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}
}
