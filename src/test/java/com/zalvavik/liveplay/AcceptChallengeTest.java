/*
 * Drives a logged-in player through accepting and unaccepting challenges, first on a browse row,
 * then from a row's popup menu, then from the challenge profile's menu, and checks each change
 * both on screen and in the server's JSON for that challenge. The three steps run in order on one
 * main screen, so each step's rows depend on the one before. The row's first number follows the
 * server's accept_no, and the profile shows it as "accepted".
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zalvavik.liveplay.ui.ChallengeProfileActivity;
import com.zalvavik.liveplay.ui.MainActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** Accept and unaccept from a browse row and from the profile's menu (the discover card: DiscoverTest). */
public class AcceptChallengeTest extends ChallengeTestBase {
	@Test
	public void acceptFromRowUnacceptFromRowMenuAndProfileMenu() throws Exception {
		MainActivity main = login("alice@example.com", "alice123");
		ListView list = listIn(main.findViewById(R.id.frmFragment));
		waitFor(() -> titles(list).size() == 10);

		// "Accept" on a row: the row turns to "Do It" with one accept more, the profile opens accepting
		assertEquals(Arrays.asList("Say hello to a neighbour", "1", "1", "Accept"), rows(list).get(2));
		// A fresh view from getView, with a null convertView, is bound to position 2, so the
		// accept button can be clicked without scrolling the list.
		list.getAdapter().getView(2, null, list).findViewById(R.id.btnChallengeSelf).performClick();
		Intent profile = next(main);
		assertEquals(ChallengeProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile is started before the server answers, so the intent says an accept is still
		// running; the row only turns to "2" and "Do It" once the reply arrives, hence the wait
		// below.
		assertTrue(profile.getBooleanExtra(ChallengeProfileActivity.ACCEPT_IN_PROGRESS, false));
		waitFor(() -> rows(list).get(2).equals(Arrays.asList("Say hello to a neighbour", "2", "1", "Do It")));
		JSONObject hello = asPlayer("alice@example.com", "alice123", "challenges/3", "");
		assertTrue(hello.getBoolean("accepted"));
		assertEquals(2, hello.getInt("accept_no"));
		Activity accepting = open(profile);
		waitFor(() -> texts(accepting.getWindow().getDecorView()).containsAll(Arrays.asList("Do It", "2", "accepted")));
		assertEquals(Arrays.asList("Say hello to a neighbour", "2", "accepted", "1", "completed", "Do It"),
				texts(accepting.getWindow().getDecorView()).subList(0, 6));

		// the row's menu: "Unaccept" on an accepted, unclaimed challenge
		assertEquals(Arrays.asList("Try a dish you have never eaten", "3", "1", "Do It"), rows(list).get(1));
		list.getAdapter().getView(1, null, list).findViewById(R.id.imgChallengePopupMenu).performClick();
		// The menu offers "Unaccept" here because this row starts accepted.
		assertEquals(Arrays.asList("Share", "Report", "Unaccept"), popupItems());
		clickPopupItem("Unaccept");
		// Unaccepting takes the accept count from 3 back to 2 and the button back to "Accept".
		waitFor(() -> rows(list).get(1).equals(Arrays.asList("Try a dish you have never eaten", "2", "1", "Accept")));
		JSONObject dish = asPlayer("alice@example.com", "alice123", "challenges/2", "");
		assertFalse(dish.getBoolean("accepted"));
		assertEquals(2, dish.getInt("accept_no"));

		// the profile's menu: "Unaccept" closes the profile
		Activity planet = ChallengeProfileTest.openFromBrowse(main, "Which planet is the largest?");
		waitFor(() -> texts(planet.getWindow().getDecorView()).contains("Do It"));
		assertTrue(shadowOf(planet).clickMenuItem(R.id.popup_option_challenge_unaccept));
		// Unaccepting from the profile's menu closes the profile; the server flag is then polled,
		// because the request runs after the finish.
		waitFor(planet::isFinishing);
		waitFor(() -> !asPlayer("alice@example.com", "alice123", "challenges/5", "").getBoolean("accepted"));
	}
}
