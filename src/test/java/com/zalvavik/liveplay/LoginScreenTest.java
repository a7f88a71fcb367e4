/*
 * Checks that the package's launch intent resolves to LoginActivity, and that when the screen is
 * started from that intent with nobody logged in, it shows both the Facebook and the email login
 * buttons.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalvavik.liveplay.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginScreenTest extends AppTestBase {
	@Test
	public void launcherShowsTheLoginButtonsWhenNobodyIsLoggedIn() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		// The wait first checks that the Facebook button exists, because isShown on a missing view
		// would throw before the layout finishes.
		waitFor(() -> activity.findViewById(R.id.btnLoginFacebook) != null
				&& activity.findViewById(R.id.btnLoginFacebook).isShown());
		assertTrue(activity.findViewById(R.id.btnLoginEmail).isShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLoginFacebook).getVisibility());
	}
}
