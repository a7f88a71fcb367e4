package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvavik.liveplay.service.ClaimChallengeService;
import com.zalvavik.liveplay.ui.ClaimChallengeActivity;
import com.zalvavik.liveplay.ui.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.BackendServer;

/** Logs a player in through the login form, lets other players act through the server's API, and plays the host. */
public abstract class PlayerTestBase extends AppTestBase {
	/** Waits for the screen to start the next activity of the class and opens it. */
	protected static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The row of a list at an adapter position, laid out on screen. */
	protected static View row(ListView list, int position) {
		list.setSelection(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The claim screen of "Try a dish you have never eaten", which the player has accepted: its "Do It". */
	protected static Activity claimScreen(MainActivity main) throws Exception {
		ListView list = main.findViewById(R.id.frmFragment).findViewById(android.R.id.list);
		waitFor(() -> texts(main.findViewById(R.id.frmFragment)).contains("Try a dish you have never eaten"));
		row(list, 1).findViewById(R.id.btnChallengeSelf).performClick();
		return follow(main, ClaimChallengeActivity.class);
	}

	/** The next service the app started, of the class. */
	protected static Intent started(Class<? extends Service> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Submits the claim text; the host runs the claim service the screen starts. Returns what the server got. */
	protected static BackendServer.Request claim(Activity claimScreen, String text) throws Exception {
		((EditText) claimScreen.findViewById(R.id.etDoActivityText)).setText(text);
		claimScreen.findViewById(R.id.btnDoChallengeSubmit).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Robolectric.buildService(ClaimChallengeService.class, started(ClaimChallengeService.class)).create().startCommand(0, 2);
		waitFor(() -> !received("/api/claim.json").isEmpty());
		return received("/api/claim.json").get(0);
	}

	/** The requests that reached the stand-in at the path. */
	protected static List<BackendServer.Request> received(String path) {
		synchronized (server.requests) {
			return server.requests.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
		}
	}

	/** Another player's session key, from the server's login call. */
	protected static String sessionOf(String email, String password) throws Exception {
		return call("login", "secret_key", "liveplay-standin-secret", "email", email, "password", password).getString("session_key");
	}

	/** A form body of name, value pairs, each encoded. */
	protected static String form(String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		return body.toString();
	}

	/** Another player's action: a form POST to the server's API. */
	protected static JSONObject call(String action, String... params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/" + action + ".json").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form(params).getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
