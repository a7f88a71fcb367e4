/*
 * Checks the discover screen's card deck after login. It covers which featured challenges appear
 * as cards and with which labels. It checks that the accept button toggles acceptance on the
 * server and back. It also checks that View details opens the challenge's profile. Cards are found
 * by their title among the deck's children.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavik.liveplay.ui.ChallengeProfileActivity;
import com.zalvavik.liveplay.ui.MainActivity;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** Discover: recommended cards, the accept toggle, view details. */
public class DiscoverTest extends ChallengeTestBase {
	@Test
	public void cardsAcceptToggleAndDetails() throws Exception {
		MainActivity main = login("alice@example.com", "alice123");
		drawer(main, MainActivity.MENU_ITEM_DISCOVER);
		ViewGroup deck = (ViewGroup) main.findViewById(R.id.ltCardDeck);
		// Cards appear only after the server answers, so the deck is polled until the expected
		// card shows.
		waitFor(() -> card(deck, "Cook dinner for a friend") != null);
		// featured challenges the player has not claimed; the sunrise one is claimed already
		assertEquals(Arrays.asList("Try a dish you have never eaten", "View details", "Accepted"), texts(card(deck, "Try a dish you have never eaten")));
		assertEquals(Arrays.asList("Which planet is the largest?", "View details", "Accepted"), texts(card(deck, "Which planet is the largest?")));
		assertEquals(null, card(deck, "Take a photo of a sunrise"));
		View cook = card(deck, "Cook dinner for a friend");
		assertEquals(Arrays.asList("Cook dinner for a friend", "View details", "Accept"), texts(cook));
		screenshot(main, new File("target/discover.png"));

		// Accepting goes through to the server: both the card's label and the server's record of
		// challenge 11 must change, with an accept count of 1.
		cook.findViewById(R.id.ltAcceptChallenge).performClick();
		waitFor(() -> texts(card(deck, "Cook dinner for a friend")).contains("Accepted"));
		JSONObject onServer = asPlayer("alice@example.com", "alice123", "challenges/11", "");
		assertTrue(onServer.getBoolean("accepted"));
		assertEquals(1, onServer.getInt("accept_no"));

		// A second click on the same button takes the acceptance back, and the server's count
		// returns to 0.
		card(deck, "Cook dinner for a friend").findViewById(R.id.ltAcceptChallenge).performClick();
		// texts returns a list of whole strings, so contains("Accept") matches only the exact
		// label and not "Accepted".
		waitFor(() -> texts(card(deck, "Cook dinner for a friend")).contains("Accept"));
		onServer = asPlayer("alice@example.com", "alice123", "challenges/11", "");
		assertFalse(onServer.getBoolean("accepted"));
		assertEquals(0, onServer.getInt("accept_no"));

		card(deck, "Cook dinner for a friend").findViewById(R.id.btnDiscoverViewDetails).performClick();
		Activity profile = open(next(main));
		assertTrue(profile instanceof ChallengeProfileActivity);
		waitFor(() -> texts(profile.getWindow().getDecorView()).contains("Share the menu."));
	}

	/**
	 * Returns the first child of the deck whose texts include the title, or null when no card has
	 * it, as for a challenge the player has already claimed.
	 */
	private static View card(ViewGroup deck, String title) {
		for (int i = 0; i < deck.getChildCount(); i++)
			if (texts(deck.getChildAt(i)).contains(title)) return deck.getChildAt(i);
		return null;
	}
}
