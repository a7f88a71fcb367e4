package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalvavik.liveplay.ui.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The browse screen, the default screen after login. */
public class BrowseChallengesTest extends ChallengeTestBase {
	@BeforeClass
	public static void realSpinnerSelection() {
		// Picking from the spinner's dropdown calls Spinner.setSelection; let it act as on a device.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void shadowSpinnerSelection() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void categoryFilterSeeMoreAndPullToRefresh() throws Exception {
		MainActivity main = login("alice@example.com", "alice123");
		ListView list = listIn(main.findViewById(R.id.frmFragment));
		waitFor(() -> titles(list).size() == 10);
		assertEquals(Arrays.asList("Take a photo of a sunrise", "2", "2", "Challenge a friend"), rows(list).get(0));
		assertEquals(Arrays.asList("Say hello to a neighbour", "1", "1", "Accept"), rows(list).get(2));

		// "See more" loads page 2: the 11th challenge the player can see (the locked one stays out)
		list.setSelection(list.getCount() - 1);
		View seeMore = list.findViewById(R.id.btnSeeMore);
		waitFor(seeMore::isShown);
		seeMore.performClick();
		waitFor(() -> titles(list).size() == 11);
		assertEquals("Write a haiku about today", titles(list).get(10));
		assertFalse(titles(list).contains("Find the secret garden"));
		assertEquals(null, list.findViewById(R.id.btnSeeMore));

		// the category spinner: "All Challenges" and the server's categories
		Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
		waitFor(() -> spinner.getAdapter().getCount() == 5);
		assertEquals(Arrays.asList("All Challenges", "Outdoors", "Food", "Social", "Creative"), spinnerTexts(spinner));
		spinner.setSelection(2);
		waitFor(() -> titles(list).equals(Arrays.asList("Try a dish you have never eaten", "Cook dinner for a friend")));
		spinner.setSelection(0);
		waitFor(() -> titles(list).size() == 10);

		// another player accepts "Say hello to a neighbour"; a pull on the list reloads it
		assertEquals(200, asPlayer("chloe@example.com", "chloe123", "accept", "type_id=3").getInt("code"));
		pullDown((SwipeRefreshLayout) main.findViewById(R.id.swpList));
		waitFor(() -> rows(list).get(2).equals(Arrays.asList("Say hello to a neighbour", "2", "1", "Accept")));
		assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swpList)).isRefreshing());
		screenshot(main, new File("target/browse.png"));
	}

	private static List<String> spinnerTexts(Spinner spinner) {
		List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			out.addAll(texts(spinner.getAdapter().getView(i, null, spinner)));
		return out;
	}

	/**
	 * A finger drags down from the top of the list and lets go: the layout starts refreshing. On a
	 * device it calls its listener when the spinner's view animation ends; Robolectric's view
	 * animation never calls View.onAnimationEnd, so the listener the app set is called here.
	 */
	private static void pullDown(SwipeRefreshLayout swipe) throws Exception {
		long t = SystemClock.uptimeMillis();
		float x = swipe.getWidth() / 2f;
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 40; y <= 640; y += 40)
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 640, 0));
		assertTrue(swipe.isRefreshing());
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}
}
