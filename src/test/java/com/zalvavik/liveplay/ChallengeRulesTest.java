/*
 * Checks the rules the challenge screens rely on, without driving the screens: the mapping from
 * the server's type codes to ChallengeType and its flags, the mapping from vote dimension ids to
 * vote types within a VoteClass, paging of the main quest's list through the app's API class, and
 * how accept replies reach listeners through LocalEventBus. The paging and accept tests log in
 * first, so API calls carry a session. They also need waitFor to idle the main looper while the
 * replies arrive.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptFailedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptFailedEventReceiver;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptHandler;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptListener;
import com.zalvavik.liveplay.component.callback.GTDataUpdatable;
import com.zalvavik.liveplay.component.callback.StrongReferenceDataUpdateHandler;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.type.ChallengeType;
import com.zalvavik.liveplay.component.type.VoteClass;
import com.zalvavik.liveplay.component.type.VoteTypeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the challenge jobs rest on: type and vote codes, list paging, accept replies. */
public class ChallengeRulesTest extends ChallengeTestBase {
	@Test
	public void challengeTypesFromTheServersCodes() {
		List<ChallengeType> types = new ArrayList<>();
		// Codes 1 to 11 map, in order, to the eleven types listed below.
		for (int code = 1; code <= 11; code++) types.add(ChallengeType.from(code, false));
		assertEquals(Arrays.asList(ChallengeType.NORMAL, ChallengeType.QUIZ, ChallengeType.PREDICTION, ChallengeType.QR,
				ChallengeType.KEY, ChallengeType.INFO, ChallengeType.QUIZREPEAT, ChallengeType.POLL, ChallengeType.CODE,
				ChallengeType.API, ChallengeType.INVITATION), types);
		// photo_only turns only a normal challenge into a photo one; an unknown code is normal
		assertEquals(ChallengeType.PHOTO, ChallengeType.from(1, true));
		assertEquals(ChallengeType.QUIZ, ChallengeType.from(2, true));
		assertEquals(ChallengeType.NORMAL, ChallengeType.from(42, false));
		// answer buttons for quiz, prediction, quiz repeat and poll; the storyboard refuses 1, 4, 10, 11
		List<ChallengeType> withOptions = new ArrayList<>(), refused = new ArrayList<>();
		// values() lists the types in declaration order, which fixes the order of both lists
		// compared below.
		for (ChallengeType t : ChallengeType.values()) {
			if (t.hasOptions()) withOptions.add(t);
			if (t.unsupportedInStoryboardMode()) refused.add(t);
		}
		assertEquals(Arrays.asList(ChallengeType.QUIZ, ChallengeType.PREDICTION, ChallengeType.QUIZREPEAT, ChallengeType.POLL), withOptions);
		assertEquals(Arrays.asList(ChallengeType.NORMAL, ChallengeType.PHOTO, ChallengeType.QR, ChallengeType.API,
				ChallengeType.INVITATION), refused);
		assertTrue(ChallengeType.KEY.isTextOnly() && ChallengeType.CODE.isTextOnly() && !ChallengeType.QUIZ.isTextOnly());
		assertTrue(ChallengeType.PHOTO.requiresPhoto() && !ChallengeType.NORMAL.requiresPhoto());
	}

	@Test
	public void voteTypesFromDimensionIdsWithinTheirClass() {
		assertEquals(VoteTypeManager.Challenges.EASY, VoteTypeManager.from(4, VoteClass.CHALLENGES));
		assertEquals(VoteTypeManager.Challenges.HARD, VoteTypeManager.from(5, VoteClass.CHALLENGES));
		assertEquals(VoteTypeManager.Challenges.LOL, VoteTypeManager.from(6, VoteClass.CHALLENGES));
		assertEquals(VoteTypeManager.Social.HI5, VoteTypeManager.from(1, VoteClass.SOCIAL));
		assertEquals(VoteTypeManager.Social.VOUCH, VoteTypeManager.from(2, VoteClass.SOCIAL));
		assertEquals(VoteTypeManager.Social.DOUBT, VoteTypeManager.from(3, VoteClass.SOCIAL));
		// an id of the other class, or no class, maps to nothing
		assertNull(VoteTypeManager.from(1, VoteClass.CHALLENGES));
		assertNull(VoteTypeManager.from(4, VoteClass.SOCIAL));
		assertNull(VoteTypeManager.from(4, null));
		// the rate call's type: "challenge" for difficulty votes, "claim" for hi5, vouch, doubt
		assertEquals("challenge", RuntimeEnvironment.getApplication().getString(VoteClass.CHALLENGES.getTypeStringResId()));
		assertEquals("claim", RuntimeEnvironment.getApplication().getString(VoteClass.SOCIAL.getTypeStringResId()));
	}

	@Test
	public void browsePagesCarryMoreUntilTheLastAndNoLimitMeansAll() throws Exception {
		login("alice@example.com", "alice123");
		// The player sees 11 challenges: page 1 of 10 holds 10 with more, page 2 holds 1 without,
		// and page 3 is empty.
		assertEquals(Arrays.asList(10, 1), page(1, 10)); // 10 of the 11 the player sees, then "more"
		assertEquals(Arrays.asList(1, 0), page(2, 10));
		assertEquals(Arrays.asList(0, 0), page(3, 10));
		// A page and limit of 0 send neither, and the whole list of 11 comes back in one reply.
		assertEquals(Arrays.asList(11, 0), page(0, 0)); // the storyboard's way: no page, no limit
	}

	/** Rows and "more" (1/0) of a page of the main quest's challenges, read through the app's API. */
	private static List<Integer> page(int page, int limit) throws Exception {
		// A one-slot array lets the anonymous callback hand its reply back to this method.
		MultiMap[] reply = new MultiMap[1];
		// Any exception or API error fails the test at once, instead of waiting for the 15-second
		// timeout in waitFor.
		API api = new API(new StrongReferenceDataUpdateHandler(new GTDataUpdatable() {
			public void displayData(MultiMap data) { reply[0] = data; }
			public void handleException(Exception e) { throw new AssertionError(e); }
			public void handleAPIError(int code, String error) { throw new AssertionError(code + " " + error); }
		}), RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.projection_get_challenge_list));
		api.setCurrentPage(page);
		api.setPageLimit(limit);
		api.getChallengeList(APIConnector.ListScope.GAME, "1");
		waitFor(() -> reply[0] != null);
		List<MultiMap> rows = reply[0].getList("list"); // an empty list reads as none, as GTListFragment takes it
		// "more" is turned into 1 or 0 so one list of integers can be compared per page.
		return Arrays.asList(rows == null ? 0 : rows.size(), reply[0].getBoolean("more") ? 1 : 0);
	}

	@Test
	public void acceptRepliesRaiseCompleteOrShowTheRefusalAndRaiseFailed() throws Exception {
		login("alice@example.com", "alice123");
		List<String> events = new ArrayList<>();
		ChallengeAcceptListener listener = new ChallengeAcceptListener() {
			public void onChallengeAccepted(String id, boolean undo) { events.add("accepted " + id); }
			public void onChallengeAcceptFailed(String id, boolean undo) { events.add("failed " + id); }
			// Only completions and failures are recorded, so a start never counts toward the waits
			// below.
			public void onChallengeAcceptStarted(String id, boolean undo) { }
		};
		LocalEventBus bus = LocalEventBus.getInstance(RuntimeEnvironment.getApplication());
		ChallengeAcceptCompleteEventReceiver complete = new ChallengeAcceptCompleteEventReceiver(listener);
		ChallengeAcceptFailedEventReceiver failed = new ChallengeAcceptFailedEventReceiver(listener);
		bus.subscribe(ChallengeAcceptCompleteEvent.class, complete);
		bus.subscribe(ChallengeAcceptFailedEvent.class, failed);
		// The finally block unsubscribes both receivers even when a wait times out.
		try {
			// The empty projection is enough here, since no list is read from an accept reply.
			new API(new ChallengeAcceptHandler("3", RuntimeEnvironment.getApplication()), new String[0]).doAccept("3");
			waitFor(() -> events.size() == 1);
			// challenge 6 is locked until "Sketch your favourite place" is claimed
			new API(new ChallengeAcceptHandler("6", RuntimeEnvironment.getApplication()), new String[0]).doAccept("6");
			waitFor(() -> events.size() == 2);
		} finally {
			bus.unsubscribe(complete);
			bus.unsubscribe(failed);
		}
		assertEquals(Arrays.asList("accepted 3", "failed 6"), events);
		// The server's refusal text for the locked challenge is shown to the player as a toast.
		assertEquals("This challenge is still locked.", ShadowToast.getTextOfLatestToast());
	}
}
