/*
 * Drives the drawer's notifications entry: its unread badge, the list it opens, where each row
 * leads, paging and pull to refresh. drawerEntry opens the drawer without animation and lays out a
 * menu row. badge and openNotifications build on it. tapRow clicks a list row, opens the activity
 * the main screen starts and checks that activity's objectId extra. The second test first posts
 * comments from another player's session so the list runs past one page.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalvavik.liveplay.ui.ChallengeProfileActivity;
import com.zalvavik.liveplay.ui.ClaimProfileActivity;
import com.zalvavik.liveplay.ui.MainActivity;
import com.zalvavik.liveplay.ui.UserProfileActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

public class NotificationsTest extends PlayerTestBase {
	/**
	 * Opening without animation leaves the menu list laid out at once, so row() can find the
	 * entry.
	 */
	private static View drawerEntry(MainActivity main, int position) {
		((DrawerLayout) main.findViewById(R.id.ltDrawer)).openDrawer(Gravity.START, false);
		return row(main.findViewById(R.id.frgMenu).findViewById(android.R.id.list), position);
	}

	private static View badge(MainActivity main) {
		return drawerEntry(main, MainActivity.MENU_NOTIFICATIONS).findViewById(R.id.ltMenuNotificationCount);
	}

	private static ListView openNotifications(MainActivity main, String firstRow) throws Exception {
		View entry = drawerEntry(main, MainActivity.MENU_NOTIFICATIONS);
		((ListView) entry.getParent()).performItemClick(entry, MainActivity.MENU_NOTIFICATIONS, 0);
		waitFor(() -> texts(main.findViewById(R.id.frmFragment)).contains(firstRow));
		return main.findViewById(R.id.frmFragment).findViewById(android.R.id.list);
	}

	/** Taps the row, opens the screen it starts and waits for the text there. */
	private static void tapRow(MainActivity main, ListView list, int position, Class<? extends Activity> screen,
			String id, String text) throws Exception {
		// Each tap starts an activity that follow() takes from the main screen's record, so rows
		// are tapped one at a time.
		list.performItemClick(row(list, position), position, 0);
		Activity opened = follow(main, screen);
		assertEquals(id, opened.getIntent().getStringExtra("activity.objectId"));
		waitFor(() -> texts(opened.getWindow().getDecorView()).contains(text));
	}

	@Test
	public void badgeCountsTheUnreadAndEachRowOpensItsObject() throws Exception {
		MainActivity main = login("alice@example.com", "alice123");
		waitFor(() -> badge(main).isShown());
		// The logged-in player starts with two unread notifications.
		assertEquals("2", ((TextView) badge(main).findViewById(R.id.txtMenuNotificationsCount)).getText().toString());

		ListView list = openNotifications(main, "Ben Lim challenged you: Sketch your favourite place");
		assertTrue(texts(list).containsAll(java.util.Arrays.asList("Ben Lim commented on your claim", "Chloe Ng started following you")));
		// Runs two seconds of main-looper time so that delayed posts have run before the
		// screenshot.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		screenshot(main, new File("target/notifications.png"));

		tapRow(main, list, 0, ChallengeProfileActivity.class, "4", "Sketch your favourite place");
		tapRow(main, list, 1, ClaimProfileActivity.class, "1", "Up early for this one!");
		tapRow(main, list, 2, UserProfileActivity.class, "3", "Chloe Ng");
		// The row's photo opens a user profile, not the challenge that tapping the row itself
		// opens.
		row(list, 0).findViewById(R.id.imgNotificationPhoto).performClick();
		assertEquals("2", follow(main, UserProfileActivity.class).getIntent().getStringExtra("activity.objectId"));

		// Seen: back on the main screen the server counts none unread, and the badge goes.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		waitFor(() -> !badge(main).isShown());
	}

	private static int rows(ListView list) {
		// getCount includes the See more footer, so the footer is taken off to leave only
		// notification rows.
		return list.getCount() - list.getFooterViewsCount();
	}

	@Test
	public void seeMoreBringsThePageAfterTwentyAndRefreshBringsTheNewest() throws Exception {
		String ben = sessionOf("ben@example.com", "ben123");
		// Twenty-one comments plus the three earlier notifications make 24, more than one page of
		// 20.
		for (int i = 1; i <= 21; i++) call("comment", "session_key", ben, "type", "claim", "type_id", "1", "content", "Nice " + i);
		MainActivity main = login("alice@example.com", "alice123");
		ListView list = openNotifications(main, "Ben Lim commented on your claim");
		waitFor(() -> rows(list) == 20);

		// Position 20 is the footer, right after the first 20 notification rows.
		row(list, 20).findViewById(R.id.btnSeeMore).performClick();
		// The second page brings the remaining 4, since 24 minus 20 is 4.
		waitFor(() -> rows(list) == 24);
		// The last row is the oldest notification.
		assertEquals("Chloe Ng started following you", ((TextView) row(list, 23).findViewById(R.id.txtNotificationContent)).getText());

		call("challenge_peer", "session_key", sessionOf("dev@example.com", "dev123"), "type_id", "1", "challenge_id", "7");
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swpList);
		// The refresh listener is read from SwipeRefreshLayout's private field and called
		// directly, in place of a swipe gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		waitFor(() -> texts(row(list, 0)).contains("Dev Kumar challenged you: Find the key on the park notice board"));
		// A refresh reloads only the first page, so the count goes back to 20 even though the
		// server now holds 25.
		assertEquals(20, rows(list));
	}
}
