/*
 * Exercises the player-list screens: a profile's followers and following, featured players and the
 * leaderboard from the drawer, invite friends, and how a row's follow button tracks the server.
 * Helpers imported from UserProfileTest find rows by name and read each row as a list of its
 * texts. post() and names() talk to the server's API over HTTP, outside the app's own session, to
 * set up data or check results. The last test makes the server disagree with a follow and then
 * refuse one, and checks that the button always ends on the server's state.
 */
package com.zalvavik.liveplay;

import static com.zalvavik.liveplay.UserProfileTest.alicesOwnProfile;
import static com.zalvavik.liveplay.UserProfileTest.clickRow;
import static com.zalvavik.liveplay.UserProfileTest.drawerItem;
import static com.zalvavik.liveplay.UserProfileTest.list;
import static com.zalvavik.liveplay.UserProfileTest.next;
import static com.zalvavik.liveplay.UserProfileTest.row;
import static com.zalvavik.liveplay.UserProfileTest.rows;
import static com.zalvavik.liveplay.UserProfileTest.serverGet;
import static com.zalvavik.liveplay.UserProfileTest.text;
import static com.zalvavik.liveplay.UserProfileTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.ListFollowerActivity;
import com.zalvavik.liveplay.ui.UserProfileActivity;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Followers and following, featured players, the leaderboard, invite friends. */
public class PlayerListsTest extends AppTestBase {
	/**
	 * The form is sent as given, so the caller must URL-encode values; the reply body is parsed as
	 * one JSON object, so a reply that is not JSON throws.
	 */
	private static JSONObject post(String action, String form) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost/api/" + action + ".json"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return new JSONObject(HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body());
	}

	/**
	 * The follow button sits inside the row that holds the player's name.
	 */
	private static Button followButton(Activity a, String name) throws Exception {
		return row(a, name).findViewById(R.id.btnDoFollowUser);
	}

	private static List<String> names(JSONArray users) throws Exception {
		// Keeps the server's order, which the assertions compare exactly.
		String[] out = new String[users.length()];
		for (int i = 0; i < users.length(); i++) out[i] = users.getJSONObject(i).getString("name");
		return List.of(out);
	}

	@Test
	public void followersAndFollowingOfAProfileFollowFromARowOpenARowAndInvite() throws Exception {
		Activity profile = alicesOwnProfile().get();
		// The profile fills its counts after it loads, so the click waits until the followers
		// count shows 3.
		waitFor(() -> "3".equals(text(profile, R.id.txtUserProfileFollowersCount)));
		profile.findViewById(R.id.ltUserProfileFollowersCount).performClick();
		Activity followers = next(profile).get();
		assertEquals(ListFollowerActivity.class, followers.getClass());
		row(followers, "Dev Kumar");
		// Each row reads as its name and its button text, so Unfollow marks a player already
		// followed.
		assertEquals(List.of(List.of("Dev Kumar", "Unfollow"), List.of("Chloe Ng", "Follow"), List.of("Ben Lim", "Unfollow")),
				rows(list(followers)));

		Button follow = followButton(followers, "Chloe Ng");
		follow.performClick();
		// The button is disabled while the follow call runs, so enabled again means the server's
		// reply has been applied.
		waitFor(() -> follow.isEnabled());
		assertEquals("Unfollow", follow.getText().toString());
		assertTrue(serverGet("users/3.json").getBoolean("followed"));
		waitFor(() -> "3".equals(text(profile, R.id.txtUserProfileFollowingCount))); // my profile behind counts it
		screenshot(followers, new File("target/followers.png"));

		clickRow(followers, "Ben Lim");
		Activity ben = next(followers).get();
		assertEquals(UserProfileActivity.class, ben.getClass());
		waitFor(() -> "Ben Lim".equals(text(ben, R.id.txtUserProfileUserName)));
		ben.findViewById(R.id.ltUserProfileFollowersCount).performClick();
		Activity bensFollowers = next(ben).get();
		assertEquals(View.GONE, followButton(bensFollowers, "Alice Tan").getVisibility()); // no follow button on my own row

		// clickMenuItem returns whether the screen handled the item, so true means invite friends
		// is on this screen's menu.
		assertTrue(shadowOf(followers).clickMenuItem(R.id.option_invite_friends));
		Intent chooser = shadowOf(followers).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the SEND intent as its EXTRA_INTENT.
		Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join me on LivePlay: http://localhost"));

		profile.findViewById(R.id.ltUserProfileFollowingCount).performClick();
		Activity following = next(profile).get();
		row(following, "Chloe Ng"); // now followed, so on the server's list too
		assertEquals(List.of(List.of("Chloe Ng", "Unfollow"), List.of("Dev Kumar", "Unfollow"), List.of("Ben Lim", "Unfollow")),
				rows(list(following)));
	}

	@Test
	public void featuredPlayersFromTheDrawerFollowFromARow() throws Exception {
		Activity main = SessionTest.loginToMain("chloe@example.com", "chloe123");
		drawerItem(main, "Featured Players");
		row(main, "Dev Kumar");
		// The logged-in player already follows only the first of the three listed players.
		assertEquals(List.of(List.of("Alice Tan", "Unfollow"), List.of("Ben Lim", "Follow"), List.of("Dev Kumar", "Follow")),
				rows(list(main)));
		Button follow = followButton(main, "Ben Lim");
		follow.performClick();
		waitFor(() -> follow.isEnabled());
		assertEquals("Unfollow", follow.getText().toString());
		assertTrue(serverGet("users/2.json").getBoolean("followed"));
		// The following list is newest first, so the player just followed comes before the one
		// followed earlier.
		assertEquals(List.of("Ben Lim", "Alice Tan"), names(serverGet("users/3/following.json").getJSONArray("list")));
		screenshot(main, new File("target/featured.png"));
	}

	@Test
	public void leaderboardRanksPlayersByTheirClaimsPointsAndARowOpensThePlayer() throws Exception {
		// Logging in through the API gives a session of its own, so claims can be made for that
		// player without touching the app's session.
		String ben = post("login", "secret_key=liveplay-standin-secret&email=ben%40example.com&password=ben123&device_token=")
				.getString("session_key");
		// Three claims, each with its challenge's answer; the third is encoded because it holds a
		// comma and spaces.
		for (String claim : new String[]{"challenge_id=7&comment=liveplay", "challenge_id=8&comment=2015", "challenge_id=9&comment="
				+ URLEncoder.encode("12,000 steps", StandardCharsets.UTF_8)})
			assertEquals(200, post("claim", "secret_key=liveplay-standin-secret&session_key=" + ben + "&" + claim).getInt("code"));

		Activity main = SessionTest.loginToMain("alice@example.com", "alice123");
		drawerItem(main, "Leaderboard");
		row(main, "Chloe Ng");
		List<List<String>> board = rows(list(main));
		// Column 1 of each board row is the player's name, and the rows run from most points to
		// fewest.
		assertEquals(List.of("Dev Kumar", "Ben Lim", "Alice Tan", "Chloe Ng"), List.of(board.get(0).get(1), board.get(1).get(1),
				board.get(2).get(1), board.get(3).get(1)));
		System.out.println("Leaderboard: " + board);
		// The row's texts are the assertion message, so a failure shows what the row held.
		assertTrue(board.get(1).toString(), board.get(1).containsAll(List.of("2", "130")));
		screenshot(main, new File("target/leaderboard.png"));

		clickRow(main, "Ben Lim");
		Activity profile = next(main).get();
		waitFor(() -> "Ben Lim".equals(text(profile, R.id.txtUserProfileUserName)));
		// The profile shows the same total that the board gave this player.
		assertEquals("130 points", text(profile, R.id.txtUserProfilePoints));
	}

	@Test
	public void inviteFriendsFromTheDrawerOffersTheShareChooser() throws Exception {
		Activity main = SessionTest.loginToMain("alice@example.com", "alice123");
		drawerItem(main, "Invite Friends");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Invite friends via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertEquals("text/plain", invite.getType());
		// The shared text is the invite line followed by the server's base URL.
		assertEquals("Join me on LivePlay: http://localhost/", invite.getStringExtra(Intent.EXTRA_TEXT));
	}

	// ------------------------------------------------ rules

	@Test
	public void aRowFollowShowsTheServersStateAndIsUndoneWhenRefused() throws Exception {
		Activity main = SessionTest.loginToMain("chloe@example.com", "chloe123");
		drawerItem(main, "Featured Players");
		// Before any click the button shows the server's current state for this player.
		Button follow = followButton(main, "Ben Lim");
		assertEquals("Follow", follow.getText().toString());
		post("follow", "type_id=2&session_key=" + AppSession.curSessionKey()); // followed meanwhile elsewhere
		follow.performClick(); // the server toggles it off again and says so
		waitFor(() -> follow.isEnabled());
		// The server's reply, not the click, decides the label, so it reads Follow again.
		assertEquals("Follow", follow.getText().toString());
		assertFalse(serverGet("users/2.json").getBoolean("followed"));

		server.reset(); // the server forgets the session: the follow is refused
		follow.performClick();
		// getView at position 1 draws this player's row from the adapter's current data, apart
		// from the on-screen button.
		Button drawn = list(main).getAdapter().getView(1, null, list(main)).findViewById(R.id.btnDoFollowUser);
		assertEquals("Unfollow", drawn.getText().toString()); // the row as drawn at once, while the call runs
		// Disabled while the call runs, so a second click cannot be sent before the reply.
		assertFalse(drawn.isEnabled());
		waitForToast("Please log in again.");
		waitFor(() -> follow.isEnabled());
		assertEquals("Follow", follow.getText().toString());
		// A refused follow stays on this screen: no login screen or other activity is started.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.VISIBLE, follow.getVisibility());
	}
}
