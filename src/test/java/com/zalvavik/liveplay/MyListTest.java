/*
 * Logs a player in, opens My list from the drawer and reads each tab's titles through tab(), which
 * PeerChallengeTest also uses. tab() finds the tab by its texts, clicks it, and waits until the
 * pager is on that page and the page's list has titles, then returns them.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.zalvavik.liveplay.gtbase.GTPagerAdapter;
import com.zalvavik.liveplay.ui.MainActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** My list's tabs of accepted-unattempted, completed and peer challenges. */
public class MyListTest extends ChallengeTestBase {
	@Test
	public void tabsShowUnattemptedCompletedAndChallenged() throws Exception {
		MainActivity main = login("alice@example.com", "alice123");
		drawer(main, MainActivity.MENU_ITEM_MYLIST);
		// accepted newest first, not yet claimed
		assertEquals(Arrays.asList("Which planet is the largest?", "Try a dish you have never eaten"), tab(main, "To Do"));
		screenshot(main, new File("target/mylist.png"));
		assertEquals(Arrays.asList("Take a photo of a sunrise"), tab(main, "Completed"));
		// Ben challenged Alice to sketch her favourite place
		assertEquals(Arrays.asList("Sketch your favourite place"), tab(main, "Challenged"));
	}

	/** Taps the tab and reads the titles its page lists. */
	static List<String> tab(MainActivity main, String title) throws Exception {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		waitFor(() -> pager != null && pager.getChildCount() > 0);
		// The tab strip's first child holds one view per tab, in page order, so a tab's child
		// index is also its pager page.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
		int index = -1;
		// Every tab is scanned, so if more than one matches, the last tab whose texts contain the
		// title is chosen.
		for (int i = 0; i < tabs.getChildCount(); i++) if (texts(tabs.getChildAt(i)).contains(title)) index = i;
		tabs.getChildAt(index).performClick();
		// Copied to a final local so the lambdas below can capture it.
		final int page = index;
		GTPagerAdapter pages = (GTPagerAdapter) pager.getAdapter();
		// getItemAt stays null until the adapter has made that page's fragment, and the list fills
		// only after its load, so both are waited for.
		waitFor(() -> pager.getCurrentItem() == page && pages.getItemAt(page) != null
				&& !titles(listIn(pages.getItemAt(page).getView())).isEmpty());
		return titles(listIn(pages.getItemAt(page).getView()));
	}
}
