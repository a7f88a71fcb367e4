/*
 * Opens the challenge profile the way a player does: fromBrowse clicks the browse row with a given
 * title, checks that the started intent targets ChallengeProfileActivity, and builds that activity
 * through Robolectric. Each test then reads the profile's visible texts, follows its buttons to
 * the intents they start, or checks the server through asPlayer and through server.requests, the
 * server's log of requests. Each test logs in again and starts from the seeded data. The vote test
 * relies on the player's easy vote being present in that seed.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.support.v7.widget.ShareActionProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavik.liveplay.ui.ChallengeProfileActivity;
import com.zalvavik.liveplay.ui.ClaimProfileActivity;
import com.zalvavik.liveplay.ui.ListClaimActivity;
import com.zalvavik.liveplay.ui.ListCommentActivity;
import com.zalvavik.liveplay.ui.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The challenge profile, opened from a browse row. */
public class ChallengeProfileTest extends ChallengeTestBase {
	@Test
	public void detailsCountsPhotosClaimsAndComments() throws Exception {
		MainActivity main = login("alice@example.com", "alice123");
		Activity profile = openFromBrowse(main, "Take a photo of a sunrise");
		View root = profile.getWindow().getDecorView();
		// The comment count appears only once the challenge has loaded, so waiting for it keeps
		// the order check below from reading a half-filled screen.
		waitFor(() -> texts(root).contains("Comments (1)"));
		List<String> shown = texts(root);
		// texts walks the visible views in layout order, so this fixes the order of the first
		// twelve non-empty texts, not only their presence.
		assertEquals(Arrays.asList("Take a photo of a sunrise", "2", "accepted", "2", "completed", "Completed",
				"Challenge a friend", "Be up before the sun and catch the first light.", "How hard was this challenge?",
				"Easy (1)", "Medium (0)", "Hard (0)"), shown.subList(0, 12));
		assertTrue(shown.containsAll(Arrays.asList("Claims (2)", "Comments (1)")));
		// the two photo claims, newest first; no third
		assertTrue(root.findViewById(R.id.imgChallengeActivityPreview2).isShown());
		// Only two photo claims exist, so the third preview's layout stays hidden.
		assertFalse(root.findViewById(R.id.ltChallengeActivityPreview3).isShown());
		screenshot(profile, new File("target/challenge-profile.png"));

		// The first preview is the newest claim, and its intent carries that claim's id as the
		// string "2".
		root.findViewById(R.id.imgChallengeActivityPreview1).performClick();
		Intent claim = next(profile);
		assertEquals(ClaimProfileActivity.class.getName(), claim.getComponent().getClassName());
		assertEquals("2", claim.getStringExtra("activity.objectId"));

		root.findViewById(R.id.btnChallengeActivityViewAll).performClick();
		// next takes the intent the profile started; open builds that activity so its screen can
		// be read.
		Activity claims = open(next(profile));
		assertTrue(claims instanceof ListClaimActivity);
		waitFor(() -> texts(claims.getWindow().getDecorView()).contains("Sunrise at the beach."));
		assertTrue(texts(claims.getWindow().getDecorView()).contains("Up early for this one!"));

		root.findViewById(R.id.btnChallengeCommentsViewAll).performClick();
		Activity comments = open(next(profile));
		assertTrue(comments instanceof ListCommentActivity);
		waitFor(() -> texts(comments.getWindow().getDecorView()).contains("Does a sunset count?"));
		((EditText) comments.findViewById(R.id.etTypeComment)).setText("Only at sunrise");
		comments.findViewById(R.id.btnSendComment).performClick();
		// The comment is sent from the comment list, yet the count is read on the profile, which
		// must still be running to pick up the change; the server's comment_no is polled as well.
		waitFor(() -> texts(root).contains("Comments (2)"));
		waitFor(() -> asPlayer("alice@example.com", "alice123", "challenges/1", "").getInt("comment_no") == 2);
	}

	/** Made again from its saved state (the phone turned), the profile shows the saved challenge without asking the server again. */
	@Test
	public void profileMadeAgainShowsTheSavedChallengeWithoutFetchingIt() throws Exception {
		MainActivity main = login("alice@example.com", "alice123");
		ActivityController<ChallengeProfileActivity> profile = fromBrowse(main, "Take a photo of a sunrise");
		waitFor(() -> texts(profile.get().getWindow().getDecorView()).contains("Comments (1)"));
		// recreate destroys the activity and builds it again from its saved state, as happens when
		// the phone is turned.
		profile.recreate();
		waitFor(() -> texts(profile.get().getWindow().getDecorView()).contains("Be up before the sun and catch the first light."));
		// A sleep, then one idle of the main looper through an always-true waitFor, lets any
		// second fetch reach the server before the requests are counted.
		Thread.sleep(500); // time for a second request to reach the server
		waitFor(() -> true);
		// Exactly one request for this challenge's JSON means the recreated profile did not fetch
		// it again.
		assertEquals(1, server.requests.stream().filter(r -> r.path.equals("/api/challenges/1.json")).count());
	}

	/** Easy, hard and lol ("Medium") votes on a challenge the player has claimed. */
	@Test
	public void votesChangeCountsAndMarksOnScreenAndServer() throws Exception {
		MainActivity main = login("alice@example.com", "alice123");
		Activity profile = openFromBrowse(main, "Take a photo of a sunrise");
		View root = profile.getWindow().getDecorView();
		waitFor(() -> texts(root).contains("Easy (1)"));
		// The seeded data holds the player's easy vote, so the easy button starts marked.
		assertTrue(marked(root, R.id.btnChallengeEasyScroll));

		root.findViewById(R.id.btnChallengeEasyScroll).performClick(); // takes Alice's easy vote back
		// Waiting for the next button to be enabled, not only for the count, keeps the next click
		// from landing while that button cannot take it.
		waitFor(() -> texts(root).contains("Easy (0)") && root.findViewById(R.id.btnChallengeHardScroll).isEnabled());
		assertFalse(marked(root, R.id.btnChallengeEasyScroll));
		root.findViewById(R.id.btnChallengeHardScroll).performClick();
		waitFor(() -> texts(root).contains("Hard (1)") && root.findViewById(R.id.btnChallengeLOLScroll).isEnabled());
		root.findViewById(R.id.btnChallengeLOLScroll).performClick();
		waitFor(() -> texts(root).contains("Medium (1)") && root.findViewById(R.id.btnChallengeLOLScroll).isEnabled());
		// Hard and lol votes can stand together: both stay marked after the second click.
		assertTrue(marked(root, R.id.btnChallengeHardScroll) && marked(root, R.id.btnChallengeLOLScroll));
		assertTrue(texts(root).containsAll(Arrays.asList("Easy (0)", "Medium (1)", "Hard (1)")));
		screenshot(profile, new File("target/challenge-votes.png"));

		JSONObject onServer = asPlayer("alice@example.com", "alice123", "challenges/1", "");
		// The server's counts read in easy, lol, hard order: 0, 1, 1.
		assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(onServer.getInt("easy_no"), onServer.getInt("lol_no"), onServer.getInt("hard_no")));
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(onServer.getBoolean("rated_easy"),
				onServer.getBoolean("rated_lol"), onServer.getBoolean("rated_hard")));
	}

	/** The player's own vote: the button's selected style, white text. */
	private static boolean marked(View root, int button) {
		// 0xFFFFFFFF is opaque white in ARGB, the colour of a marked button's text.
		return ((TextView) root.findViewById(button)).getCurrentTextColor() == 0xFFFFFFFF;
	}

	/** Share (a list row's menu, the profile's share button) and report (the profile's menu). */
	@Test
	public void shareAndReportCarryTitleAndWebUrl() throws Exception {
		MainActivity main = login("alice@example.com", "alice123");
		ListView list = listIn(main.findViewById(R.id.frmFragment));
		waitFor(() -> titles(list).size() == 10);
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgChallengePopupMenu).performClick();
		clickPopupItem("Share");
		Intent chooser = next(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share challenge via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the title, a space, then the challenge's web link built from its id.
		assertEquals("Take a photo of a sunrise http://localhost/challenge?id=1", share.getStringExtra(Intent.EXTRA_TEXT));

		Activity profile = openFromBrowse(main, "Take a photo of a sunrise");
		waitFor(() -> texts(profile.getWindow().getDecorView()).contains("Comments (1)"));
		// the toolbar's share button (a ShareActionProvider) keeps its intent in its chooser model
		Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
		Method get = model.getMethod("get", Context.class, String.class), getIntent = model.getMethod("getIntent");
		get.setAccessible(true);
		getIntent.setAccessible(true);
		Intent shareButton = (Intent) getIntent.invoke(get.invoke(null, profile, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		assertEquals("Take a photo of a sunrise http://localhost/challenge?id=1", shareButton.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(shadowOf(profile).clickMenuItem(R.id.popup_option_challenge_report));
		chooser = next(profile);
		assertEquals("Send report via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The report goes out as a mailto: intent with no address in the URI; the recipient
		// travels in EXTRA_EMAIL.
		assertEquals("mailto:", mail.getDataString());
		assertEquals(Arrays.asList("report@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Report challenge 1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Take a photo of a sunrise") && body.contains("Link: http://localhost/challenge?id=1"));
	}

	/**
	 * For tests that only need the running profile, not its controller.
	 */
	static Activity openFromBrowse(MainActivity main, String title) throws Exception {
		return fromBrowse(main, title).get();
	}

	/** Taps the browse row with this title and opens the profile it starts. */
	static ActivityController<ChallengeProfileActivity> fromBrowse(MainActivity main, String title) throws Exception {
		ListView list = listIn(main.findViewById(R.id.frmFragment));
		waitFor(() -> titles(list).contains(title));
		int row = titles(list).indexOf(title);
		// The row index is passed as both the position and the id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent intent = next(main);
		assertEquals(ChallengeProfileActivity.class.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume; the controller is returned so
		// a test can recreate it.
		return Robolectric.buildActivity(ChallengeProfileActivity.class, intent).setup();
	}
}
