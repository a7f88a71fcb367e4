/*
 * Drives the link-handling screen with view intents as a browser sends them. Links built by the
 * share utility must resolve to that screen through the manifest. The screen must finish and start
 * the named item's screen with its id. Links with another scheme, host or path, or without an id,
 * must be refused with a toast and start nothing.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalvavik.liveplay.ui.ChallengeProfileActivity;
import com.zalvavik.liveplay.ui.ClaimProfileActivity;
import com.zalvavik.liveplay.ui.URLHandlerActivity;
import com.zalvavik.liveplay.util.ShareUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Web links of the app's domain, as a browser hands them on: Intent.ACTION_VIEW with the URL. */
public class DeepLinkTest extends PlayerTestBase {
	/**
	 * Builds and runs the handler directly with the view intent, with the BROWSABLE category a
	 * browser adds.
	 */
	private static Activity open(String url) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		return Robolectric.buildActivity(URLHandlerActivity.class, view).setup().get();
	}

	private static void opens(String url, Class<? extends Activity> screen, String id, String text) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		// Asks the package manager which activity takes the link, so the manifest's intent filter
		// is checked as well as the handler's code.
		ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertEquals(URLHandlerActivity.class.getName(), handler.activityInfo.name);
		Activity link = open(url);
		// The handler only forwards, finishing itself once it has started the item's screen.
		assertTrue(link.isFinishing());
		Activity opened = follow(link, screen);
		// The id reaches the next screen as the activity.objectId extra.
		assertEquals(id, opened.getIntent().getStringExtra("activity.objectId"));
		// The screen loads its item from the server, so the expected text is polled for.
		waitFor(() -> texts(opened.getWindow().getDecorView()).contains(text));
	}

	@Test
	public void sharedChallengeAndClaimLinksOpenTheirScreens() throws Exception {
		login("alice@example.com", "alice123");
		opens(ShareUtil.createShareUrl(URLHandlerActivity.WebLinkType.CHALLENGE_PROFILE, "5"), ChallengeProfileActivity.class,
				"5", "Which planet is the largest?");
		opens(ShareUtil.createShareUrl(URLHandlerActivity.WebLinkType.CLAIM_PROFILE, "3"), ClaimProfileActivity.class,
				"3", "Met Mrs Koh from next door. She grows chillies.");
	}

	private static void refused(String url, String message) {
		ShadowToast.reset(); // a toast of Parse's may come between, from the process before's retried save
		Activity link = open(url);
		assertTrue(ShadowToast.showedToast(message));
		assertTrue(link.isFinishing());
		// A refused link starts no other screen.
		assertEquals(null, shadowOf(link).getNextStartedActivity());
	}

	@Test
	public void linksOfAnotherSchemeHostOrPathOrWithoutAnIdAreRefused() {
		refused("ftp://localhost/challenge?id=5", "Unsupported link scheme: ftp");
		refused("http://example.com/challenge?id=5", "Unsupported link host: example.com");
		// The host is compared whole, so a name that merely begins with the app's host is refused.
		refused("http://localhost.example.com/claim?id=3", "Unsupported link host: localhost.example.com");
		refused("https://localhost/user?id=1", "Unsupported link: user");
		refused("http://localhost/", "Unsupported link");
		refused("http://localhost/challenge", "The link does not name an item");
		// An id under another parameter name counts as no id at all.
		refused("http://localhost/claim?claim=3", "The link does not name an item");
	}
}
