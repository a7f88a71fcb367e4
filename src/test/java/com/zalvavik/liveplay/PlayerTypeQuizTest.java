/*
 * Drives the player-type quiz end to end: a player logs in, opens the quiz from the drawer,
 * answers each question card, and the test checks both the deck's texts and the server's records.
 * Cards and options are found by their visible text. card matches a deck child that holds a title.
 * option matches a choice row inside any card's multiple-choice layout. Each answer makes the quiz
 * ask Android for ClaimChallengeService, and nothing runs it here on its own. So runClaimService
 * must follow every answer before waiting for the claim's effects.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavik.liveplay.service.ClaimChallengeService;
import com.zalvavik.liveplay.ui.MainActivity;
import com.zalvavik.liveplay.ui.PlayerTypeQuizActivity;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The player-type quiz, a storyboard of quiz cards. */
public class PlayerTypeQuizTest extends ChallengeTestBase {
	@Test
	public void cardsAreAcceptedAnswersClaimAndTheUnlockedCardIsAppended() throws Exception {
		MainActivity main = login("chloe@example.com", "chloe123");
		drawer(main, MainActivity.MENU_LINK_MY_PLAYER_TYPE);
		Activity quiz = open(next(main));
		assertTrue(quiz instanceof PlayerTypeQuizActivity);
		ViewGroup deck = quiz.findViewById(R.id.ltCardDeck);
		waitFor(() -> card(deck, "Pick a badge") != null);
		// the unlockable last card stays hidden until the quiz unlocks it
		assertEquals(Arrays.asList("What kind of player are you?", "Answer two quick questions to find your player type.",
				"Start >>", "On a free afternoon you would rather...", "Pick one answer:", "Explore a street I have never walked",
				"Meet up with friends", "Beat my personal best", "Pick a badge", "Pick one answer:", "The compass",
				"The handshake", "The trophy"), texts(deck));

		// "Start >>" moves to the first question, which is accepted as it is shown
		card(deck, "What kind of player are you?").findViewById(R.id.btnDoChallengeSubmit).performClick();
		// The start click's effect is checked on the server, not the screen: the wait ends once
		// the server reports the first question accepted.
		waitFor(() -> chloe("challenges/241").getBoolean("accepted"));
		option(deck, "Meet up with friends").performClick();
		// The answer click only records a service start, so the claim reaches the server only when
		// the service is run here; the waits below would otherwise time out.
		runClaimService(quiz);
		// The answered card gains its notice before the claimed flag is read from the server.
		waitFor(() -> texts(card(deck, "On a free afternoon you would rather...")).contains("You have answered this question."));
		assertTrue(chloe("challenges/241").getBoolean("claimed"));
		// Claiming the first question is followed by the second question becoming accepted.
		waitFor(() -> chloe("challenges/242").getBoolean("accepted"));

		// the second answer unlocks "All done!", fetched and appended as the card now shown
		option(deck, "The handshake").performClick();
		runClaimService(quiz);
		// The final card is absent from the deck until the second claim unlocks it, so its
		// appearance marks the unlock.
		waitFor(() -> card(deck, "All done!") != null);
		assertTrue(texts(card(deck, "Pick a badge")).contains("You have answered this question."));
		screenshot(quiz, new File("target/quiz-done.png"));
		JSONObject player = chloe("users/3/widget");
		// The widget reports the type that the two social answers lead to.
		assertEquals("Socialiser", player.getJSONObject("player_type").getString("name"));
		assertEquals(55, player.getInt("points"));
		// The final card's button closes the quiz activity.
		card(deck, "All done!").findViewById(R.id.btnDoChallengeSubmit).performClick();
		assertTrue(quiz.isFinishing());
	}

	/**
	 * Reads a server resource with the quiz player's credentials and an empty last argument; the
	 * test uses it to read the accepted and claimed flags.
	 */
	private static JSONObject chloe(String call) throws Exception {
		return asPlayer("chloe@example.com", "chloe123", call, "");
	}

	/** Android starts the service the quiz asked for. */
	private static void runClaimService(Activity quiz) throws Exception {
		// The service request may be made after a background step, so poll until the shadow has
		// recorded one.
		waitFor(() -> shadowOf(quiz).peekNextStartedService() != null);
		Intent intent = shadowOf(quiz).getNextStartedService();
		assertEquals(ClaimChallengeService.class.getName(), intent.getComponent().getClassName());
		// Start id 1 with no flags delivers the recorded intent as a first start would.
		Robolectric.buildService(ClaimChallengeService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Returns the first deck child whose texts include the title, or null, which the waits treat
	 * as not shown yet.
	 */
	private static View card(ViewGroup deck, String title) {
		for (int i = 0; i < deck.getChildCount(); i++)
			if (texts(deck.getChildAt(i)).contains(title)) return deck.getChildAt(i);
		return null;
	}

	private static View option(ViewGroup deck, String title) {
		for (int i = 0; i < deck.getChildCount(); i++) {
			// Cards with no multiple-choice layout give null, and the inner loop's guard skips
			// them.
			ViewGroup options = deck.getChildAt(i).findViewById(R.id.ltMultipleChoiceClaim);
			for (int j = 0; options != null && j < options.getChildCount(); j++)
				if (texts(options.getChildAt(j)).contains(title)) return options.getChildAt(j);
		}
		return null;
	}
}
