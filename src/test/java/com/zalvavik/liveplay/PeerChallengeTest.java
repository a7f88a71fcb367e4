/*
 * Tests challenging a followed player from a claimed challenge's browse row. openPeerChallenge
 * clicks the row's button and opens the PeerChallengeActivity that the main screen starts. The
 * first test picks a player, confirms in the dialog, logs out, and then logs in as that player to
 * find the challenge in their notifications and in My list's Challenged tab. The second test
 * unfollows first, so the screen has nobody to list, and it closes with a toast.
 */
package com.zalvavik.liveplay;

import static com.zalvavik.liveplay.UserProfileTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.zalvavik.liveplay.ui.MainActivity;
import com.zalvavik.liveplay.ui.PeerChallengeActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Challenge a followed player from a claimed challenge's profile. */
public class PeerChallengeTest extends ChallengeTestBase {
	@Test
	public void pickAFollowedPlayerConfirmAndItReachesTheirListAndNotifications() throws Exception {
		MainActivity main = login("alice@example.com", "alice123");
		Activity peers = openPeerChallenge(main, "Take a photo of a sunrise");
		ListView list = listIn(peers.findViewById(android.R.id.content));
		waitFor(() -> titles(list).size() == 2);
		assertEquals(Arrays.asList("Dev Kumar", "Ben Lim"), titles(list)); // the players Alice follows
		screenshot(peers, new File("target/peer-challenge.png"));
		// Position 1 is the second listed player; the row view passed is a fresh one from the
		// adapter.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Challenge Ben Lim to do this challenge?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The screen finishes after the confirm, and only then is the toast checked.
		waitFor(peers::isFinishing);
		waitForToast("Challenge sent to Ben Lim!");

		shadowOf(main).clickMenuItem(R.id.option_logout);
		next(main); // the login screen the logout opens
		MainActivity ben = login("ben@example.com", "ben123");
		drawer(ben, MainActivity.MENU_NOTIFICATIONS);
		ListView notifications = listIn(ben.findViewById(R.id.frmFragment));
		// Each entry of rows() is the list of one row's texts, and the newest notification is the
		// first row.
		waitFor(() -> !rows(notifications).isEmpty());
		assertEquals("Alice Tan challenged you: Take a photo of a sunrise", rows(notifications).get(0).get(0));
		drawer(ben, MainActivity.MENU_ITEM_MYLIST);
		assertEquals(Arrays.asList("Take a photo of a sunrise"), MyListTest.tab(ben, "Challenged"));
	}

	@Test
	public void withNobodyFollowedTheScreenSaysSoAndCloses() throws Exception {
		// follow toggles the follow of user 1, so false shows it is now off, which leaves this
		// player following nobody.
		assertEquals(false, asPlayer("ben@example.com", "ben123", "follow", "type_id=1").getBoolean("followed"));
		MainActivity ben = login("ben@example.com", "ben123");
		Activity peers = openPeerChallenge(ben, "Take a photo of a sunrise");
		waitFor(peers::isFinishing);
		assertEquals("Follow some players first to challenge them.", ShadowToast.getTextOfLatestToast());
	}

	/** The browse row of a claimed challenge offers "Challenge a friend". */
	private static Activity openPeerChallenge(MainActivity main, String title) throws Exception {
		ListView list = listIn(main.findViewById(R.id.frmFragment));
		waitFor(() -> titles(list).contains(title));
		// indexOf would give -1 for a missing title, but the wait above has already made sure the
		// title is there.
		int row = titles(list).indexOf(title);
		// getView builds a fresh row with its own click handler, so the button works even if the
		// row is not on screen.
		list.getAdapter().getView(row, null, list).findViewById(R.id.btnChallengeFriend).performClick();
		Activity peers = open(next(main));
		assertTrue(peers instanceof PeerChallengeActivity);
		return peers;
	}
}
