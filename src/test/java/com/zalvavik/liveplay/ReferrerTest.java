package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalvavik.liveplay.component.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.server.BackendServer;

/**
 * The Play Store's INSTALL_REFERRER broadcast. The host's proxy setting (PlayerTestBase) points at the
 * stand-in, so the receiver's call to its campaign's outside URL stays on this machine.
 */
public class ReferrerTest extends PlayerTestBase {
	private static void install(String referrer) throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		waitFor(() -> true);
	}

	private static List<BackendServer.Request> received(String path) {
		List<BackendServer.Request> out = new ArrayList<>();
		synchronized (server.requests) {
			for (BackendServer.Request r : server.requests) if (r.path.equals(path)) out.add(r);
		}
		return out;
	}

	@Test
	public void theCampaignsContentGoesWithTheNextLoginAsTheReferralCode() throws Exception {
		install("utm_source=rationalheads&utm_medium=cpi&utm_content=CLICK-42");
		waitFor(() -> received("/ett/api/v1/callback/socheers/").size() == 1);
		assertEquals("CLICK-42", received("/ett/api/v1/callback/socheers/").get(0).get("click_id"));

		login("alice@example.com", "alice123");
		assertEquals("CLICK-42", received("/api/login.json").get(0).get("referral_code"));
	}

	@Test
	public void onlyTheFirstContentIsKeptAndOtherSourcesCallNoOne() throws Exception {
		install(null);
		install("utm_source=google-play&utm_medium=organic");
		assertNull(App.getReferralCode());
		install("utm_source=newsletter&utm_content=spring%20friends%2B1");
		assertEquals("spring friends+1", App.getReferralCode());
		install("utm_source=rationalheads&utm_content=CLICK-43");
		assertEquals("spring friends+1", App.getReferralCode());
		waitFor(() -> server.requests.size() == 1);
		assertTrue(received("/ett/api/v1/callback/socheers/").get(0).get("click_id").equals("CLICK-43"));
	}
}
