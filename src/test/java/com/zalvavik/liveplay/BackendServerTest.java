/*
 * Exercises BackendServer directly over HTTP with java.net.http, without the app, on the rules the
 * app's session jobs depend on. One server is started for the whole class from the seed file. get
 * and login build the URLs from its baseUrl. Login refusals and session-key checks come first;
 * then challenge-list paging by page and limit, with the "more" flag.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.BackendServer;

/** The stand-in server's rules that the session jobs rest on, over HTTP: login refusals, sessions, paging. */
public class BackendServerTest {
	/**
	 * Shared by both tests. They only log in and read, so neither test changes what the other
	 * sees.
	 */
	private static BackendServer server;
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, so this server never clashes with the one
		// AppTestBase binds to port 80.
		server = BackendServer.start(0, new File("stubs/standin/server/seed.json"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static JSONObject get(String pathAndQuery) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create(server.baseUrl() + "/api/" + pathAndQuery)).build();
		HttpResponse<String> reply = http.send(r, HttpResponse.BodyHandlers.ofString());
		// The HTTP status is 200 even for refused calls; a refusal is reported in the body's
		// "code" field, as the 401 checks below read it.
		assertEquals(200, reply.statusCode());
		return new JSONObject(reply.body());
	}

	private static JSONObject login(String email, String password) throws Exception {
		// The body is concatenated as is, so callers must pass the email already URL-encoded
		// ("%40" for "@"); the device token is sent empty.
		HttpRequest r = HttpRequest.newBuilder(URI.create(server.baseUrl() + "/api/login.json"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("secret_key=liveplay-standin-secret&email=" + email
						+ "&password=" + password + "&device_token=")).build();
		// No status check here, so refused logins can still be read as JSON.
		return new JSONObject(http.send(r, HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	public void loginRefusesWrongOrMissingCredentialsAndCallsWithoutAValidSession() throws Exception {
		// Each row holds the email, the password, the expected code and the expected message: a
		// wrong password and an unknown email give the same 401 text, and an empty email gives
		// 400.
		String[][] refused = {{"alice%40example.com", "wrong", "401", "Wrong email or password."},
				{"nobody%40example.com", "alice123", "401", "Wrong email or password."},
				{"", "alice123", "400", "Please enter your email and password."}};
		for (String[] c : refused) {
			JSONObject reply = login(c[0], c[1]);
			assertEquals(reply.toString(), Integer.parseInt(c[2]), reply.getInt("code"));
			assertEquals(c[3], reply.getString("error"));
			assertFalse(reply.has("session_key"));
		}
		// An upper-case email still logs in, so the email match ignores case.
		JSONObject ok = login("ALICE%40example.com", "alice123");
		assertEquals(200, ok.getInt("code"));
		assertEquals(1, ok.getJSONObject("user").getInt("id"));
		assertEquals("Alice Tan", ok.getJSONObject("user").getString("name"));
		String key = ok.getString("session_key");
		assertEquals(120, get("users/1/widget.json?session_key=" + key).getInt("points"));
		// A missing session_key, an empty one and an unknown one are each refused with 401.
		for (String bad : new String[]{"", "?session_key=", "?session_key=made-up"})
			assertEquals(401, get("users/1/widget.json" + bad).getInt("code"));
	}

	@Test
	public void listsArePagedByPageAndLimitWithTheMoreFlag() throws Exception {
		String key = login("chloe%40example.com", "chloe123").getString("session_key");
		String list = "games/1/challenges.json?session_key=" + key;
		JSONObject all = get(list); // no limit: the whole list
		int n = all.getJSONArray("list").length();
		// With no limit the whole list comes back and "more" is false.
		assertEquals(11, n); // quest 1's twelve challenges but the locked one
		assertFalse(all.getBoolean("more"));
		List<Integer> paged = new ArrayList<>();
		for (int page = 1; page <= 3; page++) {
			JSONObject reply = get(list + "&page=" + page + "&limit=4");
			JSONArray items = reply.getJSONArray("list");
			// With 11 items and a limit of 4, pages 1 to 3 hold 4, 4 and 3 items, and "more" is
			// true only on pages 1 and 2.
			assertEquals(page < 3 ? 4 : 3, items.length());
			assertEquals(page < 3, reply.getBoolean("more"));
			for (int i = 0; i < items.length(); i++) paged.add(items.getJSONObject(i).getInt("id"));
		}
		List<Integer> whole = new ArrayList<>();
		for (int i = 0; i < n; i++) whole.add(all.getJSONArray("list").getJSONObject(i).getInt("id"));
		// The pages joined in order equal the whole list, so paging neither skips nor repeats an
		// id.
		assertEquals(whole, paged);
		JSONObject past = get(list + "&page=4&limit=4");
		assertEquals(0, past.getJSONArray("list").length());
		assertFalse(past.getBoolean("more"));
		// "more" means items remain past this page, not that the page is full: a limit of 11 gives
		// false, a limit of 10 gives true.
		JSONObject exact = get(list + "&page=1&limit=11");
		assertEquals(11, exact.getJSONArray("list").length());
		assertFalse(exact.getBoolean("more"));
		assertTrue(get(list + "&page=1&limit=10").getBoolean("more"));
	}
}
