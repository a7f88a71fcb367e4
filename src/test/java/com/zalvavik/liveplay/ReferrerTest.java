/*
 * Sends INSTALL_REFERRER broadcasts to the app and checks two effects. The first is that the
 * utm_content value is kept as the referral code and goes with the next login. The second is that
 * one campaign source triggers a callback request carrying click_id. install drains pending work
 * after each broadcast, so the receiver has run before the asserts.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.zalvavik.liveplay.component.App;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Play Store's INSTALL_REFERRER broadcast. The host's proxy setting (surefire's system properties) points at the
 * stand-in, so the receiver's call to its campaign's outside URL stays on this machine, where it is acknowledged.
 */
public class ReferrerTest extends PlayerTestBase {
	private static void install(String referrer) throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		waitFor(() -> true);
	}

	@Test
	public void theCampaignsContentGoesWithTheNextLoginAsTheReferralCode() throws Exception {
		install("utm_source=rationalheads&utm_medium=cpi&utm_content=CLICK-42");
		// Only the rationalheads source calls the callback, and its utm_content value goes there
		// as click_id.
		waitFor(() -> received("/ett/api/v1/callback/socheers/").size() == 1);
		assertEquals("CLICK-42", received("/ett/api/v1/callback/socheers/").get(0).get("click_id"));

		login("alice@example.com", "alice123");
		// The code kept at install time is added to the login request as referral_code.
		assertEquals("CLICK-42", received("/api/login.json").get(0).get("referral_code"));
		assertFalse(ShadowToast.showedToast("The server returned an error - 404 Not Found")); // the callback's answer
	}

	@Test
	public void onlyTheFirstContentIsKeptAndOtherSourcesCallNoOne() throws Exception {
		// A missing referrer, and an organic one with no utm_content, keep no code.
		install(null);
		install("utm_source=google-play&utm_medium=organic");
		assertNull(App.getReferralCode());
		// Percent escapes are decoded: %20 becomes a space and %2B a plus sign.
		install("utm_source=newsletter&utm_content=spring%20friends%2B1");
		assertEquals("spring friends+1", App.getReferralCode());
		install("utm_source=rationalheads&utm_content=CLICK-43");
		// Once a code is kept, a later install does not replace it, though its campaign source
		// still gets its callback.
		assertEquals("spring friends+1", App.getReferralCode());
		waitFor(() -> received("/ett/api/v1/callback/socheers/").size() == 1);
		assertEquals("CLICK-43", received("/ett/api/v1/callback/socheers/").get(0).get("click_id"));
		// Exactly one request besides Parse's went out, so the newsletter and organic sources
		// called no one.
		assertEquals(1, server.requests.stream().filter(r -> !r.host.equals("api.parse.com")).count()); // Parse: the app's push installation
	}

	@Test
	public void aPercentSignThatIsNoEscapeLosesOnlyItsOwnValue() throws Exception {
		// 50%off is no valid escape, so only utm_campaign is dropped and utm_content is still
		// read.
		install("utm_source=newsletter&utm_campaign=50%off&utm_content=FRIENDS");
		assertEquals("FRIENDS", App.getReferralCode());
	}
}
