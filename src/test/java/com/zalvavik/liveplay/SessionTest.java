/*
 * Checks the login screen that the launcher intent opens: a saved session skips it, refused logins
 * keep it, and logout returns to it. It also checks that the main screen's drawer shows the
 * player's data. launcher, submitLogin and loginToMain build on one another and other tests reuse
 * them. launcher resolves the manifest's launch intent, submitLogin fills and sends the email
 * form, and loginToMain builds the main screen that the login started and waits for a known
 * challenge title. The saved session is a file named session in the cache directory, and the tests
 * read it directly.
 */
package com.zalvavik.liveplay;

import static com.zalvavik.liveplay.UserProfileTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ImageView;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.LoginActivity;
import com.zalvavik.liveplay.ui.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Start, login refusals, logout and the drawer widget. */
public class SessionTest extends AppTestBase {
	/**
	 * The intent comes from the package manager, as the system launches the app, but the activity
	 * built is always LoginActivity.
	 */
	static Activity launcher() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	/** Types the email and password into the launcher's login form and presses the button. */
	static Activity submitLogin(String email, String password) throws Exception {
		Activity login = launcher();
		// The email button may show only after the screen's start-up work, so wait until it exists
		// and is shown before clicking.
		waitFor(() -> login.findViewById(R.id.btnLoginEmail) != null && login.findViewById(R.id.btnLoginEmail).isShown());
		// This click reveals the email form whose fields are filled next.
		login.findViewById(R.id.btnLoginEmail).performClick();
		((EditText) login.findViewById(R.id.etLoginFormEmail)).setText(email);
		((EditText) login.findViewById(R.id.etLoginFormPassword)).setText(password);
		login.findViewById(R.id.btnLoginEmailForm).performClick();
		return login;
	}

	/** Logs in through the form and opens the main screen the login starts. */
	static Activity loginToMain(String email, String password) throws Exception {
		Activity login = submitLogin(email, password);
		// The login starts MainActivity in the background; the shadow only records the intent, so
		// the screen is built here by hand.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// A challenge title from the server's data shows that the main screen loaded its content
		// and not just its layout.
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Take a photo of a sunrise"));
		return main;
	}

	private static File savedSession() {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "session");
	}

	/** The launcher with a session goes on to the main screen; checks it shows the server's data. */
	private static void launcherOpensMain() throws Exception {
		Activity login = launcher();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The launcher finishes itself when it forwards a saved session.
		assertTrue(login.isFinishing());
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Take a photo of a sunrise"));
	}

	@Test
	public void launcherWithASavedSessionGoesToTheMainScreen() throws Exception {
		loginToMain("alice@example.com", "alice123");
		assertTrue(savedSession().exists());
		launcherOpensMain(); // after a login
		App.setActiveSession(null); // the app is made again: only the saved session is left
		launcherOpensMain();
		// The session restored from the file carries the player's id and name.
		assertEquals("1", AppSession.curUserId());
		assertEquals("Alice Tan", AppSession.curUserName());
	}

	@Test
	public void refusedLoginsShowTheServersErrorAndStayOnTheLoginScreen() throws Exception {
		// Each case gives the email, the password, and the server's message that the toast shows
		// after the Login failed prefix.
		String[][] cases = {{"alice@example.com", "wrong", "Wrong email or password."},
				{"", "alice123", "Please enter your email and password."}};
		for (String[] c : cases) {
			Activity login = submitLogin(c[0], c[1]);
			waitForToast("Login failed - " + c[2]);
			waitFor(() -> login.findViewById(R.id.btnLoginEmailForm).isShown());
			// No activity was started, so a refused login never leaves the login screen.
			assertNull(shadowOf(login).getNextStartedActivity());
			assertFalse(login.isFinishing());
			assertFalse(AppSession.isLoggedIn());
			// A refused login writes no session file.
			assertFalse(savedSession().exists());
		}
	}

	@Test
	public void logoutFromTheMainMenuGoesBackToLoginAndDropsTheSavedSession() throws Exception {
		Activity main = loginToMain("alice@example.com", "alice123");
		assertTrue(savedSession().exists());
		assertTrue(shadowOf(main).clickMenuItem(R.id.option_logout));
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(savedSession().exists());
		assertFalse(AppSession.isLoggedIn());
		Activity login = launcher(); // the launcher now stays on the login screen
		waitFor(() -> login.findViewById(R.id.btnLoginEmail) != null && login.findViewById(R.id.btnLoginEmail).isShown());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void drawerWidgetShowsTheServersNamePhotoPointsPlayerTypeAndUnreadCount() throws Exception {
		Activity main = loginToMain("alice@example.com", "alice123");
		((DrawerLayout) main.findViewById(R.id.ltDrawer)).openDrawer(GravityCompat.START, false);
		View drawer = main.findViewById(R.id.frgMenu);
		waitFor(() -> texts(drawer).contains("120 points"));
		List<String> shown = texts(drawer);
		assertEquals("Alice Tan", shown.get(0));
		// The unread count follows the Notifications label in the drawer's text order; if the
		// assert fails, its message gives the whole list.
		assertEquals(shown.toString(), "2", shown.get(shown.indexOf("Notifications") + 1));
		ImageView photo = main.findViewById(R.id.imgMenuWidgetUserPhoto);
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		screenshot(main, new File("target/drawer.png"));
		ListView menu = drawer.findViewById(android.R.id.list);
		// Setting the selection brings the lower rows into view, so they are bound and their texts
		// can be read.
		menu.setSelection(menu.getCount() - 1); // scrolled down to the last row
		waitFor(() -> texts(drawer).contains("My Player Type: Explorer"));
		// shown holds the texts from before the scroll; both sets are printed for inspection.
		System.out.println("Drawer: " + shown + " then " + texts(drawer));
	}

	/** The drawer shows by itself on the first main screen, until the player has opened it once. */
	@Test
	public void firstMainScreenShowsTheDrawer() throws Exception {
		MainActivity main = (MainActivity) loginToMain("alice@example.com", "alice123");
		// Advancing the main looper by a second lets a delayed opening of the drawer run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(main.isDrawerOpen());
	}

	/** On a landscape phone the drawer scrolls: the link rows drawn in rows the list recycles never show selected. */
	@Test
	@Config(qualifiers = "w640dp-h360dp-mdpi")
	public void drawerLinksScrolledIntoViewAreNotShownSelected() throws Exception {
		Activity main = loginToMain("alice@example.com", "alice123");
		((DrawerLayout) main.findViewById(R.id.ltDrawer)).openDrawer(GravityCompat.START, false);
		ListView menu = main.findViewById(R.id.frgMenu).findViewById(android.R.id.list);
		// Twenty steps of 40 pixels, each followed by draining work, scroll the list in small
		// moves so that rows are recycled as a user's scroll would recycle them.
		for (int i = 0; i < 20; i++) {
			menu.scrollListBy(40);
			waitFor(() -> true);
		}
		// Proves that the scroll reached the end before any row is inspected.
		assertEquals(menu.getCount() - 1, menu.getLastVisiblePosition());
		for (int position : new int[] {MainActivity.MENU_LINK_INVITE_FRIENDS, MainActivity.MENU_LINK_MY_PLAYER_TYPE}) {
			// The list holds only visible rows, so an adapter position maps to a child index by
			// subtracting the first visible position.
			Drawable background = menu.getChildAt(position - menu.getFirstVisiblePosition()).getBackground();
			// A missing background or a transparent colour counts as not selected; any drawable
			// that is not a ColorDrawable fails the cast.
			assertTrue(background == null || ((ColorDrawable) background).getColor() == Color.TRANSPARENT);
		}
	}
}
