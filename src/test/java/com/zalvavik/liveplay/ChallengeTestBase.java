/*
 * Gives the challenge job tests shared steps on top of AppTestBase. Some helpers take the activity
 * a screen started and build it, tap a drawer entry, or read list rows through the list's own
 * adapter. Others find the popup menu's window among the window roots, or make a player's own HTTP
 * calls to the server at server.baseUrl(). The list readers build on each other: titles and
 * popupItems both go through rows, which turns each drawn row into its texts. asPlayer makes two
 * calls in order: a login whose reply holds the session key, then the GET that carries that key.
 */
package com.zalvavik.liveplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalvavik.liveplay.ui.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

import org.robolectric.Robolectric;

/** Shared steps of the challenge job tests: a fresh server, the login form, the drawer, list rows. */
public abstract class ChallengeTestBase extends AppTestBase {
	/** Waits for the next activity the screen starts and takes it. */
	protected static Intent next(Activity from) throws Exception {
		// peek leaves the intent in place so the wait can poll it; the next line removes it, so a
		// later call waits for a further start.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	protected static Activity open(Intent intent) throws Exception {
		// The class comes from the name in the intent's component; asSubclass throws
		// ClassCastException if it is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps a drawer entry (MainActivity.MENU_...). */
	protected static void drawer(MainActivity main, int position) throws Exception {
		ListView menu = main.findViewById(R.id.frgMenu).findViewById(android.R.id.list);
		// The adapter can be set after the screen is up, and the count check keeps position inside
		// it, so getView below never runs past the end.
		waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > position);
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		// The condition is met at once, so this call adds only what waitFor itself does before it
		// checks.
		waitFor(() -> true);
	}

	/** What each row of the list shows, drawn by the list's own adapter (footer rows left out). */
	protected static List<List<String>> rows(ListView list) {
		List<List<String>> out = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// A skipped row still moves i on, so an index in the result can differ from the
			// adapter position it came from.
			if (a.getItem(i) == null) continue;
			out.add(texts(a.getView(i, null, list)));
		}
		return out;
	}

	protected static List<String> titles(ListView list) {
		List<String> out = new ArrayList<>();
		// Only the first text of each row is kept; a row with no text at all would make get(0)
		// throw.
		for (List<String> row : rows(list)) out.add(row.get(0));
		return out;
	}

	/** The list of the popup menu on screen (a window of its own). */
	protected static ListView popupList() throws Exception {
		// WindowManagerGlobal is reached by reflection; getWindowViews gives the root view of
		// every window that is added.
		Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		List<?> roots = (List<?>) global.getClass().getMethod("getWindowViews").invoke(global);
		// Going from the last root back means the newest matching window wins. A root counts only
		// if it holds a ListView, is shown, and its class name contains Popup.
		for (int i = roots.size() - 1; i >= 0; i--) {
			View root = (View) roots.get(i);
			ListView list = findList(root);
			if (list != null && root.isShown() && root.getClass().getName().contains("Popup")) return list;
		}
		return null;
	}

	private static ListView findList(View v) {
		// Depth first: the first ListView met in child order is returned, even one nested inside
		// another.
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	protected static List<String> popupItems() throws Exception {
		waitFor(() -> popupList() != null);
		List<String> out = new ArrayList<>();
		// All texts of all rows go into one flat list, in row order.
		for (List<String> row : rows(popupList())) out.addAll(row);
		return out;
	}

	protected static void clickPopupItem(String title) throws Exception {
		ListView list = popupList();
		// The index comes from the flat list of texts. It matches an adapter position only while
		// each row has exactly one text and no row was skipped; an unknown title gives -1.
		int i = popupItems().indexOf(title);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		waitFor(() -> true);
	}

	/** A player's own GET call to the stand-in (log in, then e.g. "challenges/1" or "follow" with "type_id=1"). */
	protected static JSONObject asPlayer(String email, String password, String call, String query) throws Exception {
		// The login form goes as a POST body. The session_key of its reply is then added to the
		// second call's query.
		String key = new JSONObject(http("login", "secret_key=liveplay-standin-secret&device_token=t&email=" + email
				+ "&password=" + password)).getString("session_key");
		// For example, call "challenges/1" with query "type_id=1" asks for
		// challenges/1.json?type_id=1&session_key=<key>.
		return new JSONObject(http(call + ".json?" + query + "&session_key=" + key, null));
	}

	private static String http(String path, String form) throws Exception {
		// The .json suffix is added only when a form is sent; a GET path must already carry it.
		// For example, ("login", form) goes to /api/login.json.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/" + (form == null ? path : path + ".json")).openConnection();
		if (form != null) {
			// With output enabled and no method set, HttpURLConnection sends the body as a POST.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole stream as one token; an empty body
			// makes next() throw NoSuchElementException.
			return sc.useDelimiter("\\A").next();
		}
	}

	protected static ListView listIn(View root) {
		// Finds the view by the framework id android.R.id.list; the result is null if root holds
		// no such view.
		return root.findViewById(android.R.id.list);
	}
}
