/*
 * Runs the claim jobs end to end in Robolectric. Each test logs a player in through the login
 * form, walks the app's screens, and checks what the screens show and what the server then
 * returns. The screens deque holds one ActivityController per screen, top first. follow, backTo
 * and closeFinished move those screens through pause, stop, restart, resume and destroy in the
 * order the system would, and closeTheApp tears them down after each test. Uploads run by building
 * ClaimChallengeService and calling onStartCommand by hand. Server reads go through get and http
 * with the app's current session key.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.ShareActionProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.service.ClaimChallengeService;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.ClaimProfileActivity;
import com.zalvavik.liveplay.ui.LoginActivity;
import com.zalvavik.liveplay.ui.MainActivity;
import com.zalvavik.liveplay.ui.SimpleToastActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The claim jobs, each from the main screen of a logged-in player against the stand-in. */
public class ClaimJobsTest extends AppTestBase {
	/**
	 * Each test starts from this device set-up; the server side comes from AppTestBase.
	 */
	@Before
	public void freshServerAndDevice() throws Exception {
		// what a device has and Robolectric leaves out: a jpg MIME type and mounted storage
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		// photo() writes into the public Pictures folder on external storage, which is set here to
		// read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	@After
	public void closeTheApp() {
		// Only the top screen is resumed, so only it goes through pause and stop. follow stops a
		// screen before pushing another, so the ones below need only destroy.
		if (!screens.isEmpty()) screens.pop().pause().stop().destroy();
		while (!screens.isEmpty()) screens.pop().destroy();
	}

	/** The device's media provider, as far as a camera intent needs it: MediaStore.scanFile of its output file. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		/** It holds no picture: an item the gallery hands back is gone from it. */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
		/**
		 * The remaining operations keep nothing: no type, no inserted row, zero rows deleted or
		 * updated.
		 */
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	// ------------------------------------------------------------------ claim a challenge

	@Test
	public void photoClaimFromTheGalleryIsCroppedUploadedAndFedBack() throws Exception {
		// Returns the main screen already on top of the screens deque, with the login screen below
		// it.
		Activity main = loginKeepingScreens("alice@example.com", "alice123");
		Activity claim = openClaimScreen(main, "Sketch your favourite place");
		View submit = claim.findViewById(R.id.btnDoChallengeSubmit);
		((EditText) claim.findViewById(R.id.etDoActivityText)).setText("My sketch of the park");
		// a photo challenge: locked until a photo is there (once the screen's accept is through)
		waitFor(() -> texts(claim.getWindow().getDecorView()).contains("Attach a photo to claim"));
		// With no photo, submit is disabled; the click below must leave the screen open.
		assertFalse(submit.isEnabled());
		submit.performClick();
		assertFalse(claim.isFinishing());

		// Item 1 is the gallery. The 400 by 300 picture goes through the crop screen, and the
		// server later holds it at 300 by 300.
		attachPhoto(claim, 1, photo("park.jpg", 400, 300));
		// The preview is checked with frames drawn, since preview() only accepts a bitmap whose
		// centre pixel has the test picture's colour.
		waitForFrames(claim, () -> preview(claim) != null);
		assertEquals(preview(claim).getWidth(), preview(claim).getHeight()); // cropped 1:1
		assertTrue(submit.isEnabled());
		// Writes a drawing of the screen under target/ for a person to look at; nothing is
		// asserted on it.
		screenshot(claim, new File("target/claim-preview.png"));

		Service service = upload(submitted(claim));
		// The ongoing notification is read right after onStartCommand, while the upload has only
		// begun.
		Notification ongoing = shadowOf(notifications(service)).getNotification(3121914);
		assertEquals("Uploading claim (1)", ongoing.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Preparing photo…", ongoing.extras.getString(Notification.EXTRA_TEXT));
		// The service, not the claim screen, starts the feedback screen, so follow is given the
		// service.
		Activity feedback = follow(service);
		List<String> shown = texts(feedback.getWindow().getDecorView());
		screenshot(feedback, new File("target/claim-feedback.png"));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("+15 points",
				"Challenge complete! Your photo is up. You unlocked a new challenge!",
				"A secret challenge is now on your list.", "Sketchbook badge")));
		// The ongoing notification goes away once the upload is through.
		waitFor(() -> shadowOf(notifications(service)).getNotification(3121914) == null);

		// Index 0 is the newest claim in the player's list for game 1.
		JSONObject mine = get("games/1/claims.json?user_id=1").getJSONArray("list").getJSONObject(0);
		assertEquals("My sketch of the park", mine.getString("text"));
		assertEquals("Sketch your favourite place", mine.getJSONObject("challenge").getString("title"));
		assertTrue(mine.getString("image_large"), mine.getString("image_large").endsWith("-claimPhoto.jpg"));
		// The stored image is fetched by its URL and decoded to check its size.
		Bitmap uploaded = BitmapFactory.decodeByteArray(bytes(mine.getString("image_large")), 0, bytes(mine.getString("image_large")).length);
		assertEquals(300, uploaded.getWidth());
		assertEquals(300, uploaded.getHeight());
		// the unlocked challenge is now the player's
		assertEquals(200, get("challenges/6.json").getInt("code"));
	}

	@Test
	public void aGalleryItemTheMediaProviderHasNoRowForGivesTheAttachError() throws Exception {
		Activity claim = openClaimScreen(loginKeepingScreens("alice@example.com", "alice123"), "Sketch your favourite place");
		claim.findViewById(R.id.btnDoActivityAttachPhoto).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// Item 1 of the attach dialog asks for the gallery; its started intent is taken so a
		// result can be handed back to it.
		Intent pick = shadowOf(claim).getNextStartedActivity();
		// The returned item is answered by MediaProvider.query with an empty cursor, so the screen
		// finds no row for it.
		shadowOf(claim).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		assertEquals(claim.getString(R.string.txt_error_attach_photo), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(claim).getNextStartedActivity()); // no crop screen
		assertFalse(claim.findViewById(R.id.btnDoChallengeSubmit).isEnabled());
	}

	@Test
	public void refusedClaimGivesAnErrorNotificationWhoseTapToastsTheServersMessage() throws Exception {
		Activity main = loginKeepingScreens("alice@example.com", "alice123");
		Activity claim = openClaimScreen(main, "Find the key on the park notice board");
		// This challenge needs no photo, so submit becomes enabled without one.
		waitFor(() -> claim.findViewById(R.id.btnDoChallengeSubmit).isEnabled());
		// an empty text is refused on the screen
		claim.findViewById(R.id.btnDoChallengeSubmit).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().contains("Please describe how you did the challenge"));
		// A refused text starts no claim service.
		assertNull(shadowOf(claim).peekNextStartedService());
		assertFalse(claim.isFinishing());

		((EditText) claim.findViewById(R.id.etDoActivityText)).setText("BANANA");
		// BANANA is sent and refused by the server; the error notification and the server's
		// message checked below show it.
		Service service = upload(submitted(claim));
		waitFor(() -> shadowOf(notifications(service)).getNotification(3001) != null);
		Notification error = shadowOf(notifications(service)).getNotification(3001);
		assertEquals("Claim failed", error.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your claim could not be sent. Tap for details.", error.extras.getString(Notification.EXTRA_TEXT));
		// The saved intent inside the notification's PendingIntent tells which screen a tap opens.
		Intent tap = shadowOf(error.contentIntent).getSavedIntent();
		assertEquals(SimpleToastActivity.class.getName(), tap.getComponent().getClassName());
		// Building SimpleToastActivity from that intent is enough for it to show its toast.
		Robolectric.buildActivity(SimpleToastActivity.class, tap).setup();
		assertEquals("That is not the right answer.", ShadowToast.getTextOfLatestToast());
		// A failed claim starts no feedback screen.
		assertNull(shadowOf(service).peekNextStartedActivity());
		// The refused claim is not stored for challenge 7.
		assertEquals(0, get("challenges/7/claims.json").getJSONArray("list").length());
	}

	@Test
	public void secondClaimWhileOneUploadsIsQueuedAndBothArrive() throws Exception {
		Activity main = loginKeepingScreens("alice@example.com", "alice123");
		Activity first = openClaimScreen(main, "Plant a seed");
		waitFor(() -> first.findViewById(R.id.btnDoChallengeSubmit).isEnabled());
		// Item 0 is the camera; attachPhoto makes it resolvable and writes its picture.
		attachPhoto(first, 0, null); // from the camera
		((EditText) first.findViewById(R.id.etDoActivityText)).setText("Basil on the window sill");
		// submitted closes the first claim screen; the second is opened from main, which
		// openClaimScreen brings back first.
		Intent firstClaim = submitted(first);
		Activity second = openClaimScreen(main, "Cook dinner for a friend");
		waitFor(() -> second.findViewById(R.id.btnDoChallengeSubmit).isEnabled());
		((EditText) second.findViewById(R.id.etDoActivityText)).setText("Laksa for Ben");
		Intent secondClaim = submitted(second);

		Service service = upload(firstClaim);
		// The second claim comes with start id 2 while the first is still in the service. The
		// toast says it is queued and the title counts two claims.
		service.onStartCommand(secondClaim, 0, 2);
		assertEquals("Your claim is queued as another claim is in progress.", ShadowToast.getTextOfLatestToast());
		assertEquals("Uploading claim (2)", shadowOf(notifications(service)).getNotification(3121914).extras.getString(Notification.EXTRA_TITLE));
		// Each follow takes the next feedback screen the service started: first the photo claim's,
		// then the second claim's.
		assertTrue(texts(follow(service).getWindow().getDecorView()).contains("Challenge complete! Your photo is up."));
		assertTrue(texts(follow(service).getWindow().getDecorView()).contains("Challenge complete!"));
		JSONArray mine = get("games/1/claims.json?user_id=1").getJSONArray("list");
		// The second claim was sent last, so it is newest and comes first in the list.
		assertEquals("Laksa for Ben", mine.getJSONObject(0).getString("text"));
		assertEquals("Basil on the window sill", mine.getJSONObject(1).getString("text"));
		assertTrue(mine.getJSONObject(1).getString("image_large").endsWith("-claimPhoto.jpg"));
		waitFor(() -> shadowOf(notifications(service)).getNotification(3121914) == null);
	}

	// ------------------------------------------------------------------ claim feedback votes

	@Test
	public void feedbackVotesReachTheServer() throws Exception {
		Activity main = loginKeepingScreens("alice@example.com", "alice123");
		// Each row holds a challenge title, that challenge's id on the server, and the vote to
		// give.
		String[][] claims = {{"Try a dish you have never eaten", "2", "Easy"}, {"Say hello to a neighbour", "3", "LOL"},
				{"Walk 10,000 steps in a day", "9", "Hard"}};
		for (String[] c : claims) {
			Activity claim = openClaimScreen(main, c[0]);
			waitFor(() -> claim.findViewById(R.id.btnDoChallengeSubmit).isEnabled());
			((EditText) claim.findViewById(R.id.etDoActivityText)).setText("Done: " + c[0]);
			Activity feedback = follow(upload(submitted(claim)));
			assertTrue(texts(feedback.getWindow().getDecorView()).contains("Challenge complete!"));
			// Easy and LOL pick their own buttons; any other vote name picks the Hard button.
			feedback.findViewById(c[2].equals("Easy") ? R.id.btnChallengeEasy : c[2].equals("LOL") ? R.id.btnChallengeLOL : R.id.btnChallengeHard).performClick();
			assertTrue(texts(feedback.getWindow().getDecorView()).contains("Thanks for your feedback!"));
			// For example, the vote LOL gives the key rated_lol.
			String key = "rated_" + c[2].toLowerCase();
			waitFor(() -> get("challenges/" + c[1] + ".json").getBoolean(key));
		}
		// One vote each, so each challenge's count for its vote is 1.
		assertEquals(1, get("challenges/2.json").getInt("easy_no"));
		assertEquals(1, get("challenges/3.json").getInt("lol_no"));
		assertEquals(1, get("challenges/9.json").getInt("hard_no"));
	}

	@Test
	public void aFeedbackVoteAfterTheScreenIsMadeAgainReachesTheServer() throws Exception {
		Activity claim = openClaimScreen(loginKeepingScreens("alice@example.com", "alice123"), "Try a dish you have never eaten");
		waitFor(() -> claim.findViewById(R.id.btnDoChallengeSubmit).isEnabled());
		((EditText) claim.findViewById(R.id.etDoActivityText)).setText("Durian for the first time");
		follow(upload(submitted(claim)));
		// recreate builds the top feedback screen anew; the vote must still reach the server from
		// the new one.
		Activity feedback = screens.peek().recreate().get(); // turned, or brought back after the process was gone
		waitFor(() -> texts(feedback.getWindow().getDecorView()).contains("Challenge complete!"));
		feedback.findViewById(R.id.btnChallengeEasy).performClick();
		waitFor(() -> get("challenges/2.json").getBoolean("rated_easy"));
	}

	// ------------------------------------------------------------------ newsfeed

	@Test
	public void newsfeedShowsTheQuestsClaimsNewestFirstAndPages() throws Exception {
		// A second player's session, so these claims are made by someone other than the player who
		// logs in.
		String ben = sessionOf("ben@example.com", "ben123");
		for (int i = 1; i <= 8; i++) {
			// Posts eight claims on challenge 9; the sleep makes each one later than the one
			// before.
			http("POST", "claim.json", "secret_key=liveplay-standin-secret&session_key=" + ben + "&challenge_id=9&comment=Walk+" + i);
			Thread.sleep(5);
		}
		ListView feed = newsfeed(loginKeepingScreens("alice@example.com", "alice123"));
		// The first page shows ten claims, newest first: the eight new ones, then two already on
		// the server.
		assertEquals(Arrays.asList("Walk 8", "Walk 7", "Walk 6", "Walk 5", "Walk 4", "Walk 3", "Walk 2", "Walk 1",
				"Durian ice cream. Wow.", "Met Mrs Koh from next door. She grows chillies."), claimTexts(feed));
		// "See more" loads the next page; after it, twelve claims show and no further page is
		// offered.
		seeMore(feed).performClick();
		waitFor(() -> claimTexts(feed).size() == 12);
		assertEquals(Arrays.asList("Sunrise at the beach.", "Up early for this one!"), claimTexts(feed).subList(10, 12));
		assertNull(seeMore(feed));
		screenshot(screens.peek().get(), new File("target/newsfeed.png"));
	}

	// ------------------------------------------------------------------ claim profile, hi5

	@Test
	public void claimProfileShowsTheClaimAndHi5TogglesThereAndOnARow() throws Exception {
		ListView feed = newsfeed(loginKeepingScreens("alice@example.com", "alice123"));
		Activity main = screens.peek().get();
		// Opens the claim profile and waits for both the claim and its comment.
		Activity profile = upEarlyClaim(feed);
		List<String> shown = listTexts(list(profile));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Alice Tan", "completed Take a photo of a sunrise", "+20",
				"Up early for this one!", "Beautiful colours!", "So early!", "Ben Lim", "Chloe Ng")));
		// The photo comes from the server, so frames run until the image view holds the loaded
		// picture.
		waitForFrames(profile, () -> fromServer(profile.findViewById(R.id.imgActivityPhoto)));
		screenshot(profile, new File("target/claim-profile.png"));

		Button hi5 = profile.findViewById(R.id.btnActivityHighFive);
		assertEquals("1", hi5.getText().toString());
		hi5.performClick();
		// The count on the server goes from 1 to 2; the wait also needs the button enabled again
		// before the next tap.
		waitFor(() -> get("claims/1.json").getInt("hi5_no") == 2 && hi5.isEnabled());
		assertEquals("2", hi5.getText().toString());
		assertTrue(get("claims/1.json").getBoolean("rated_hi5"));
		hi5.performClick();
		// A second tap takes the hi5 back, so the count returns to 1.
		waitFor(() -> get("claims/1.json").getInt("hi5_no") == 1 && hi5.isEnabled());
		assertEquals("1", hi5.getText().toString());

		// on a newsfeed row: Alice's hi5 on Ben's sunrise is taken back
		backTo(main);
		// On this row the player has already given a hi5, and the count is 1.
		assertEquals("1", ((Button) rowView(feed, "Sunrise at the beach.").findViewById(R.id.btnActivityHighFive)).getText().toString());
		rowView(feed, "Sunrise at the beach.").findViewById(R.id.btnActivityHighFive).performClick();
		// Tapping it takes that hi5 back, so the count drops to 0 and rated_hi5 becomes false.
		waitFor(() -> get("claims/2.json").getInt("hi5_no") == 0);
		waitFor(() -> rowView(feed, "Sunrise at the beach.").findViewById(R.id.btnActivityHighFive).isEnabled());
		assertEquals("0", ((Button) rowView(feed, "Sunrise at the beach.").findViewById(R.id.btnActivityHighFive)).getText().toString());
		assertFalse(get("claims/2.json").getBoolean("rated_hi5"));
	}

	@Test
	public void claimProfileMadeAgainKeepsTheLoadedClaimAndItsHi5() throws Exception {
		ListView feed = newsfeed(loginKeepingScreens("alice@example.com", "alice123"));
		Activity profile = upEarlyClaim(feed);
		profile.findViewById(R.id.btnActivityHighFive).performClick();
		// The hi5 must be stored and the button enabled again before the screen is made anew.
		waitFor(() -> get("claims/1.json").getInt("hi5_no") == 2 && profile.findViewById(R.id.btnActivityHighFive).isEnabled());
		screens.peek().recreate(); // the phone is turned: the screen is made again from its saved state
		Activity turned = screens.peek().get();
		// The made-again screen must show the claim and its comment, and the count of 2 after the
		// hi5.
		waitFor(() -> listTexts(list(turned)).contains("So early!"));
		assertEquals("2", ((Button) turned.findViewById(R.id.btnActivityHighFive)).getText().toString());
	}

	// ------------------------------------------------------------------ comments

	@Test
	public void commentsOnAClaimAndAChallengeShowAtOnceAreStoredAsTypedAndPage() throws Exception {
		// A second player posts ten comments on challenge 1, each later than the one before.
		String ben = sessionOf("ben@example.com", "ben123");
		for (int i = 1; i <= 10; i++) {
			http("POST", "comment.json", "session_key=" + ben + "&type=challenge&type_id=1&content=Sunrise+note+" + i);
			Thread.sleep(5);
		}
		ListView feed = newsfeed(loginKeepingScreens("alice@example.com", "alice123"));
		// The text holds &, %, +, an accented letter and an emoji, all of which must survive form
		// encoding unchanged.
		String typed = "Nice & early: 100% + café 😀";
		Activity claim = upEarlyClaim(feed);
		comment(claim, typed);
		// Claim 1 held two comments, so three means the new one is stored; index 0 is the newest.
		waitFor(() -> get("claims/1/comments.json").getJSONArray("list").length() == 3);
		assertEquals(typed, get("claims/1/comments.json").getJSONArray("list").getJSONObject(0).getString("message"));

		// the claim's challenge, from its title on the claim screen
		list(claim).getAdapter().getView(0, null, list(claim)).findViewById(R.id.txtActivityChallengeTitle).performClick();
		// The title's click starts the challenge screen from the claim screen.
		Activity challenge = follow(claim);
		// Ten new comments plus one already there make 11.
		waitFor(() -> texts(challenge.getWindow().getDecorView()).contains("Comments (11)"));
		challenge.findViewById(R.id.btnChallengeCommentsViewAll).performClick();
		Activity comments = follow(challenge);
		waitFor(() -> list(comments) != null && listTexts(list(comments)).contains("Sunrise note 10"));
		// The oldest comment is not on the first page of comments.
		assertFalse(listTexts(list(comments)).contains("Does a sunset count?"));
		seeMore(list(comments)).performClick();
		waitFor(() -> listTexts(list(comments)).contains("Does a sunset count?"));
		assertNull(seeMore(list(comments)));
		comment(comments, "Sunset counts too? 50/50");
		// limit=20 fetches all twelve comments in one page.
		waitFor(() -> get("challenges/1/comments.json?limit=20").getJSONArray("list").length() == 12);
		assertEquals("Sunset counts too? 50/50", get("challenges/1/comments.json").getJSONArray("list").getJSONObject(0).getString("message"));
		screenshot(comments, new File("target/challenge-comments.png"));
	}

	@Test
	@Config(qualifiers = "+tr-rTR")
	public void aCommentOnAClaimFromAPhoneInTurkishIsStored() throws Exception {
		ListView feed = newsfeed(loginKeepingScreens("alice@example.com", "alice123"));
		Activity claim = upEarlyClaim(feed);
		comment(claim, "Harika bir sabah!");
		// Claim 1 held two comments, so three means the new one arrived.
		waitFor(() -> get("claims/1/comments.json").getJSONArray("list").length() == 3);
		assertEquals("Harika bir sabah!", get("claims/1/comments.json").getJSONArray("list").getJSONObject(0).getString("message"));
	}

	// ------------------------------------------------------------------ delete own claim

	@Test
	public void ownClaimIsDeletedAfterTheConfirmDialogAndItsOpenProfileCloses() throws Exception {
		ListView feed = newsfeed(loginKeepingScreens("alice@example.com", "alice123"));
		Activity profile = upEarlyClaim(feed);
		// Picks the delete entry of the claim profile's menu by its id.
		shadowOf(profile).clickMenuItem(R.id.popup_option_activity_delete);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete this claim?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A confirmed delete closes the profile; closeFinished then brings the main screen back.
		waitFor(profile::isFinishing);
		closeFinished();
		waitFor(() -> !claimTexts(feed).contains("Up early for this one!"));
		// The feed held four claims; three remain.
		assertEquals(3, claimTexts(feed).size());
		assertEquals(404, get("claims/1.json").getInt("code"));
	}

	// ------------------------------------------------------------------ hide, report, share

	@Test
	public void hiddenClaimLeavesTheListAndTheServersListReportAndShareGiveTheirIntents() throws Exception {
		ListView feed = newsfeed(loginKeepingScreens("alice@example.com", "alice123"));
		Activity main = screens.peek().get();
		assertEquals(Arrays.asList("Share", "Hide", "Report"), popupMenu(main, feed, "Met Mrs Koh from next door. She grows chillies.")); // no Delete on Ben's claim
		clickPopupItem("Hide");
		assertEquals("This claim is now hidden.", ShadowToast.getTextOfLatestToast());
		waitFor(() -> !claimTexts(feed).contains("Met Mrs Koh from next door. She grows chillies."));
		// The hidden claim 3 leaves this player's list on the server, while the other player's
		// list still holds it.
		assertEquals(Arrays.asList(4, 2, 1), ids(get("games/1/claims.json")));
		assertEquals(Arrays.asList(4, 3, 2, 1), ids(http("GET", "games/1/claims.json?session_key=" + sessionOf("ben@example.com", "ben123"), null)));

		popupMenu(main, feed, "Durian ice cream. Wow.");
		clickPopupItem("Report");
		// The started intent is a chooser; the report mail is the intent it wraps under
		// EXTRA_INTENT.
		Intent report = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(report.toString(), report.getStringExtra(Intent.EXTRA_TEXT).contains("ID 4"));
		assertTrue(Arrays.asList(report.getStringArrayExtra(Intent.EXTRA_EMAIL)).contains("report@example.com"));
		popupMenu(main, feed, "Durian ice cream. Wow.");
		clickPopupItem("Share");
		// Share also goes through a chooser whose wrapped intent is a send of the claim's text and
		// link.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Durian ice cream. Wow.")
				&& share.getStringExtra(Intent.EXTRA_TEXT).contains("id=4"));
	}

	@Test
	public void aClaimWhoseDetailsLoadBeforeItsFirstFrameIsSharedFromItsToolbar() throws Exception {
		loginKeepingScreens("alice@example.com", "alice123");
		// opened as a notification row opens it; its details arrive before the first frame builds the toolbar's menu
		Intent open = new Intent(App.getContext(), ClaimProfileActivity.class).putExtras(ClaimProfileActivity.generateParameterBundle("1"));
		// The screen is built without visible(), so its details can load before the first frame
		// builds the toolbar's menu.
		screens.push(Robolectric.buildActivity(ClaimProfileActivity.class, open).create().start().postCreate(null).resume());
		Activity profile = screens.peek().get();
		ListView claim = profile.findViewById(android.R.id.list);
		waitFor(() -> claim.getCount() > 0 && texts(claim.getAdapter().getView(0, null, claim)).contains("Up early for this one!"));
		// Only now is the screen made visible, after the details are on its list.
		screens.peek().visible();
		waitFor(() -> true);
		// the share button (a ShareActionProvider) keeps its intent in its chooser model
		Object model = Class.forName("android.support.v7.widget.ActivityChooserModel").getMethod("get", Context.class, String.class)
				.invoke(null, profile, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		Intent share = (Intent) model.getClass().getMethod("getIntent").invoke(model);
		// A null intent is compared as null, so the assert fails with a message instead of
		// throwing.
		assertEquals("Up early for this one! http://localhost/claim?id=1", share == null ? null : share.getStringExtra(Intent.EXTRA_TEXT));
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in through the login form and opens the main screen it starts. */
	private Activity loginKeepingScreens(String email, String password) throws Exception {
		// The login screen goes on the screens deque first, so follow stops it when the main
		// screen starts.
		screens.push(Robolectric.buildActivity(LoginActivity.class).setup());
		Activity login = screens.peek().get();
		// The email button may be added or shown after setup, so the wait checks both.
		waitFor(() -> login.findViewById(R.id.btnLoginEmail) != null && login.findViewById(R.id.btnLoginEmail).isShown());
		login.findViewById(R.id.btnLoginEmail).performClick();
		((EditText) login.findViewById(R.id.etLoginFormEmail)).setText(email);
		((EditText) login.findViewById(R.id.etLoginFormPassword)).setText(password);
		login.findViewById(R.id.btnLoginEmailForm).performClick();
		Activity main = follow(login);
		assertTrue(main instanceof MainActivity);
		// A known challenge title in the main screen's views shows that its content has loaded.
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Take a photo of a sunrise"));
		return main;
	}

	/**
	 * From the newsfeed: the profile of Alice's claim "Up early for this one!", once the claim and its comment "So
	 * early!" show (each comes by its own request).
	 */
	private Activity upEarlyClaim(ListView feed) throws Exception {
		// clickRow starts the profile from the main screen, which is the top of the deque.
		clickRow(feed, "Up early for this one!");
		Activity profile = follow(screens.peek().get());
		waitFor(() -> listTexts(list(profile)).containsAll(Arrays.asList("Up early for this one!", "So early!")));
		return profile;
	}

	/** From the main screen's challenge list: the challenge's profile, then its claim button. */
	private Activity openClaimScreen(Activity main, String title) throws Exception {
		// backTo first closes any screens above main, so the list read is main's own.
		clickRow(list(backTo(main)), title);
		Activity profile = follow(main);
		// A header like "Comments (11)" shows that the challenge has loaded; any count matches.
		waitFor(() -> texts(profile.getWindow().getDecorView()).stream().anyMatch(t -> t.matches("Comments \\(\\d+\\)")));
		profile.findViewById(R.id.btnChallengeSelf).performClick();
		return follow(profile);
	}

	/**
	 * Attaches a photo: item 0 of the attach dialog is the camera, which writes its picture where it
	 * is asked to; item 1 the gallery, which hands back the given file. Then the crop screen runs.
	 */
	private void attachPhoto(Activity claim, int item, File fromGallery) throws Exception {
		if (item == 0) {
			// A camera feature and an activity for ACTION_IMAGE_CAPTURE are registered, so a
			// camera intent resolves on the shadow package manager.
			shadowOf(claim.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
			ResolveInfo camera = new ResolveInfo();
			camera.activityInfo = new ActivityInfo();
			camera.activityInfo.packageName = "com.example.camera";
			camera.activityInfo.name = "Camera";
			shadowOf(claim.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		}
		claim.findViewById(R.id.btnDoActivityAttachPhoto).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		// The started intent is a chooser; the picker's own intent is the one it wraps.
		Intent pick = shadowOf(claim).getNextStartedActivity();
		// The claim screen is paused and stopped while it is covered, and restarted at the end.
		screens.peek().pause().stop(); // the picker, then the crop screen, cover the claim screen
		Intent asked = pick.getParcelableExtra(Intent.EXTRA_INTENT);
		if (item == 0) {
			Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The camera writes a 640 by 480 picture where the intent's EXTRA_OUTPUT points, and
			// returns no data.
			writeJpeg(new File(out.getPath()), 640, 480);
			shadowOf(claim).receiveResult(pick, Activity.RESULT_OK, null);
		} else {
			// The gallery answer carries the file's URI as its data.
			shadowOf(claim).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(fromGallery)));
		}
		Intent crop = shadowOf(claim).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// The crop screen is only created; its result code and intent are then handed back to the
		// claim screen.
		Activity cropper = Robolectric.buildActivity(CropImage.class, crop).create().get();
		shadowOf(claim).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		screens.peek().restart().resume();
	}

	/** Clicks submit on the claim screen; the screen closes and starts the claim service. */
	private Intent submitted(Activity claim) throws Exception {
		claim.findViewById(R.id.btnDoChallengeSubmit).performClick();
		// Submit closes the claim screen at once; closeFinished removes it from the deque.
		assertTrue(claim.isFinishing());
		closeFinished();
		waitFor(() -> shadowOf(claim).peekNextStartedService() != null);
		// The started service intent is returned so that upload can deliver it.
		return shadowOf(claim).getNextStartedService();
	}

	/** The system's side of startService: the service gets the claim. */
	private static Service upload(Intent claim) {
		Service service = Robolectric.buildService(ClaimChallengeService.class, claim).create().get();
		// Start id 1; a later claim can be given a higher id by hand.
		service.onStartCommand(claim, 0, 1);
		return service;
	}

	private static NotificationManager notifications(Service service) {
		return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Types the comment into the screen's comment box and sends it; it shows at once. */
	private void comment(Activity screen, String text) throws Exception {
		((EditText) screen.findViewById(R.id.etTypeComment)).setText(text);
		screen.findViewById(R.id.btnSendComment).performClick();
		// The box is cleared at once on send.
		assertEquals("", ((EditText) screen.findViewById(R.id.etTypeComment)).getText().toString());
		waitFor(() -> listTexts(list(screen)).contains(text));
	}

	/** Opens the row's popup menu (its laid-out row in the list); returns the menu's item titles. */
	private static List<String> popupMenu(Activity screen, ListView list, String rowText) throws Exception {
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount() && position < 0; i++)
			if (texts(list.getAdapter().getView(i, null, list)).contains(rowText)) position = i;
		// setSelection scrolls the row into the laid-out children, since only those can be tapped.
		list.setSelection(position);
		View[] row = new View[1];
		waitForFrames(screen, () -> {
			// The single-element array lets the lambda hand the found child back out.
			for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(rowText)) row[0] = list.getChildAt(i);
			return row[0] != null;
		});
		row[0].findViewById(R.id.imgActivityPopupMenu).performClick();
		waitFor(() -> true);
		// The popup's texts are read from the newest window.
		return texts(popupList());
	}

	private static ListView popupList() {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// The last window view is taken to be the popup just opened.
		return findList(windows.get(windows.size() - 1));
	}

	private static void clickPopupItem(String title) {
		ListView items = popupList();
		// Only laid-out child rows are searched; a title not on them throws AssertionError.
		for (int i = 0; i < items.getChildCount(); i++)
			if (texts(items.getChildAt(i)).contains(title)) {
				items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
				return;
			}
		throw new AssertionError("no " + title + " in the popup menu");
	}

	private static List<Integer> ids(JSONObject listReply) throws Exception {
		List<Integer> out = new ArrayList<>();
		JSONArray list = listReply.getJSONArray("list");
		// Keeps the server's order of the list.
		for (int i = 0; i < list.length(); i++) out.add(list.getJSONObject(i).getInt("id"));
		return out;
	}

	/** Opens the drawer's Newsfeed entry; returns its list once the server's claims are on it. */
	private ListView newsfeed(Activity main) throws Exception {
		// findList skips lists that are hidden or have no adapter, so this finds the drawer's menu
		// list.
		ListView menu = findList(main.findViewById(R.id.frgMenu));
		menu.performItemClick(null, MainActivity.MENU_ITEM_NEWSFEED, MainActivity.MENU_ITEM_NEWSFEED);
		// The wait also needs the drawer closed, so the feed is on screen and not covered.
		waitForFrames(main, () -> list(main) != null && claimTexts(list(main)).size() > 0 && !((DrawerLayout) main.findViewById(R.id.ltDrawer)).isDrawerVisible(Gravity.START));
		return list(main);
	}

	/** As waitFor, with frames: the clock moves 16 ms and the screen draws, as a device's display does. */
	private static void waitForFrames(Activity screen, Callable<Boolean> condition) throws Exception {
		View root = screen.getWindow().getDecorView();
		// The bitmap takes the root's current size; a root not yet laid out, with width or height
		// 0, makes createBitmap throw.
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		waitFor(() -> {
			// Each round moves the main looper's clock 16 ms, draws the root into the frame, and
			// then checks the condition.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(new Canvas(frame));
			return condition.call();
		});
	}

	/** The claim screen's photo preview: the picture made for the test (orange), else null. */
	private static Bitmap preview(Activity claim) {
		Drawable d = ((ImageView) claim.findViewById(R.id.btnDoActivityAttachPhoto)).getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		// The centre pixel's red must be within 8 of 240, the red of the test picture; for example
		// 236 passes and 230 does not.
		return b != null && Math.abs(Color.red(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) - 240) < 8 ? b : null;
	}

	/** Whether the image view shows a picture loaded from the server (Picasso's drawable), not its placeholder. */
	private static boolean fromServer(ImageView view) {
		// The class is compared by its simple name only.
		return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
	}

	/** The texts of all the list's rows (as its adapter makes them), top first. */
	private static List<String> listTexts(ListView list) {
		List<String> out = new ArrayList<>();
		// A null list gives an empty result.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) out.addAll(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	/** The list's "See more" button, null when the list has no further page. */
	private static View seeMore(ListView list) {
		int footers = list.getFooterViewsCount();
		// The footer is taken to be the adapter's last position; no footer views means no button.
		View footer = footers == 0 ? null : list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		View button = footer == null ? null : footer.findViewById(R.id.btnSeeMore);
		// A hidden button counts as no further page.
		return button != null && button.getVisibility() == View.VISIBLE ? button : null;
	}

	/** The claim texts of the list's rows, top first. */
	private static List<String> claimTexts(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View text = row.findViewById(R.id.txtActivityText);
			// Rows with no visible claim text, such as the footer, are left out.
			if (text != null && text.getVisibility() == View.VISIBLE) out.add(((TextView) text).getText().toString());
		}
		return out;
	}

	/** The row the list's adapter makes for the item whose texts include the given text. */
	private static View rowView(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) return row;
		}
		// Throws AssertionError when no row holds the text.
		throw new AssertionError("no row with " + text);
	}

	private static String sessionOf(String email, String password) throws Exception {
		// Logs in with a form POST and returns the session_key of the reply.
		return http("POST", "login.json", "secret_key=liveplay-standin-secret&email=" + email + "&password=" + password).getString("session_key");
	}

	/** Clicks the list row (made by the list's adapter) whose texts include the given text. */
	private static void clickRow(ListView list, String text) {
		// getCount includes header and footer rows, which the adapter also draws.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no row with " + text);
	}

	/** The screen's shown list (on the main screen: in its content frame, not the drawer's). */
	private static ListView list(Activity a) {
		View content = a.findViewById(R.id.frmFragment);
		// Without a content frame, the whole window is searched for a list.
		return findList(content != null ? content : a.getWindow().getDecorView());
	}

	private static ListView findList(View v) {
		// Only a visible list that has an adapter counts; others are searched past.
		if (v instanceof ListView && v.getVisibility() == View.VISIBLE && ((ListView) v).getAdapter() != null) return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	/** The app's screens, top first, each driven through its lifecycle as the system would. */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	/** Shows the activity that the activity or service started last, on top of the screens. */
	private Activity follow(ContextWrapper from) throws Exception {
		// Polls with peek until something was started; the next line then takes it off.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		ActivityController<? extends Activity> top = screens.peek();
		// The screen that is covered is paused and stopped before the new one is set up.
		if (top != null) top.pause().stop();
		closeFinished();
		// The new screen is built by the class named in the intent's component, and is set up with
		// that intent.
		screens.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
		return screens.peek().get();
	}

	/** Back presses down to the given screen. */
	private Activity backTo(Activity screen) {
		// The deque iterates top first, so each screen above the given one is finished.
		for (ActivityController<? extends Activity> c : screens) {
			if (c.get() == screen) break;
			c.get().finish();
		}
		// If the screen is not in the deque, every screen is finished.
		closeFinished();
		return screen;
	}

	/** Destroys the finished screens on top, the one below comes back. */
	private void closeFinished() {
		boolean closed = false;
		// Only finished screens at the top are popped; the first unfinished one stops the loop.
		while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
			screens.pop().pause().stop().destroy();
			closed = true;
		}
		// The screen below comes back through restart and resume only if something was closed.
		if (closed && !screens.isEmpty()) screens.peek().restart().resume();
	}

	/** A picture in the device's Pictures folder, as a gallery holds it. */
	private static File photo(String name, int w, int h) throws Exception {
		// Writes into the public Pictures folder, which needs the mounted storage set before each
		// test.
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		writeJpeg(f, w, h);
		return f;
	}

	private static void writeJpeg(File f, int w, int h) throws Exception {
		// Makes the parent folders first, so writing to a new path works.
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The colour's red of 240 is what preview() looks for.
		b.eraseColor(Color.rgb(240, 160, 40));
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** A read from the stand-in server as the logged-in player. */
	private static JSONObject get(String path) throws Exception {
		// Adds the session key with & if the path already has a query, else with ?.
		return http("GET", path + (path.contains("?") ? "&" : "?") + "session_key=" + AppSession.curSessionKey(), null);
	}

	static JSONObject http(String method, String pathAndQuery, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/api/" + pathAndQuery).openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			// A form body is sent with the urlencoded content type.
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
		}
		try (InputStream in = c.getInputStream()) {
			// The whole reply is read and parsed as one JSON object.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static byte[] bytes(String url) throws Exception {
		// Reads the whole file from the given URL.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
