/*
 * Logs a seeded user in through the login screen's email form and follows the started intent to
 * the main screen. That screen must then show a challenge title fetched from the server. The test
 * saves a screenshot and prints the screen's texts.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zalvavik.liveplay.ui.LoginActivity;
import com.zalvavik.liveplay.ui.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EmailLoginTest extends AppTestBase {
	@Test
	public void seededUserReachesTheMainScreenWithTheServersChallenges() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> login.findViewById(R.id.btnLoginEmail) != null && login.findViewById(R.id.btnLoginEmail).isShown());
		// The email button brings up the form whose fields are filled next.
		login.findViewById(R.id.btnLoginEmail).performClick();
		((EditText) login.findViewById(R.id.etLoginFormEmail)).setText("alice@example.com");
		((EditText) login.findViewById(R.id.etLoginFormPassword)).setText("alice123");
		login.findViewById(R.id.btnLoginEmailForm).performClick();
		// Peeking leaves the started intent in place, and the next line takes it once the login
		// has answered.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The main screen is built from that very intent, so it receives whatever extras the login
		// passed.
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Take a photo of a sunrise"));
		screenshot(main, new File("target/main.png"));
		System.out.println(texts(main.getWindow().getDecorView()));
	}
}
