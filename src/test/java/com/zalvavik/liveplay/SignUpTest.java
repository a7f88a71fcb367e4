/*
 * Checks that the login screen's sign-up button opens the registration page with an ACTION_VIEW
 * intent, then fetches that URL directly to see that the server answers with a form.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalvavik.liveplay.ui.LoginActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignUpTest extends PlayerTestBase {
	@Test
	public void signUpOpensTheRegistrationPageInTheBrowser() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> login.findViewById(R.id.btnSignUp).isShown());
		login.findViewById(R.id.btnSignUp).performClick();
		// The shadow records the browser intent rather than launching anything, so its action and
		// data are read here.
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/register", browser.getDataString());
		// What the browser gets there: the stand-in's registration form.
		try (InputStream page = new URL(browser.getDataString()).openStream()) {
			// Any page that contains a form tag passes; its fields are not checked.
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<form"));
		}
	}
}
